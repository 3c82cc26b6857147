/*
 * Content provider exposing the contact table under AUTHORITY. A static UriMatcher turns each URI
 * into one of four codes, and query, insert, update and delete switch on that code to build SQL
 * against the database opened through ContactsHelper. The three write methods notify observers of
 * the affected URI. Account URIs carry the account in their second path segment, and id URIs carry
 * the id as their last segment.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.OrmContentProvider;

@Log.LogConfig(level = Log.Level.V, tag = "ContactsProvider")
public class ContactsProvider extends OrmContentProvider {
	public static final String AUTHORITY = "com.my.mailbox.contacts";

	private static final int ALL = 1;
	private static final int ID = 2;
	private static final int ALL_FOR_ACCOUNT = 3;
	private static final int SEARCH = 4;

	/**
	 * Unmatched URIs yield 0, which no switch handles, so they reach the default branch and throw
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(0);

	static {
		// Above API 17 the patterns are registered with a leading slash; otherwise they are
		// registered without it.
		if (Build.VERSION.SDK_INT > 17) {
			sUriMatcher.addURI(AUTHORITY, "//", ALL);
			sUriMatcher.addURI(AUTHORITY, "/#", ID);

			sUriMatcher.addURI(AUTHORITY, "/account/*", ALL_FOR_ACCOUNT);
			sUriMatcher.addURI(AUTHORITY, "/search/*", SEARCH);

		} else {
			sUriMatcher.addURI(AUTHORITY, "/", ALL);
			sUriMatcher.addURI(AUTHORITY, "#", ID);

			sUriMatcher.addURI(AUTHORITY, "account/*", ALL_FOR_ACCOUNT);
			sUriMatcher.addURI(AUTHORITY, "search/*", SEARCH);
		}
	}

	@Override
	protected OrmLiteSqliteOpenHelper initHelper() {
		return new ContactsHelper(getContext());
	}

	@Override
	public String getType(Uri uri) {
		// SEARCH only gets a MIME type here; query, insert, update and delete throw
		// IllegalArgumentException for it.
		switch (sUriMatcher.match(uri)) {
		case ALL:
		case ALL_FOR_ACCOUNT:
		case SEARCH:
			return Contact.CONTENT_TYPE;
		case ID:
			return Contact.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deletedItemsCount = 0;
		SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case ALL:
			deletedItemsCount = db.delete(Contact.TABLE_NAME, selection, selectionArgs);
			break;
		case ID:
			// Ignores selection and its arguments, so the id from the path is the only condition.
			deletedItemsCount = db.delete(Contact.TABLE_NAME, Contact._ID + "=" + getContactId(uri), null);
			break;
		case ALL_FOR_ACCOUNT:
			// The account is quoted with sqlEscapeString, and any caller selection is ANDed in
			// parentheses so an OR inside it cannot reach other accounts' rows. For account/a with
			// selection x the clause is account = 'a' AND (x).
			String where = Contact.COL_NAME_ACCOUNT + " = " + DatabaseUtils.sqlEscapeString(getContactAccount(uri));
			if (selection != null) {
				where += " AND (" + selection + ")";
			}
			deletedItemsCount = db.delete(Contact.TABLE_NAME, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Fires even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return deletedItemsCount;
	}


	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		final long rowId;
		final Uri insertedUri;

		switch (sUriMatcher.match(uri)) {
		case ALL:
			if (initialValues == null) {
				throw new IllegalArgumentException("Content Values can't be null");
			}
			// Works on a copy so the caller's values stay untouched.
			initialValues = new ContentValues(initialValues);
			// The table generates the id.
			if (initialValues.containsKey(Contact._ID)) {
				throw new IllegalArgumentException(
						"Content Values for contact shouldn't"
								+ "contain " + Contact._ID
								+ "key");
			}

			SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
			rowId = db.insert(Contact.TABLE_NAME, "", initialValues);

			// SQLiteDatabase.insert returns -1 on failure.
			if (rowId <= 0) {
				throw new SQLException("Error while inserting " + uri +
						" with content values " + initialValues);
			}
			// A row id of 42 gives CONTENT_URI/42, which matches the ID pattern.
			insertedUri = ContentUris.withAppendedId(Contact.CONTENT_URI, rowId);

			getContext().getContentResolver().notifyChange(insertedUri, null);
			return insertedUri;
		default:
			throw new IllegalArgumentException("Cant insert to the uri " + uri);
		}
	}


	@Override
	public Cursor query(final Uri uri,
			final String[] projection,
			String selection,
			final String[] selectionArgs,
			final String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(Contact.TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
		case ALL:
			break;
		case ID:
			// SQLiteQueryBuilder ANDs this with the caller's selection.
			qb.appendWhere(Contact._ID + "=" + getContactId(uri));
			break;
		case ALL_FOR_ACCOUNT:
			qb.appendWhere(Contact.COL_NAME_ACCOUNT + "=" + DatabaseUtils.sqlEscapeString(getContactAccount(uri)));
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		Cursor c = qb.query(getDataBaseHelper().getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Lets this cursor's observers hear notifyChange calls made by the write methods for the
		// same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updatedItemsCount = 0;

		if (values == null) {
			throw new IllegalArgumentException("Content Values can't be null");
		}

		SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();

		// There is no ID case, so updating a single contact through its id URI throws.
		switch (sUriMatcher.match(uri)) {
		case ALL:
			updatedItemsCount = db.update(Contact.TABLE_NAME, values, selection, selectionArgs);
			break;
		case ALL_FOR_ACCOUNT:
			String where = Contact.COL_NAME_ACCOUNT + " = " + DatabaseUtils.sqlEscapeString(getContactAccount(uri));
			if (selection != null) {
				where += " AND (" + selection + ")";
			}

			updatedItemsCount = db.update(Contact.TABLE_NAME, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return updatedItemsCount;
	}

	/**
	 * Parses the last path segment as an int, so path /42 gives 42. A non-numeric segment throws
	 * NumberFormatException.
	 */
	private int getContactId(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();

		if (pathSegments.size() < 1) {
			throw new IllegalArgumentException("Invalid uri" + uri);
		}

		return Integer.parseInt(pathSegments.get(pathSegments.size() - 1));
	}

	/**
	 * Returns the second path segment, so account/work gives work. Fewer than two segments throws
	 * IllegalArgumentException.
	 */
	private String getContactAccount(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();

		if (pathSegments.size() < 2) {
			throw new IllegalArgumentException("Invalid uri" + uri);
		}

		return pathSegments.get(1);
	}
}
