/*
 * Migration that deletes every row of mail_message_content and leaves its schema unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From28To29")
class From28To29 implements Migration {
	private static final Log LOG = Log.forClass(From28To29.class);
	@Override
	public void migrate(SQLiteDatabase db, ConnectionSource connectionSource,
			OrmLiteSqliteOpenHelper sqliteHelper) throws SQLException {
		db.execSQL("DELETE FROM 'mail_message_content';");
	}

}
