/*
 * Changes only system sync settings, not the database. Every AccountManager account of the app's
 * type is marked syncable for the mailbox content authority and set to sync automatically. Unlike
 * most steps, migrate declares no SQLException.
 */
package ru.pelraro.mailbox.content.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.SqliteHelper;

public class From38To39 implements Migration {

    private static final Log LOG = Log.forClass(From38To39.class);

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) {
        try {
            Context context = ((SqliteHelper)helper).getApplicationContext();
            AccountManager accountManager = AccountManager.get(context);
            final Account[] accounts = accountManager.getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                // A value of 1 marks the account syncable; 0 would mark it not syncable, and a
                // negative value marks it unknown.
                ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
                ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
            }
        } finally {
        }
    }
}
