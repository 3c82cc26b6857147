/*
 * Mirrors a mail account's address book into the system contacts provider through batched
 * ContentProviderOperations. syncContacts reads the stored raw contacts keyed by server id, queues
 * an insert or a rewrite for each item, then a delete for each one left over, and runs the batch
 * in chunks. addContact and updateContact both take their data rows from dataRows, so new and
 * rewritten contacts get the same row set. Every write goes through syncUri, which adds the sync
 * adapter flag when asked.
 */
package ru.pelraro.syncadapter.batch;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the raw contacts of a mail account in the system contacts: one raw contact per item,
 * found again by its server id (SOURCE_ID), with name, email and nickname rows and the avatar
 * url in SYNC1.
 */
public final class AccountContactsStore
{

	/**
	 * readRawContacts filters on this constant, so syncContacts sees only this type's raw
	 * contacts, while resetAccount and removeContacts use the type the Account carries.
	 */
	private static final String ACCOUNT_TYPE = "com.my.mail";
	// applyBatch limit is 500 operations; a contact takes at most 5
	private static final int BATCH_LIMIT = 100;

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private AccountContactsStore()
	{
	}

	/**
	 * Makes the account's contacts (they belong to no group) visible or hidden in the contacts app.
	 */
	public static void setupAccount(Context context, Account account, boolean visible)
	{
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
		values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
		// The Settings row is written with the sync adapter flag; resetAccount deletes it again
		// for the same name and type.
		context.getContentResolver().insert(syncUri(ContactsContract.Settings.CONTENT_URI, true), values);
	}

	public static void resetAccount(Context context, Account account)
	{
		context.getContentResolver().delete(syncUri(ContactsContract.Settings.CONTENT_URI, true),
				ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
				new String[] { account.name, account.type });
	}

	public static void removeContacts(Context context, Account account)
	{
		// With the sync adapter flag the provider removes the raw contacts and their data outright
		// instead of only marking them deleted.
		context.getContentResolver().delete(syncUri(RawContacts.CONTENT_URI, true),
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
				new String[] { account.name, account.type });
	}

