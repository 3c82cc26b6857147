/*
 * Copies each accounts-table row's order number and session token onto the AccountManager account
 * whose name equals the row's login. Rows with no matching system account are skipped, and no
 * account is created.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.SqliteHelper;

@Log.LogConfig(level = Log.Level.V, tag = "From36To37")
public class From36To37 implements Migration {

    private static final Log LOG = Log.forClass(From36To37.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        try {
            updateAccounts(db, ((SqliteHelper) helper).getApplicationContext());
        } finally {
        }
    }

    private void updateAccounts(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        try {
            // Rows come in _id order; an empty table makes moveToFirst false and nothing is
            // updated.
            cursor = db.query("accounts", null, null, null, null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    int order = cursor.getInt(cursor.getColumnIndex("order_number"));
                    String login = cursor.getString(cursor.getColumnIndex("_id"));
                    String pass = cursor.getString(cursor.getColumnIndex("password"));
                    String activeSession = cursor.getString(cursor.getColumnIndex("active_session"));
                    updateOrder(context, login, pass, order, activeSession);
                } while(cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fetches every account of the app's type on each call and matches by exact, case-sensitive
     * name, so a login that differs only in case finds nothing.
     */
    static void updateOrder(Context context, String login, String pass, int order, String activeSession) {
        AccountManager am = AccountManager.get(context);
        final Account[] accounts = am.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                // order is written as its decimal string, for example 3 becomes "3", the same form
                // used when the account was first added.
                am.setUserData(account, "order_number", String.valueOf(order));
                am.setAuthToken(account, "ru.pelraro", activeSession);
            }
        }
    }

}
