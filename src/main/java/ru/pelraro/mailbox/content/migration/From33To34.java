/*
 * Extends the message table with a to_full column and deletes every message row that belongs to
 * either of two fixed folder ids, as one migration step.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From33To34")
// Add field to_full
// remove all messages of folders 500000 and 500001 from db
class From33To34 implements Migration {

    private static final Log LOG = Log.forClass(From33To34.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            // Existing rows get NULL in to_full. SQLite rejects adding a column that already
            // exists, so this step can succeed only once per database.
            db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN to_full VARCHAR;");
            db.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500000;");
            db.execSQL("DELETE FROM 'mail_message' WHERE mFolder = 500001;");
        } finally {
        }
    }
}
