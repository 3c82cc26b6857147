/*
 * Turns connectivity broadcasts into one of three states for a subclass. It gives NONE when the
 * broadcast reports no connectivity or carries no network info, WIFI for a Wi-Fi network, and
 * MOBILE for any other network type.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so a broadcast without this extra is treated as connected and classed
        // by its network info.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            onNetworkStateChanged(NetworkState.NONE);
        } else {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                onNetworkStateChanged(NetworkState.NONE);
            } else {
                // Any type other than Wi-Fi, Ethernet included, is reported as MOBILE.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    onNetworkStateChanged(NetworkState.WIFI);
                } else {
                    onNetworkStateChanged(NetworkState.MOBILE);
                }
            }
        }
    }

    protected abstract void onNetworkStateChanged(NetworkState networkState);

    public static enum NetworkState {
        WIFI, MOBILE, NONE
    }
}
