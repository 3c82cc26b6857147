/*
 * Builds a shared fixture for the prefetcher state tests: a mock data manager, the prefetcher it
 * holds, and an account DAO with a mock profile stored. After storing the profile it runs
 * RefreshAccounts over the cached accounts; tearDown deletes that profile again.
 */
package ru.pelraro.mailbox.content.impl;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;

public abstract class PrefetchStateBaseTest extends AndroidTestCase {

    protected MockDataManager mDataManager;
    protected MockPrefetcher mPrefetcher;
    protected Dao<MailboxProfile, String> mDao;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        mDataManager = new MockDataManager((MailApplication) mContext.getApplicationContext(), getLogin());
        // The cast assumes the mock data manager hands out a MockPrefetcher, which provides the
        // mock network and battery setters.
        mPrefetcher = (MockPrefetcher) mDataManager.getPrefetcher();
        mDao = MailContentProvider.getAccountDao(mContext);
        mDao.createIfNotExists(new MockMailboxProfile());
        // Refreshes accounts from every account currently in the data manager's cache, after the
        // mock profile has been stored.
        new RefreshAccounts(getContext(), mDataManager.getCache().getAccountsCache().getAll()).execute();
    }

    /**
     * Returns null unless a subclass overrides it. The value goes to the data manager and to any
     * state that a subclass builds.
     */
    protected String getLogin() {
        return null;
    }

    @Override
    protected void tearDown() throws Exception {
        mDao.delete(new MockMailboxProfile());
        super.tearDown();
    }
}
