/*
 * Synchronizes stored mailbox profiles with an in-memory set and with the Android AccountManager.
 * onExecute runs request on the account Dao through AsyncDbHandler and blocks until it ends.
 * request reloads every stored profile, inserts cached profiles that are missing from the table or
 * reloads those already present, then registers each stored profile that lacks an AccountManager
 * account. The outcome of that registration is kept for getAllAccountsInAccountManager.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.StatusCommand;

public class RefreshAccounts extends StatusCommand implements AsyncDbHandler.CustomRequest<MailboxProfile, String> {

    private final AsyncDbHandler mHandler = new AsyncDbHandler();

    private final Dao<MailboxProfile, String> mDao;

    private final Collection<MailboxProfile> mProfilesFromMailCache;

    private final Context mContext;

    /**
     * Starts true and is only overwritten when request completes, so a run interrupted in
     * onExecute reports true.
     */
    private boolean mAllAccountsInAccountManager = true;

    private final Dao<Session, String> mSessionDao;

    public RefreshAccounts(final Context context, final Collection<MailboxProfile> profiles) {
        super();
        mDao = MailContentProvider.getAccountDao(context);
        mSessionDao = MailContentProvider.getSessionDao(context);
        mProfilesFromMailCache = profiles;
        mContext = context;
    }

    @Override
    protected void onExecute() {
        try {
            mHandler.customRequestBlocking(mDao, this);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: stored rows are refreshed before cached profiles are written, and the
     * AccountManager check runs last so it sees the newly created rows. A failure in the first
     * query skips only the refresh step.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        try {
            refreshProfiles(dao, dao.queryForAll());
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        refreshOrInsertProfile(dao);
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    /**
     * Profiles are keyed by login: a profile whose login has no row is created, otherwise its
     * fields are reloaded from the row; an SQLException skips just that profile.
     */
    private void refreshOrInsertProfile(final Dao<MailboxProfile, String> dao) {
        for (final MailboxProfile profile : mProfilesFromMailCache) {
            try {
                if (dao.queryForEq(MailboxProfile._ID, profile.getLogin()).size() == 0) {
                    dao.create(profile);
                } else {
                    refreshProfile(dao, profile);
                }
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfiles(final Dao<MailboxProfile, String> dao, final Collection<MailboxProfile> profiles) {
        for (final MailboxProfile profile : profiles) {
            refreshProfile(dao, profile);
        }
    }

    /**
     * dao.refresh overwrites the object's fields from its row, and setRefreshed is only called
     * when that succeeds.
     */
    private void refreshProfile(final Dao<MailboxProfile, String> dao, final MailboxProfile profile) {
        try {
            dao.refresh(profile);
            profile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the query fails, the profiles collected so far are still registered; with none collected
     * the result is true.
     */
    private boolean checkAllAccountsInAccountManager(final Dao<MailboxProfile, String> dao) {
        final List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
        try {
            for (final MailboxProfile profile : dao.queryForAll()) {
                if (!isAccountExistInAccountManager(profile.getLogin())) {
                    profiles.add(profile);
                }
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return addAccountsToAccountManager(profiles);
    }

    /**
     * Returns true only if every addition succeeds: results true, false, true give false, and an
     * empty list gives true.
     */
    private boolean addAccountsToAccountManager(final List<MailboxProfile> profiles) {
        boolean result = true;
        for (final MailboxProfile profile : profiles) {
            // every profile is added, even after a failure
            result = addAccountToAccountManager(profile) && result;
        }
        return result;
    }

    /**
     * Matches by exact, case-sensitive account name among the accounts of the app's account type.
     */
    private boolean isAccountExistInAccountManager(final String login) {
        final AccountManager manager = AccountManager.get(mContext);
        final Account[] accounts = manager.getAccountsByType("com.my.mail");
        for (final Account account : accounts) {
            if (account.name.equals(login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Bundle stores the order number and auth type as strings in the account's user data. When
     * addAccountExplicitly refuses the account, no sync settings are touched; otherwise contacts
     * sync is switched to automatic and a manual sync is requested at once.
     */
    private boolean addAccountToAccountManager(final MailboxProfile profile) {
        final AccountManager manager = AccountManager.get(mContext);
        final Account account = new Account(profile.getLogin(), "com.my.mail");
        final Bundle bundle = new Bundle();
        bundle.putString(MailboxProfile.COL_NAME_ORDER_NUMBER, String.valueOf(profile.getOrderNumber()));
        bundle.putString(MailboxProfile.COL_NAME_ACCOUNT_TYPE, profile.getType().toString());

        if (!manager.addAccountExplicitly(account, profile.getPassword(), bundle)) {
            return false;
        }

        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);

        return true;
    }

    /**
     * Meaningful only after onExecute; before that it returns true.
     */
    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }
}
