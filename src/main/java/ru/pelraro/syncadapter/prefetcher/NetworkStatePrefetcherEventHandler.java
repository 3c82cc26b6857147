/*
 * Carries a network state change to the prefetcher: putNetworkState writes the enum constant's
 * name into the sync extras, and handle reads it back and passes the constant to
 * onNetworkStateChanged.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class NetworkStatePrefetcherEventHandler extends PrefetcherEventHandler {
    private static final String EXTRA_NETWORK_STATE = "EXTRA_NETWORK_STATE";

    public NetworkStatePrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    public static void putNetworkState(Bundle extras, NetworkState networkState) {
        extras.putString(EXTRA_NETWORK_STATE, networkState.name());
    }

    @Override
    public void handle() {
        // valueOf throws if the extra is missing or names no constant, so the extras must come
        // from putNetworkState.
        mPrefetcher.onNetworkStateChanged(NetworkState.valueOf(mExtras.getString(EXTRA_NETWORK_STATE)));
    }
}
