/*
 * Sets the tutorial_edit_menu_key preference to true in the default preferences and makes no
 * schema change.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.SqliteHelper;

public class From40To41 implements Migration {

    private static final Log LOG = Log.forClass(From40To41.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            // Uses the platform PreferenceManager rather than the holoeverywhere one used by other
            // steps; commit writes synchronously before migrate returns.
            PreferenceManager.getDefaultSharedPreferences(((SqliteHelper)helper).getApplicationContext())
                    .edit()
                    .putBoolean("tutorial_edit_menu_key", true)
                    .commit();
        } finally {
        }
    }
}
