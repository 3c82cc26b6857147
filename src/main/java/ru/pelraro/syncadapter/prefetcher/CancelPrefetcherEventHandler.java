package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;

public class CancelPrefetcherEventHandler extends PrefetcherEventHandler {
    private static final String EXTRA_CANCEL_LOCK_TYPE = "EXTRA_CANCEL_LOCK_TYPE";

    /**
     * LOCK: a command was cancelled, so prefetching stops and stays locked; UNLOCK: it may run
     * again; CANCEL: the running prefetch stops without locking.
     */
    public enum CancelLockType {
        LOCK, UNLOCK, CANCEL
    }

    public CancelPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    public static void putCancelLockType(Bundle extras, CancelLockType type) {
        // Stored by name, since sync extras hold only plain values.
        extras.putString(EXTRA_CANCEL_LOCK_TYPE, type.name());
    }

    @Override
    public void handle() {
        // A missing or unknown type throws rather than doing nothing.
        switch (CancelLockType.valueOf(mExtras.getString(EXTRA_CANCEL_LOCK_TYPE))) {
            case LOCK:
                mPrefetcher.lock();
                break;
            case UNLOCK:
                mPrefetcher.unlock();
                break;
            case CANCEL:
                mPrefetcher.cancel();
                break;
        }
    }
}
