/*
 * Adds a show_thumbnail column to the attachment table and empties the message content and
 * attachment tables. It then registers every row of the accounts table with the Android
 * AccountManager. Each row's login, password, order number and session token are copied into a
 * system account, which is set to sync contacts automatically and given an immediate manual sync
 * request.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.SqliteHelper;

@Log.LogConfig(level = Log.Level.V, tag = "Migration_35_to_36")
class From35To36 implements Migration {
    private static final Log LOG = Log.forClass(From35To36.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            db.execSQL("ALTER TABLE 'mais_attachments' ADD COLUMN show_thumbnail BOOLEAN;");
            db.execSQL("DELETE FROM 'mail_message_content';");
            db.execSQL("DELETE FROM 'mais_attachments';");
            addAccountsToSystem(db, ((SqliteHelper) helper).getApplicationContext());
        } finally {
        }
    }


    private void addAccountsToSystem(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        try {
            // Reads all columns in _id order; on an empty table moveToFirst returns false and no
            // account is added.
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    int order = cursor.getInt(cursor.getColumnIndex("order_number"));
                    String login = cursor.getString(cursor.getColumnIndex("_id"));
                    String pass = cursor.getString(cursor.getColumnIndex("password"));
                    String activeSession = cursor.getString(cursor.getColumnIndex("active_session"));
                    addAccountToAccountManager(context, login, pass, order, activeSession);
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The login becomes the account name, and order_number is stored as string user data.
     * addAccountExplicitly returns false if the account already exists, and the token and sync
     * calls below still run in that case.
     */
    static void addAccountToAccountManager(Context context, String login, String pass, int order, String activeSession) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(login, "com.my.mail");
        Bundle userData = new Bundle(1);
        userData.putString("order_number", String.valueOf(order));
        am.addAccountExplicitly(account, pass, userData);
        am.setAuthToken(account, "ru.pelraro", activeSession);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

        Bundle bundle = new Bundle();
        // SYNC_EXTRAS_MANUAL marks the request as user-initiated, so it runs regardless of the
        // automatic-sync setting.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
    }
}
