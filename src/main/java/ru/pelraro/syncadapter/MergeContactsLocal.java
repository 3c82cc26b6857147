/*
 * Mirrors a list of fetched contacts into the app's own contact provider rows for one account.
 * sync queries the account's existing rows for ids and emails, then mergeWithCursor builds
 * operations keyed by email. Each contact whose email already exists gets an update, and each new
 * one gets an insert. Each existing row whose email is absent from the contacts is deleted.
 * Operations are applied in chunks through applyBatch2, which empties the shared batch list after
 * each apply.
 */
package ru.pelraro.syncadapter;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.contact.Contact;

@Log.LogConfig(level = Log.Level.D, tag = "MergeContacsLocal")
public class MergeContactsLocal
{

	private final static Log log = Log.forClass(MergeContactsLocal.class);


	private final String accountName;
	/**
	 * A set, so contacts that are equal under Contact's equals and hashCode are merged only once.
	 */
	private final Set<Contact> contacts;
    private Context context;

	public MergeContactsLocal(Context context ,String accountName, List<Contact> contacts)
	{
        this.context = context;
		this.accountName = accountName;
		this.contacts = new HashSet<Contact>(contacts);
	}

	public void sync()
	{
		Cursor cursor = null;
		try
		{
			// Rows for one account are read through the account sub-path; the projection puts _id
			// at column 0 and email at column 1, which mergeWithCursor relies on.
			Uri uri = Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(accountName).build();
			cursor = context.getContentResolver().query(uri, new String[] { "_id", "email" },
					null, null, null);
			mergeWithCursor(cursor);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// After this the instance holds no contacts.
		contacts.clear();
	}

	private Set<String> collectContactEmails()
	{
		Set<String> emails = new HashSet<String>();
		for (Contact contact : contacts)
		{
			emails.add(contact.getEmail());
		}
		return emails;
	}

	private void mergeWithCursor(Cursor cursor)
	{
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// Existing emails decide update versus insert: with local emails {a, b} and contacts a and
		// c, a is updated and c is inserted.
		Set<String> emails = readEmails(cursor);

		for (Contact contact : contacts)
		{
			if (emails.contains(contact.getEmail()))
			{
				batch.add(buildUpdate(contact));
			} else {
				batch.add(buildInsert(contact));
			}

			// A batch is applied once it passes 100 operations, so each apply carries at most 101;
			// applyBatch2 clears the list so collecting restarts empty.
			if(batch.size() > 100) {
				applyBatch2(batch);
			}
		}

        emails.clear();
        // Emails of the fetched contacts, used to find local rows that no longer have a match.
        Set<String> contactEmails = collectContactEmails();
		// delete local rows whose email is no longer among the fetched contacts
		cursor.moveToFirst();
		// The cursor is rewound because readEmails already moved it past the last row.
		while(!cursor.isAfterLast()) {
			if(!contactEmails.contains(cursor.getString(1))) {
				batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Contact.CONTENT_URI,
						cursor.getLong(0))).build());

				if(batch.size() > 100) {
					applyBatch2(batch);
				}
			}
			cursor.moveToNext();
		}
		// Applies whatever is left below the chunk limit, including the deletes.
		applyBatch2(batch);
	}

	/**
	 * Failures are only printed, and the finally block clears the list either way, so operations
	 * in a failed chunk are dropped rather than retried.
	 */
	private void applyBatch2(ArrayList<ContentProviderOperation> batch)
	{
        // An empty list skips the provider call, which happens for the final flush when the last
        // chunk was applied inside a loop.
        if (batch.size() == 0) return;
		try
		{
			context.getContentResolver().applyBatch("com.my.mailbox.contacts", batch);
		}
		catch (android.os.RemoteException e)
		{
			e.printStackTrace();
		}
		catch (android.content.OperationApplicationException e)
		{
			e.printStackTrace();
		} finally {
            batch.clear();
        }
    }

    /**
     * A null cursor gives an empty set, so every contact would be treated as new.
     */
    private Set<String> readEmails(Cursor cursor) {
        Set<String> emails = new HashSet<String>();
        if(cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                emails.add(cursor.getString(1));
                cursor.moveToNext();
            }
        }
        return emails;
    }

	/**
	 * Targets rows under this account's path whose email matches, rewriting every stored field
	 * from the fetched contact.
	 */
	private ContentProviderOperation buildUpdate(Contact contact)
	{
		return ContentProviderOperation
				.newUpdate(Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(accountName).build())
				.withSelection("email = ?", new String[] { contact.getEmail() })
				.withValue("account", accountName)
				.withValue("email", contact.getEmail())
				.withValue("display_name", contact.getDisplayName())
				.withValue("name", contact.getName())
				.withValue("lastname", contact.getLastName())
				.withValue("priority", contact.getPriority())
				.withValue("email_words", contact.getEmailWords())
				.withValue("name_words", contact.getNameWords())
				.build();

	}

	/**
	 * Inserts at the base content URI, so the account is recorded only through the account column
	 * value.
	 */
	private ContentProviderOperation buildInsert(Contact contact)
	{
		return ContentProviderOperation.newInsert(Contact.CONTENT_URI)
				.withValue("account", accountName)
				.withValue("email", contact.getEmail())
				.withValue("display_name", contact.getDisplayName())
				.withValue("name", contact.getName())
				.withValue("lastname", contact.getLastName())
				.withValue("priority", contact.getPriority())
				.withValue("email_words", contact.getEmailWords())
				.withValue("name_words", contact.getNameWords())
				.build();

	}
}
