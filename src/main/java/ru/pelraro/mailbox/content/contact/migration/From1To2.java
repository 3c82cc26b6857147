/*
 * Upgrades the contact table from version 1 to 2 by adding the email_words and name_words columns.
 * It then fills them in for every existing row, deriving the values from that row's email and name
 * through Contact.getEmailWords and Contact.getNameWords. The columns are added before the
 * backfill because each per-row update writes to them.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;

@Log.LogConfig(level = Log.Level.D, tag = "From1To2 Contacts DB")
class From1To2 implements Migration {

	private static final Log LOG = Log.forClass(From1To2.class);

	@Override
	public void migrate(SQLiteDatabase database, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
		try {
			for (String statement : new String[]{
					"ALTER TABLE contact ADD COLUMN email_words STRING;",
					"ALTER TABLE contact ADD COLUMN name_words STRING;"}) {
				database.execSQL(statement);
			}
			setEmailAndNameWords(database);
		} finally {
		}
	}

	private void setEmailAndNameWords(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			// Reads all columns of every contact, ordered by _id, and issues one UPDATE per row
			// while the cursor is still open.
			cursor = database.query("contact", null, null, null, null, null, "_id");
			// On an empty table moveToFirst returns false, the loop is skipped, and no row is
			// updated.
			if (cursor.moveToFirst()) {
				do {
					// Column indexes are looked up by name on each row, so the order of the
					// table's columns does not matter.
					long contactID = cursor.getLong(cursor.getColumnIndex("_id"));
					String email = cursor.getString(cursor.getColumnIndex("email"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					updateContactFilteringWords(database, contactID, Contact.getEmailWords(email), Contact.getNameWords(name));
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed even when a query or an update throws partway through the rows.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes both derived word strings to the single row whose _id matches. The id is embedded
	 * directly in the where clause, so no whereArgs are passed.
	 */
	private void updateContactFilteringWords(SQLiteDatabase database, long contactID, String emailWords, String nameWords) {
		ContentValues values = new ContentValues();
		values.put("email_words", emailWords);
		values.put("name_words", nameWords);
		database.update("contact", values, ("_id" + "='" + contactID + "'"), null);
	}
}
