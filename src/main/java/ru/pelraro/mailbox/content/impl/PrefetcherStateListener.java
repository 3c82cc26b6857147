/*
 * Turns connectivity and battery broadcasts, and app events such as context changes, loaded
 * bodies, check-new, and command cancel or restart, into sync requests for the matching mail
 * account. Each request carries an integer event code and event-specific extras in its bundle. On
 * the sync side, PrefetcherEvent.fromInt and getEventHandler map that code back to a handler that
 * drives a Prefetcher. The constructor registers both receivers, and release must be called to
 * unregister them from the application context.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import ru.pelraro.Log;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.syncadapter.prefetcher.BatteryStatePrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.CancelPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.CheckNewPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.ContextChangedPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.EmailBodyLoadedPushPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.NetworkStatePrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.NewMailPushPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.PrefetcherEventHandler;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherStateListener")
public class PrefetcherStateListener implements RequestArbitor.ArbitorListener, DataManager.ContextChangedListener {
    private static final Log LOG = Log.forClass(PrefetcherStateListener.class);
    protected NetworkState mNetworkState;
    /**
     * Bundle key under which setEventType stores the event's integer code.
     */
    public static final String EXTRA_EVENT_TYPE_KEY = "EXTRA_EVENT_TYPE_KEY";
    private final CommonDataManager mDataManager;
    private final Context mContext;
    private final ChangeableNetworkState mNetworkStateReceiver;
    private final ChangeableBatteryState mBatteryStateReceiver;

    /**
     * Event kinds sent through the sync bundle. Each carries a fixed code from 100 to 106, and
     * fromInt is the exact inverse of getValue.
     */
    public enum PrefetcherEvent {
        PUSH(100),
        СHECK_NEW(101),
        BATTERY_STATUS_CHANGED(102),
        NETWORK_STATUS_CHANGED(103),
        MAIL_CONTEXT_CHANGED(104),
        MAIL_BODY_LOADED(105),
        CANCEL(106);

        final int mValue;

        private PrefetcherEvent(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * A code outside 100–106, such as one from an unrelated sync request, throws rather than
         * returning null.
         */
        public static PrefetcherEvent fromInt(int value) {
            PrefetcherEvent prefetcherEvent;
            switch (value) {
                case 100:
                    prefetcherEvent = PUSH;
                    break;
                case 101:
                    prefetcherEvent = СHECK_NEW;
                    break;
                case 102:
                    prefetcherEvent = BATTERY_STATUS_CHANGED;
                    break;
                case 103:
                    prefetcherEvent = NETWORK_STATUS_CHANGED;
                    break;
                case 104:
                    prefetcherEvent = MAIL_CONTEXT_CHANGED;
                    break;
                case 105:
                    prefetcherEvent = MAIL_BODY_LOADED;
                    break;
                case 106:
                    prefetcherEvent = CANCEL;
                    break;
                default:
                    throw new IllegalArgumentException("error value =" + String.valueOf(value));
            }

            return prefetcherEvent;
        }

        /**
         * Creates a new handler for each event, passing on the account and the bundle so the
         * handler can read its event-specific extras.
         */
        public PrefetcherEventHandler getEventHandler(Prefetcher prefetcher, Account account, Bundle extras) {
            PrefetcherEventHandler prefetcherEventHandler = null;
            switch (this) {
                case PUSH:
                    prefetcherEventHandler = new NewMailPushPrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case СHECK_NEW:
                    prefetcherEventHandler = new CheckNewPrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case NETWORK_STATUS_CHANGED:
                    prefetcherEventHandler = new NetworkStatePrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case BATTERY_STATUS_CHANGED:
                    prefetcherEventHandler = new BatteryStatePrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case MAIL_BODY_LOADED:
                    prefetcherEventHandler = new EmailBodyLoadedPushPrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case MAIL_CONTEXT_CHANGED:
                    prefetcherEventHandler = new ContextChangedPrefetcherEventHandler(account, prefetcher, extras);
                    break;
                case CANCEL:
                    prefetcherEventHandler = new CancelPrefetcherEventHandler(account, prefetcher, extras);
                    break;
                default:
                    throw new IllegalArgumentException("unknow event type");
            }
            return prefetcherEventHandler;
        }
    }

    public PrefetcherStateListener(CommonDataManager dataManager) {
        mDataManager = dataManager;
        mContext = mDataManager.getApplicationContext();
        mNetworkStateReceiver = new ChangeableNetworkState();
        mBatteryStateReceiver = new ChangeableBatteryState();
        registerReceivers();
    }

    private void registerReceivers() {
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // One filter covers the low, okay and changed battery broadcasts. ChangeableBatteryState
        // then drops reports whose level category has not changed.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatteryStateReceiver, intentFilter);
    }

    /**
     * Receivers stay registered with the application context until this is called.
     */
    public void release() {
        mContext.unregisterReceiver(mNetworkStateReceiver);
        mContext.unregisterReceiver(mBatteryStateReceiver);
    }

    private class ChangeableBatteryState extends BatteryStateReceiver {

        /**
         * Last reported state. It starts as null, so the first broadcast is always forwarded.
         */
        private BatteryState currentState;

        @Override
        protected void onBatteryStateChanged(BatteryState batteryState) {
            // Only real transitions produce a sync request. Repeated broadcasts with the same
            // state are ignored.
            if (currentState != batteryState) {
                currentState = batteryState;
                Bundle extras = new Bundle();
                BatteryStatePrefetcherEventHandler.putBatteryState(extras, currentState);
                requestSync(PrefetcherEvent.BATTERY_STATUS_CHANGED, getCurrentLogin(), extras);
            }

        }
    }

    private class ChangeableNetworkState extends NetworkStateReceiver {
        @Override
        protected void onNetworkStateChanged(NetworkState networkState) {
            // Every connectivity broadcast is forwarded, with no deduplication here.
            Bundle extras = new Bundle();
            NetworkStatePrefetcherEventHandler.putNetworkState(extras, networkState);
            requestSync(PrefetcherEvent.NETWORK_STATUS_CHANGED, getCurrentLogin(), extras);

        }
    }

    /**
     * Returns null when no mailbox context or profile is set. requestSync then sends nothing.
     */
    String getCurrentLogin() {
        String login = null;
        MailboxContext mailboxContext = mDataManager.getMailboxContext();
        if (mailboxContext != null) {
            MailboxProfile mailboxProfile = mailboxContext.getProfile();
            if (mailboxProfile != null) {
                login = mailboxProfile.getLogin();
            }
        }
        return login;
    }

    @Override
    public void onContextChanged(MailboxContext newContext) {
        Bundle extras = new Bundle();
        PrefetcherEventHandler.putFolderId(extras, newContext.getFolderId());
        requestSync(PrefetcherEvent.MAIL_CONTEXT_CHANGED, newContext.getProfile().getLogin(), extras);
    }

    public void onEmailBodyLoaded(MailMessageContent messageContent) {
        if (messageContent != null) {
            Bundle extras = new Bundle();
            EmailBodyLoadedPushPrefetcherEventHandler.putMailId(extras, messageContent.getId());
            requestSync(PrefetcherEvent.MAIL_BODY_LOADED, getCurrentLogin(), extras);
        }
    }

    public void onCheckNew(MailboxContext mailboxContext, long folderId) {
        Bundle extras = new Bundle();
        CheckNewPrefetcherEventHandler.putId(extras, folderId);
        requestSync(PrefetcherEvent.СHECK_NEW, mailboxContext.getProfile().getLogin(), extras);
    }

    @Override
    public void onCommandCancelled(Command command) {
        Bundle extras = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(extras, CancelPrefetcherEventHandler.CancelLockType.LOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), extras);
    }

    @Override
    public void onReadyRestart() {
        Bundle extras = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(extras, CancelPrefetcherEventHandler.CancelLockType.UNLOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), extras);
    }

    public void cancel() {
        Bundle extras = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(extras, CancelPrefetcherEventHandler.CancelLockType.CANCEL);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), extras);
    }

    /**
     * A null bundle throws. A null login, or a login with no registered account of this type,
     * silently drops the event. Otherwise the event code is written into the same bundle before
     * the sync is requested.
     */
    private void requestSync(PrefetcherEvent prefetcherEvent, String accountName, Bundle extras) {
        if (extras == null) {
            throw new IllegalArgumentException("bundle == null");
        }
        if (accountName != null) {
            if (isAccountExistInAccountManager(mContext, accountName)) {
                Account account = new Account(accountName, "com.my.mail");
                setEventType(prefetcherEvent, extras);
                ContentResolver.requestSync(account, "com.my.mailbox.content", extras);
            }
        }
    }

    public static void setEventType(PrefetcherEvent event, Bundle dest) {
        dest.putInt(EXTRA_EVENT_TYPE_KEY, event.getValue());
    }

    /**
     * Scans all accounts of the type for an exact, case-sensitive name match. It returns false
     * when there are no such accounts.
     */
    public static boolean isAccountExistInAccountManager(Context context, String login) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] myMailAccounts = accountManager.getAccountsByType("com.my.mail");
        for (Account myMailAccount : myMailAccounts) {
            if (myMailAccount.name.equals(login)) {
                return true;
            }
        }
        return false;
    }

}
