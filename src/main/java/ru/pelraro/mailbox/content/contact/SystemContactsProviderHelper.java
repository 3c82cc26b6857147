/*
 * Reads contacts from the Android system contacts provider and turns them into unsaved Contact
 * objects. Each path ends by querying Data rows of the structured-name, email and nickname kinds.
 * Those rows are grouped by raw contact id in a map, with setValue copying each row into its
 * Contact, and only contacts with a non-empty email are returned. getSystemContacts takes every
 * raw contact outside the excluded account type, getSudggestions goes from filter text to
 * contacts, raw contacts and data, and getEmailStartWithSudggestions starts from matching email
 * rows.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SystemContactsProviderHelper")
public class SystemContactsProviderHelper {

	private static final Log LOG = Log.forClass(SystemContactsProviderHelper.class);
	/**
	 * Column order matches the COLUMN_ indexes below.
	 */
	private static final String[] RAW_CONTACTS_PROJECTION = {
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.DATA1,
		ContactsContract.Data.DATA2,
		ContactsContract.Data.DATA3
	};
	private static final String[] RAW_CONTACTS_LOOKUP_PROJECTION = {
		ContactsContract.Contacts._ID
	};
	public static final int COLUMN_ID = 0;
	public static final int COLUMN_MIMETYPE = 1;
	public static final int COLUMN_DATA1 = 2;
	public static final int COLUMN_DATA2 = 3;
	public static final int COLUMN_DATA3 = 4;

	/**
	 * What the DATA columns hold depends on the row's kind. In a name row, DATA2 and DATA3 are the
	 * given and family names; in an email row DATA1 is the address, and in a nickname row DATA1 is
	 * the nick.
	 */
	public static final int COLUMN_FULL_NAME = COLUMN_DATA1;
	public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;
	public static final int COLUMN_EMAIL_TYPE = COLUMN_DATA2;

	public static final int COLUMN_NICK_NAME = COLUMN_DATA1;
	public static final int COLUMN_GIVEN_NAME = COLUMN_DATA2;
	public static final int COLUMN_FAMILY_NAME = COLUMN_DATA3;

	/**
	 * Rows arrive one per data item, so a person with one name row and two email rows gives three
	 * rows merged into one Contact, the later email overwriting the earlier. A null cursor yields
	 * an empty list. The contacts keep id 0 and no account.
	 */
	public static List<Contact> getSystemContacts(Context context) {
		List<Contact> contacts = null;

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				RAW_CONTACTS_PROJECTION,
				getWhereString(context),
				null,
				null);
		if (cursor != null) {
			try {
				Map<Long, Contact> contactsMap = new HashMap<Long, Contact>();
				while (cursor.moveToNext()) {
					final Long cliendId = cursor.getLong(COLUMN_ID);
					Contact c = contactsMap.get(cliendId);
					if (c != null) {
						setValue(c, cursor);
					} else {
						c = new Contact();
						contactsMap.put(cliendId, c);
						setValue(c, cursor);
					}
				}
				contacts = new ArrayList<Contact>(contactsMap.size());
				for (Contact c : contactsMap.values()) {
					if (!TextUtils.isEmpty(c.getEmail())) {
						contacts.add(c);
					}
				}
				contactsMap.clear();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			contacts = new ArrayList<Contact>();
		}
		return contacts;
	}

	/**
	 * Collects raw contact ids outside the excluded account type; ids 3 and 7 produce
	 * "raw_contact_id IN ( 3,7,". appendMimeTypeSelection then cuts the trailing comma and adds
	 * the kind filter. With no ids, only the space after the parenthesis is cut, leaving an empty
	 * IN list.
	 */
	private static String getWhereString(Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[]{ContactsContract.RawContacts._ID},
					ContactsContract.RawContacts.ACCOUNT_TYPE + " != 'com.my.mail'",
					null,
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					buf.append(String.valueOf(cursor.getLong(0))).append(",");
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		appendMimeTypeSelection(buf);
		return buf.toString();
	}

	/**
	 * The literals are the item types of structured name, email and nickname; rows of any other
	 * type change nothing.
	 */
	private static void setValue(Contact c, Cursor cursor) {
		String mimeType = cursor.getString(SystemContactsProviderHelper.COLUMN_MIMETYPE);
		if (mimeType.equals("vnd.android.cursor.item/name")) {
			c.setName(cursor.getString(SystemContactsProviderHelper.COLUMN_GIVEN_NAME));
			c.setLastName(cursor.getString(SystemContactsProviderHelper.COLUMN_FAMILY_NAME));
		} else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
			c.setEmail(cursor.getString(SystemContactsProviderHelper.COLUMN_EMAIL_ADDRESS));
		} else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
			c.setNick(cursor.getString(SystemContactsProviderHelper.COLUMN_NICK_NAME));
		}
	}

	/**
	 * Turns the cursor's contact ids into a raw-contacts filter, so ids 5 and 9 give contact_id IN
	 * ( 5,9) plus the account type exclusion. The cursor is consumed and closed here.
	 */
	private static String buildWhereContactIdString(Cursor cursor) {
		StringBuilder buf = new StringBuilder();
		buf.append(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID).append(" IN ( ");
		try {
			while (cursor.moveToNext()) {
				buf.append(String.valueOf(cursor.getLong(0))).append(",");
			}
		} finally {
			cursor.close();
		}

		if (buf.length() > 1) {
			buf.setLength(buf.length() - 1);
		}
		buf.append(") AND account_type != 'com.my.mail'");
		return buf.toString();
	}

	/**
	 * Same shape as getWhereString, but the raw ids come from column 0 of the given cursor, which
	 * is closed here.
	 */
	private static String buildWhereRawContactIdString(Cursor cursor) {
		StringBuilder buf = new StringBuilder();
		buf.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
		try {
			while (cursor.moveToNext()) {
				buf.append(String.valueOf(cursor.getLong(0))).append(",");
			}
		} finally {
			cursor.close();
		}
		appendMimeTypeSelection(buf);
		return buf.toString();
	}

	/**
	 * Expects the buffer to end with a trailing comma or, with no ids, the space after the opening
	 * parenthesis. That last character is dropped before the list is closed.
	 */
	private static void appendMimeTypeSelection(StringBuilder buf){
		if (buf.length() > 1) {
			buf.setLength(buf.length() - 1);
		}
		buf.append(") AND ").append(ContactsContract.Data.MIMETYPE)
		.append(" IN ('")
		.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("','")
		.append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("','")
		.append(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).append("')");
	}

	/**
	 * Runs three queries. The filter URI, with the encoded text and a limit query parameter,
	 * returns contact ids. Those ids are widened to their raw contacts outside the excluded
	 * account type, and the raw ids select the data rows, merged as in getSystemContacts. The
	 * limit applies only to the first query.
	 */
	public static List<Contact> getSudggestions(Context context, String text, int limit) {
		List<Contact> contacts = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(text)).buildUpon()
				.appendQueryParameter("limit", String.valueOf(limit)).build(),
				RAW_CONTACTS_LOOKUP_PROJECTION,
				null,
				null,
				null);
		Cursor rawLookup = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
				ContactsContract.RawContacts._ID,
		}, buildWhereContactIdString(cursor),
		null, null);
		cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				RAW_CONTACTS_PROJECTION,
				buildWhereRawContactIdString(rawLookup),
				null,
				null);
		Map<Long, Contact> contactsMap = new HashMap<Long, Contact>();
		try {
			while (cursor.moveToNext()) {
				final Long cliendId = cursor.getLong(COLUMN_ID);
				Contact c = contactsMap.get(cliendId);
				if (c != null) {
					setValue(c, cursor);
				} else {
					c = new Contact();
					contactsMap.put(cliendId, c);
					setValue(c, cursor);
				}
			}
		} finally {
			cursor.close();
		}
		contacts = new ArrayList<Contact>(contactsMap.size());
		for (Contact c : contactsMap.values()) {
			if (!TextUtils.isEmpty(c.getEmail())) {
				contacts.add(c);
			}
		}
		return contacts;
	}
	/**
	 * variantLong and variantShort are used as LIKE patterns as given, so any wildcards must be in
	 * them. The sort string carries the limit, which caps matching email rows with the highest raw
	 * id first, so a raw contact with two matching emails uses two slots. The second query loads
	 * every name, email and nickname row of those raw contacts. The list returned follows HashMap
	 * order, not that sort.
	 */
	public static List<Contact> getEmailStartWithSudggestions(Context context, String variantLong, String variantShort, int limit) {
		List<Contact> contacts = null;
		ContentResolver resolver = context.getContentResolver();

		final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[]{
					ContactsContract.Data.RAW_CONTACT_ID,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.Data.DATA1}, "mimetype ='vnd.android.cursor.item/email_v2' AND account_type != 'com.my.mail' AND ( " + ContactsContract.Data.DATA1 + " LIKE ?  OR " + ContactsContract.Data.DATA1 + " LIKE ? )",
					new String[]{variantLong, variantShort}, ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + String.valueOf(limit));

		final Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI,
				RAW_CONTACTS_PROJECTION,
				buildWhereRawContactIdString(cursor),
				null,
				null);
		Map<Long, Contact> contactsMap = new HashMap<Long, Contact>();
		try {
			while (data.moveToNext()) {
				final Long cliendId = data.getLong(COLUMN_ID);
				Contact c = contactsMap.get(cliendId);
				if (c != null) {
					setValue(c, data);
				} else {
					c = new Contact();
					contactsMap.put(cliendId, c);
					setValue(c, data);
				}
			}
		} finally {
			data.close();
		}
		contacts = new ArrayList<Contact>(contactsMap.size());
		for (Contact c : contactsMap.values()) {
			if (!TextUtils.isEmpty(c.getEmail())) {
				contacts.add(c);
			}
		}
		return contacts;
	}
}
