/*
 * Tells the prefetcher that a mail body was loaded: putMailId stores the mail id as a string
 * extra, and handle hands it to onEmailBodyLoaded, or null if none was put.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;

public class EmailBodyLoadedPushPrefetcherEventHandler extends PrefetcherEventHandler {
    private static final String EXTRA_MAIL_ID = "EXTRA_MAIL_ID";

    public EmailBodyLoadedPushPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    public static void putMailId(Bundle extras, String mailId) {
        extras.putString(EXTRA_MAIL_ID, mailId);
    }

    @Override
    public void handle() {
        mPrefetcher.onEmailBodyLoaded(mExtras.getString(EXTRA_MAIL_ID));
    }
}
