/*
 * Asks the prefetcher to check a folder for new mail: putId stores the folder id under the base
 * class's key, and handle builds a mailbox context on that folder and passes it to onCheckNew.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class CheckNewPrefetcherEventHandler extends PrefetcherEventHandler {

    public CheckNewPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    /**
     * The id is the folder checked for new mail.
     */
    public static void putId(Bundle extras, long folderId) {
        putFolderId(extras, folderId);
    }

    @Override
    public void handle() {
        MailboxContext context = createMailboxContext();
        // Null means the data manager does not know the account, and the event is dropped.
        if (context != null) {
            mPrefetcher.onCheckNew(context);
        }
    }
}
