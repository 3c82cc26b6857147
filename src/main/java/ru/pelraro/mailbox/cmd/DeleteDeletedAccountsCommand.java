/*
 * Looks up every device account of type "com.my.mail" and keeps the names that MailboxProfile
 * reports as deleted. It then runs a blocking profile query limited to ids not in that list.
 * Database and interrupt failures are only printed, so the command finishes normally either way.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

public class DeleteDeletedAccountsCommand extends StatusCommand {
    private final Dao<MailboxProfile, String> profileDao;
    private AsyncDbHandler asyncDbHandler;
    private AccountManager accountManager;

    public DeleteDeletedAccountsCommand(Context context) {
        profileDao = MailContentProvider.getAccountDao(context);
        asyncDbHandler = new AsyncDbHandler();
        accountManager = AccountManager.get(context);
    }

    @Override
    protected void onExecute() {
        try {
            // Account names are matched against the profile "_id" column below; with no deleted
            // accounts the list stays empty and notIn receives an empty collection.
            List<String> deletedAccounts = new ArrayList<String>();
            Account[] accounts = accountManager.getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                if (MailboxProfile.isAccountDeleted(accountManager, account.name)) {
                    deletedAccounts.add(account.name);
                }
            }
            QueryBuilder<MailboxProfile, String> builder = profileDao.queryBuilder();
            builder.where().notIn("_id", deletedAccounts);
            asyncDbHandler.queryBlocking(profileDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
