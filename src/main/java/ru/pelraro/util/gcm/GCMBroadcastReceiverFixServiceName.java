/*
 * A GCM broadcast receiver that names `ru.pelraro.util.gcm.GCMIntentService` outright as the
 * intent service to start, instead of the library default built from the app package.
 */
package ru.pelraro.util.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMBroadcastReceiverFixServiceName extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "ru.pelraro.util.gcm.GCMIntentService";
    }
}
