/*
 * Migration that empties sessions, adds six nullable VARCHAR sign and token columns to it, and
 * sets active_session to NULL on every account.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From29to30")
class From29To30 implements Migration{
	private static final Log LOG = Log.forClass(From29To30.class);
	@Override
	public void migrate(SQLiteDatabase db, ConnectionSource connectionSource,
			OrmLiteSqliteOpenHelper sqliteHelper) throws SQLException {
		try{
			// Sessions are deleted before the new columns are added, so no old row is left with
			// those columns empty.
			db.execSQL("DELETE FROM 'sessions';");
			String[] sqlTablePathrs = {"ALTER TABLE 'sessions' ADD COLUMN signBounceMsg VARCHAR;",
			                           "ALTER TABLE 'sessions' ADD COLUMN signMoveMsg VARCHAR;",
			                           "ALTER TABLE 'sessions' ADD COLUMN signSentMsg VARCHAR;",
			                           "ALTER TABLE 'sessions' ADD COLUMN tokenBounceMsg VARCHAR;",
			                           "ALTER TABLE 'sessions' ADD COLUMN tokenMoveMsg VARCHAR;",
			                           "ALTER TABLE 'sessions' ADD COLUMN tokenSentMsg VARCHAR;"};
			// Each ALTER runs as a separate statement, because SQLite adds one column per ALTER
			// TABLE.
			for(String sqliteTablePartSql : sqlTablePathrs) {
				db.execSQL(sqliteTablePartSql);
			}
			// With the sessions table emptied, active_session is reset on every account row.
			db.execSQL("UPDATE 'accounts' SET active_session = NULL;");
		} catch (Throwable e) {
			throw e;
		}
	}

}
