/*
 * Adds a type column to the accounts table and fills it with 'DEFAULT' on every existing row.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "From37To38")
public class From37To38 implements Migration {

    private static final Log LOG = Log.forClass(From37To38.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            db.execSQL("ALTER TABLE 'accounts' add column type VARCHAR;");
            // Must follow the ALTER, because the column has to exist; without it, older accounts
            // would keep NULL as their type.
            db.execSQL("UPDATE 'accounts' SET type = 'DEFAULT';");
        } finally {
        }
    }
}
