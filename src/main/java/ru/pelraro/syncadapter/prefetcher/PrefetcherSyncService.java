/*
 * Hosts the sync adapter that carries prefetcher events. One static Adapter is shared by every
 * instance of the service and returned as its binder. Each sync reads an event type from the
 * extras, gets a handler for it and runs it against a single Prefetcher that the adapter builds on
 * first use and keeps afterwards. onPerformSync is synchronized, so events are handled one at a
 * time and the prefetcher is built only once.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;

/**
 * Runs the prefetcher events that PrefetcherStateListener and the push service send as syncs on
 * authority com.my.mailbox.content.
 */
public class PrefetcherSyncService extends Service {

    /**
     * Created once in onCreate and kept across service instances, so the prefetcher it holds
     * survives service restarts within the process.
     */
    private static Adapter sAdapter;

    @Override
    public void onCreate() {
        // The class lock keeps two service creations from each making an adapter.
        synchronized (PrefetcherSyncService.class) {
            if (sAdapter == null) {
                sAdapter = new Adapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }

    public static class Adapter extends AbstractThreadedSyncAdapter {

        private Prefetcher mPrefetcher;
        private BatteryStateReceiver.BatteryState mBatteryState;
        private NetworkStateReceiver.NetworkState mNetworkState;

        public Adapter(Context context) {
            // With autoInitialize set to true, the framework's initialize requests are handled by
            // the base class.
            super(context, true);
        }

        /**
         * synchronized serializes syncs, so the lazy build in getPrefetcher and each handler's
         * call into the prefetcher never overlap.
         */
        @Override
        public synchronized void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // A missing event type reads as 0 from getInt.
            PrefetcherStateListener.PrefetcherEvent.fromInt(extras.getInt(PrefetcherStateListener.EXTRA_EVENT_TYPE_KEY))
                    .getEventHandler(getPrefetcher(), account, extras).handle();
        }

        /**
         * Built on first use from the app's data manager, starting from the battery and network
         * state the system reports now.
         */
        private Prefetcher getPrefetcher() {
            if (mPrefetcher == null) {
                Context context = getContext();
                // Registering with a null receiver only returns the current sticky battery intent,
                // or null if there is none.
                Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // The anonymous receiver is used only to turn the intent into a BatteryState
                // through its callback, which stores the result in mBatteryState.
                new BatteryStateReceiver() {
                    @Override
                    protected void onBatteryStateChanged(BatteryState batteryState) {
                        mBatteryState = batteryState;
                    }
                }.onReceive(context, battery != null ? battery : new Intent(Intent.ACTION_BATTERY_CHANGED));
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                new NetworkStateReceiver() {
                    @Override
                    protected void onNetworkStateChanged(NetworkState networkState) {
                        mNetworkState = networkState;
                    }
                }.onReceive(context, new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
                // Uses whatever the two callbacks stored; a state a callback did not set is passed
                // as null.
                mPrefetcher = new Prefetcher(((MailApplication) context.getApplicationContext()).getDataManager(), mBatteryState, mNetworkState);
            }
            return mPrefetcher;
        }
    }
}