	/**
	 * Adds the items not yet stored, rewrites the rows of those stored, and deletes the account's
	 * raw contacts no item stands for any more.
	 */
	public static void syncContacts(Context context, String accountName, List<ContactItem> items, long groupId)
	{
		ContentResolver resolver = context.getContentResolver();
		// Items matched below are removed from this map, so after the item loop it holds only raw
		// contacts that no item stands for.
		Map<String, Long> stored = readRawContacts(resolver, accountName);
		BatchOperation batch = new BatchOperation(context, resolver);
		for (ContactItem item : items)
		{
			// If two items share a serverId, the first removes the entry and the second finds null
			// and is added as a new raw contact.
			Long rawContactId = stored.remove(String.valueOf(item.serverId));
			if (rawContactId == null)
			{
				addContact(context, accountName, item, groupId, true, batch);
			}
			else
			{
				updateContact(rawContactId, item, groupId, batch);
			}
			// The check runs only after a whole contact is queued, so a contact's raw insert and
			// its data rows never land in different batches, which their back references need.
			if (batch.size() >= BATCH_LIMIT)
			{
				batch.execute();
			}
		}
		// Raw contacts stored with no SOURCE_ID sit under a null key that no item's id matches, so
		// they are deleted here too.
		for (Long rawContactId : stored.values())
		{
			batch.add(ContentProviderOperation.newDelete(
					syncUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true)).build());
			if (batch.size() >= BATCH_LIMIT)
			{
				batch.execute();
			}
		}
		// Runs whatever is left after the last chunk.
		batch.execute();
	}

	/**
	 * Queues a new raw contact and its data rows; inSync marks the writes as the sync adapter's own.
	 */
	public static void addContact(Context context, String accountName, ContactItem item, long groupId,
			boolean inSync, BatchOperation batch)
	{
		// The raw contact insert's position in the batch; each data row takes its raw contact id
		// from that operation's result. With 3 operations already queued, rawIndex is 3.
		int rawIndex = batch.size();
		batch.add(ContentProviderOperation.newInsert(syncUri(RawContacts.CONTENT_URI, inSync))
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
				.withValue(RawContacts.SOURCE_ID, String.valueOf(item.serverId))
				.withValue(RawContacts.SYNC1, item.avatarUrl).build());
		for (ContentValues values : dataRows(item, groupId))
		{
			batch.add(ContentProviderOperation.newInsert(syncUri(Data.CONTENT_URI, inSync)).withValues(values)
					.withValueBackReference(Data.RAW_CONTACT_ID, rawIndex).build());
		}
	}

	private static void updateContact(long rawContactId, ContactItem item, long groupId, BatchOperation batch)
	{
		// SOURCE_ID already matches, so only the avatar url in SYNC1 is rewritten.
		batch.add(ContentProviderOperation.newUpdate(
				syncUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true))
				.withValue(RawContacts.SYNC1, item.avatarUrl).build());
		// All data rows of the contact are deleted before the fresh ones are inserted, so the rows
		// end up exactly those of dataRows. In the reverse order the delete would also remove the
		// new rows.
		batch.add(ContentProviderOperation.newDelete(syncUri(Data.CONTENT_URI, true))
				.withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactId) }).build());
		for (ContentValues values : dataRows(item, groupId))
		{
			batch.add(ContentProviderOperation.newInsert(syncUri(Data.CONTENT_URI, true)).withValues(values)
					.withValue(Data.RAW_CONTACT_ID, rawContactId).build());
		}
	}

	/**
	 * Always a name row and an email row; a nickname row only when nick is non-empty; a group
	 * membership row only when groupId is not 0.
	 */
	private static List<ContentValues> dataRows(ContactItem item, long groupId)
	{
		List<ContentValues> rows = new ArrayList<ContentValues>();
		ContentValues name = addRow(rows, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, item.firstName);
		name.put(StructuredName.FAMILY_NAME, item.lastName);
		if (!TextUtils.isEmpty(item.fullName))
		{
			// The display name is set only when given, so an empty fullName leaves the provider to
			// build one from the given and family names.
			name.put(StructuredName.DISPLAY_NAME, item.fullName);
		}
		ContentValues email = addRow(rows, Email.CONTENT_ITEM_TYPE);
		email.put(Email.DATA, item.email);
		email.put(Email.TYPE, Email.TYPE_OTHER);
		if (!TextUtils.isEmpty(item.nick))
		{
			addRow(rows, Nickname.CONTENT_ITEM_TYPE).put(Nickname.NAME, item.nick);
		}
		if (groupId != 0)
		{
			addRow(rows, GroupMembership.CONTENT_ITEM_TYPE).put(GroupMembership.GROUP_ROW_ID, groupId);
		}
		return rows;
	}

	private static ContentValues addRow(List<ContentValues> rows, String mimeType)
	{
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, mimeType);
		rows.add(values);
		return values;
	}

	/**
	 * Server id (SOURCE_ID) to raw contact id for every raw contact of the account.
	 */
	private static Map<String, Long> readRawContacts(ContentResolver resolver, String accountName)
	{
		Map<String, Long> result = new HashMap<String, Long>();
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
				new String[] { accountName, ACCOUNT_TYPE }, null);
		if (cursor != null)
		{
			try
			{
				// A repeated SOURCE_ID keeps only the last raw contact id read for it.
				while (cursor.moveToNext())
				{
					result.put(cursor.getString(1), cursor.getLong(0));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return result;
	}

	private static Uri syncUri(Uri uri, boolean inSync)
	{
		// CALLER_IS_SYNCADAPTER=true tells the provider the write comes from the sync adapter, so
		// the change is not flagged as dirty for upload.
		return inSync ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
	}
}
