/*
 * Static helper that checks whether the device currently has a network that is connected or
 * connecting.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.net.ConnectivityManager;

public class Util {

    // Проверка наличия соединения с интернетом
    public static final boolean hasInternetConnection(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service or the active network is missing.
        boolean hasInternetConnection = (conn != null) ? (conn
                .getActiveNetworkInfo() != null)
                && (conn.getActiveNetworkInfo().isConnectedOrConnecting())
                : false;
        return hasInternetConnection;
    }

}
