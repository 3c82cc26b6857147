/*
 * Collects content provider operations and applies them as one batch to the contacts authority.
 * Callers add operations, may check size to decide when to flush, then call execute. execute
 * returns the resulting URIs and empties the list whether the batch succeeded or failed.
 */
package ru.pelraro.syncadapter.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class BatchOperation
{

	private final String tag = "BatchOperation";
	private final ContentResolver resolver;
	private final ArrayList<ContentProviderOperation> operations;

	public BatchOperation(final Context context, final ContentResolver resolver)
	{
		this.resolver = resolver;
		operations = new ArrayList<ContentProviderOperation>();
	}

	public int size()
	{
		return operations.size();
	}

	public void add(ContentProviderOperation cpo)
	{
		operations.add(cpo);
	}

	/**
	 * Result URIs follow the order of the operations; the list is empty when nothing was queued or
	 * when the batch fails, since failures are only logged.
	 */
	public List<Uri> execute()
	{
		List<Uri> result = new ArrayList<Uri>();
        if (operations.size() == 0) return result;
		try
		{
			ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			if ((results != null) && (results.length > 0))
			{
				for (int i = 0; i < results.length; i++)
				{
					result.add(results[i].uri);
				}
			}
		}
		catch (final OperationApplicationException e)
		{
			Log.e(tag, "storing contact data failed", e);
		}
		catch (final RemoteException e)
		{
			Log.e(tag, "storing contact data failed", e);
		} finally {
            // Clearing in finally lets the same instance be refilled after a failed batch without
            // re-running its operations.
            operations.clear();
        }
		return result;
	}
}
