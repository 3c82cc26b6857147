/*
 * Migration that adds an order_number column to accounts and numbers the existing accounts 0, 1, 2
 * and so on in _id order.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From27To28")
class From27To28 implements Migration {
	private static final Log LOG = Log.forClass(From27To28.class);
	@Override
	public void migrate(SQLiteDatabase db, ConnectionSource connectionSource,
			OrmLiteSqliteOpenHelper sqliteHelper) throws SQLException {
		try{
			db.execSQL("ALTER TABLE 'accounts' ADD COLUMN order_number INTEGER;");
			// The column must exist before the numbering, because each update writes to it.
			setMailboxProfileOrderNumber(db);
		} catch (Throwable e) {
			throw e;
		}
	}

	private void setMailboxProfileOrderNumber(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			// Sorted by _id so the numbering follows id order; for example, ids a, b, c get 0, 1,
			// 2. With an empty table, moveToFirst fails and nothing is written.
			cursor = db.query("accounts", null, null, null, null, null, "_id");
			if(cursor.moveToFirst()) {
				int orderNumber = 0;
				do {
					updateMailboxProfile(db, cursor.getString(cursor.getColumnIndex("_id")), orderNumber);
					orderNumber++;
				} while(cursor.moveToNext());
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}

	private void updateMailboxProfile(SQLiteDatabase db, String login, int orderNumber) {
		ContentValues values = new ContentValues();
		values.put("order_number", orderNumber);
		// Matches rows by _id, which is what the login parameter holds here.
		db.update("accounts", values, "_id=?", new String[] {login});
	}
}
