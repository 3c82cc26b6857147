/*
 * Copies the app's stored contacts for each mail account into the system address book through
 * AccountContactsStore. A per-account marker kept in account user data records whether the account
 * has already been set up there. syncAll either removes and resets every account's system contacts
 * and clears the marker, or reloads each account's contacts from the app provider and merges them.
 * mergeContacts sets up the account on first use, pushes the contact items, then sets the marker
 * to 1.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.syncadapter.batch.AccountContactsStore;
import ru.pelraro.syncadapter.batch.ContactItem;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

@Log.LogConfig(level = Log.Level.D, tag = "MailContactsMerger")
public class MergeContactsWithAccounts
{

	/**
	 * Key for the marker in AccountManager user data: 1 after a merge, 0 after a reset or when
	 * absent.
	 */
	private static final String markerKey = "ru.pelraro.android.sync.marker";
	private static final Log log = Log.forClass(MergeContactsWithAccounts.class);

	private final List<Contact> contacts;
	private final Account account;

	private final Context context;

	public MergeContactsWithAccounts(Context context, Account account, List<Contact> contacts)
	{
		this.contacts = contacts;
		this.account = account;
		this.context = context;
	}

	/**
	 * Synchronized on the class, so toggling for all accounts does not interleave between callers
	 * of syncAll.
	 */
	public static synchronized void syncAll(Context context, boolean enable)
	{
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.my.mail");
		if (!enable)
		{
			for (Account account : accounts) {
				AccountContactsStore.removeContacts(context, account);
				AccountContactsStore.resetAccount(context, account);
				setMarker(context, account, 0);
			}
		}
		else
		{
			for (Account account : accounts) {
				// Reads each account's contacts back from the app's own provider rather than
				// fetching them from the server.
				MergeContactsWithAccounts merge = new MergeContactsWithAccounts(context, account, loadContacts(context, account.name));
				merge.mergeContacts();
			}
		}

	}

	private static List<Contact> loadContacts(Context context, String account)
	{
		String[] projection = new String[] { "_id", "email", "name", "lastname",
				"display_name", "priority", "account" };
		Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, projection, "account = ?",
				new String[] { account }, null);
		List<Contact> contacts = new ArrayList<Contact>();
		if (cursor != null)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				contacts.add(readContact(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return contacts;
	}

	private static Contact readContact(Cursor cursor)
	{
		// Column order follows the projection in loadContacts; column 0 (_id) is skipped and
		// priority is read as an int.
		return new Contact(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
				cursor.getInt(5), cursor.getString(6));
	}

	public synchronized void mergeContacts()
	{
		// A marker of 0 means the account has not yet been set up in the system address book, so
		// setup runs before the first sync.
		if (getMarker(account) == 0)
		{
			AccountContactsStore.setupAccount(context, account, true);
		}
		AccountContactsStore.syncContacts(context, account.name, buildSyncItems(), 0);
		setMarker(context, account, 1);
	}

	private List<ContactItem> buildSyncItems()
	{
		List<ContactItem> list = new ArrayList<ContactItem>();

		for (Contact contact : contacts)
		{
			// String.hashCode of account name plus email, widened to long, so the same email under
			// two accounts gives different ids.
			long hash = ((account.name + contact.getEmail()).hashCode());
			// Avatar URL at the 90x90 size, built from email and name.
			String avatarUrl = AvatarUrlCreator.createAvatarUrl(context, contact.getEmail(),
					contact.getName(), AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
			list.add(ContactItem.create(null, contact.getName(), contact.getLastName(), contact.getNick(),
					contact.getEmail(), avatarUrl, hash));
		}
		return list;
	}

	static String stripQuotes(String input)
	{
		// Strips runs of double quotes at both ends only: "\"\"Bob\"" becomes Bob and "a\"b" is
		// unchanged; null becomes an empty string.
		return (input != null) ? input.replaceAll("^\\\"+|\\\"+$", "") : "";
	}

	// marker is 1 or 0, default is 0
	private long getMarker(Account account)
	{
		AccountManager accountManager = AccountManager.get(context);
		String marker = accountManager.getUserData(account, markerKey);

		// Null or empty user data counts as 0; any other text must parse as a long or parseLong
		// throws NumberFormatException.
		return !TextUtils.isEmpty(marker) ? Long.parseLong(marker) : 0;
	}

	private static void setMarker(Context context, Account account, long status)
	{
		AccountManager accountManager = AccountManager.get(context);
		accountManager.setUserData(account, markerKey, Long.toString(status));
	}
}
