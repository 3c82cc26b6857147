/*
 * Rewrites stored preferences rather than tables: two push-border time settings become packed
 * longs, then BaseSettingsActivity migrates the general, notification and account settings. If any
 * of these steps throws, the Throwable is caught and the two old time keys are removed instead, so
 * the error does not leave migrate.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Calendar;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.TimePreference;
import ru.pelraro.mailbox.content.SqliteHelper;

@Log.LogConfig(level = Log.Level.V, tag = "Migration_34_to_35")
class From34To35 implements Migration {
    private static final Log LOG = Log.forClass(From34To35.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        // The helper must be a SqliteHelper, or this cast throws ClassCastException before the try
        // is entered.
        SqliteHelper sqliteHelper = (SqliteHelper) helper;
        try {
            try {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(sqliteHelper.getApplicationContext());
                upgradeTimePreference(sharedPreferences, "push_border_from", "push_border_start");
                upgradeTimePreference(sharedPreferences, "push_border_to", "push_border_end");
                BaseSettingsActivity.migrateGeneralSettings(sqliteHelper.getApplicationContext());
                BaseSettingsActivity.migrateNotificationSettings(sqliteHelper.getApplicationContext());
                BaseSettingsActivity.migrateAccountSettings(sqliteHelper.getApplicationContext());
            } catch (Throwable e) {
                // drop the old time values if they could not be converted
                PreferenceManager.getDefaultSharedPreferences(sqliteHelper.getApplicationContext())
                        .edit()
                        .remove("push_border_from")
                        .remove("push_border_to")
                        .commit();
            }
        } finally {
        }
    }

    /**
     * Reads oldKey on API 14 and above and key below it, and always writes the packed result under
     * oldKey. A string such as "07:30" becomes packTime(7, 30); a stored long is taken as epoch
     * millis and reduced to local hour and minute; an empty string changes nothing.
     */
    protected void upgradeTimePreference(SharedPreferences preferences, String oldKey, String key) {

        key = Build.VERSION.SDK_INT >= 14 ? oldKey : key;
        if (preferences.contains(key)) {
            try {
                String timeValue = preferences.getString(key, null);
                if (TextUtils.isEmpty(timeValue)) return;

                long value = TimePreference.packTime(Integer.parseInt(getHours(timeValue)),
                        Integer.parseInt(getMinutes(timeValue)));
                preferences.edit().putLong(oldKey, value).commit();

            } catch (ClassCastException e) {
                Long time = preferences.getLong(key, 0);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                long value = TimePreference.packTime(calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));
                preferences.edit().putLong(oldKey, value).commit();
            }
        }

    }

    /**
     * With no colon, indexOf gives -1 and the whole string is returned.
     */
    private String getMinutes(String value) {
        return value.substring(value.indexOf(":") + 1);
    }

    /**
     * With no colon this throws StringIndexOutOfBoundsException, which ends in the key removal in
     * migrate.
     */
    private String getHours(String value) {
        return value.substring(0, value.indexOf(":"));
    }
}
