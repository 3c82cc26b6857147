/*
 * Adds an order_index column to filters_table, and existing filters get NULL in it. The table must
 * already exist, as created by the 43-to-44 step, or the ALTER throws.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "From44To45")
public class From44To45 implements Migration {
    private static final Log LOG = Log.forClass(From37To38.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            db.execSQL("ALTER TABLE 'filters_table' add column order_index SMALLINT;");
        } finally {
        }
    }
}
