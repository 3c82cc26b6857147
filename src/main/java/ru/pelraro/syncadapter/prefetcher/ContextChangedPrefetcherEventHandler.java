/*
 * Tells the prefetcher the mailbox context changed by rebuilding it from the account and the
 * folder id in the extras; when the account is unknown, nothing is passed on.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class ContextChangedPrefetcherEventHandler extends PrefetcherEventHandler {

    public ContextChangedPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    public void handle() {
        MailboxContext context = createMailboxContext();
        if (context != null) {
            mPrefetcher.onContextChanged(context);
        }
    }
}
