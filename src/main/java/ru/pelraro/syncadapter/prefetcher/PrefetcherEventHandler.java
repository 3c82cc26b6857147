package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * Passes one prefetcher event, read back from the sync extras that PrefetcherStateListener put
 * it in, to the prefetcher. Sync extras hold only plain values, so each handler stores its data
 * as such.
 */
public abstract class PrefetcherEventHandler {
    /**
     * One key shared by every handler that names a folder.
     */
    private static final String EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID";

    protected final Account mAccount;
    protected final Prefetcher mPrefetcher;
    protected final Bundle mExtras;

    public PrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        mAccount = account;
        mPrefetcher = prefetcher;
        mExtras = extras;
    }

    public abstract void handle();

    public static void putFolderId(Bundle extras, long folderId) {
        extras.putLong(EXTRA_FOLDER_ID, folderId);
    }

    /**
     * The account's context opened on the folder of the extras, or null when the data manager
     * does not know the account.
     */
    protected MailboxContext createMailboxContext() {
        // The account is looked up by name.
        MailboxProfile profile = mPrefetcher.getDataManager().getAccount(mAccount.name);
        if (profile == null) {
            return null;
        }
        BaseMailboxContext context = new BaseMailboxContext(profile);
        // -1 when the event names no folder.
        context.setFolder(mExtras.getLong(EXTRA_FOLDER_ID, -1L));
        return context;
    }
}
