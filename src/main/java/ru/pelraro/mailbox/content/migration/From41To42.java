/*
 * Copies a non-default global subscript preference onto each account's own prefixed key, then adds
 * a snippet column to the message table and deletes every message row. The preference copy runs
 * first. It is skipped when the stored value equals the default string resource, which includes
 * the case where the key was never set.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.my.mail.R;

import java.sql.SQLException;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;

public class From41To42 implements Migration {

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        Context context = ((SqliteHelper)helper).getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String subscript = preferences.getString("subscript", context.getString(R.string.default_subscript));
        if(!subscript.equals(context.getString(R.string.default_subscript))) {
            setSubscriptForAllAccounts(subscript, context);
        }

        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
        db.execSQL("DELETE FROM 'mail_message';");
    }

    private void setSubscriptForAllAccounts(String subscript, Context context) {
        // The application context must be a MailApplication, or this cast throws
        // ClassCastException. Accounts come from its data manager, not from the database passed to
        // migrate.
        MailApplication app = (MailApplication) context;
        Iterable<MailboxProfile> accounts = app.getDataManager().getAccounts();
        // Each account gets its own edit and synchronous commit.
        for(MailboxProfile profile : accounts) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(AccountSubscriptPreference.prefixedKey(profile.getLogin()), subscript)
                    .commit();
        }
    }
}
