/*
 * Migration that copies user settings between keys of the default SharedPreferences, converting
 * some types on the way; the database is not touched. Each converter acts only when its mOldKey
 * exists, and writes mNewKey with commit. migrate runs them in constructor order with the
 * application context of the helper, which must be a SqliteHelper.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.SqliteHelper;

@Log.LogConfig(level = Log.Level.V, tag = "Migration_31_to_32")
class From31To32 implements Migration {

    private final static Log LOG = Log.forClass(From31To32.class);

    private final List<PrefConverter> mPrefsConterters = new ArrayList<From31To32.PrefConverter>();

    public From31To32() {
        // Constructor arguments are (newKey, oldKey): here the value is read from
        // preference_screen_rotation and written to screen_rotation.
        mPrefsConterters.add(new BooleanToBooleanConverter("screen_rotation", "preference_screen_rotation"));
        mPrefsConterters.add(new StringToStringConverter("subscript", "preference_mail_subscript"));
        mPrefsConterters.add(new PrefConverter("storage_size", "preference_cache_size") {
            @Override
            void convert(Context context) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if(prefs.contains(mOldKey)) {
                    int size = prefs.getInt(mOldKey, 25);
                    // The int is divided by 1024*1024 and stored as a string, so 26214400 becomes
                    // "25". Integer division truncates, so 1048575 becomes "0".
                    prefs.edit().putString(mNewKey, "" + (size / (1024*1024))).commit();
                }
            }
        });
        mPrefsConterters.add(new BooleanToBooleanConverter("push_privacy_subject",
                                                           "preference_push_private_subject_of_letter"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_privacy_sender", "preference_push_private_hide_sender"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_filtration_social", "preference_push_disale_soc_network"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_vibration", "preference_push_vibration"));
        mPrefsConterters.add(new PrefConverter("push_sound", "preference_push_sound_uri") {
            @Override
            void convert(Context context) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if(prefs.contains(mOldKey)) {
                    String value = prefs.getString(mOldKey, "");
                    // A value starting with this raw-resource URI prefix is cut to the part after
                    // it; any other value is copied unchanged.
                    if(value.startsWith("android.resource://ru.pelraro.mailapp/raw/")) {
                        value = value.substring("android.resource://ru.pelraro.mailapp/raw/".length());
                    }
                    prefs.edit().putString(mNewKey, value).commit();
                }
            }
        });
        mPrefsConterters.add(new BooleanToBooleanConverter("push", "preference_push"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));
        mPrefsConterters.add(new BooleanToBooleanConverter("push_border_all_time", "preference_push_all_time"));
        mPrefsConterters.add(new PrefConverter("push_border_from", "preference_push_time") {
            @Override
            void convert(Context context) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if(prefs.contains(mOldKey)) {
                    String value = prefs.getString(mOldKey, "");
                    // A value without '-' is not copied at all. Otherwise it is split at the first
                    // '-': "08:00-22:00" writes "08:00" to push_border_from and "22:00" to
                    // push_border_to in one commit.
                    if(value.contains("-")) {
                        String from = getFrom(value);
                        String to = getTo(value);
                        prefs.edit().putString(mNewKey, from).putString("push_border_to", to).commit();
                    }
                }
            }

            private String getTo(String value) {
                int startIndex = value.indexOf("-");
                // Takes everything after the first '-', so "a-b-c" gives "b-c".
                return value.substring(startIndex + 1);
            }

            private String getFrom(String value) {
                int endIndex = value.indexOf("-");
                return value.substring(0, endIndex);
            }
        });
    }

	@Override
	public void migrate(SQLiteDatabase db, ConnectionSource connectionSource,
						OrmLiteSqliteOpenHelper sqliteOpenHelper) throws SQLException {
		//convert preferencies to new types
        for (PrefConverter converter : mPrefsConterters) {
			// The cast throws ClassCastException if the helper is not a SqliteHelper.
			converter.convert(((SqliteHelper)sqliteOpenHelper).getApplicationContext());
		}
	}

    private static final class BooleanToBooleanConverter extends PrefConverter {
        public BooleanToBooleanConverter(String newKey, String oldKey) {
            super(newKey, oldKey);
        }

        @Override
        void convert(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs.contains(mOldKey)) {
                // If the stored value under mOldKey is not a boolean, getBoolean throws
                // ClassCastException.
                boolean value = prefs.getBoolean(mOldKey, false);
                prefs.edit().putBoolean(mNewKey, value).commit();
            }
        }
    }

    private static final class StringToStringConverter extends PrefConverter {
        public StringToStringConverter(String newKey, String oldKey) {
            super(newKey, oldKey);
        }

        @Override
        void convert(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs.contains(mOldKey)) {
                String value = prefs.getString(mOldKey, "");
                prefs.edit().putString(mNewKey, value).commit();
            }
        }
    }

    abstract static class PrefConverter {
        final String mOldKey;
        final String mNewKey;

        /**
         * Takes newKey first, then oldKey, which is the reverse of the field order.
         */
        public PrefConverter(String newKey, String oldKey) {
            mOldKey = oldKey;
            mNewKey = newKey;
        }
        abstract void convert(Context context);
	}
}
