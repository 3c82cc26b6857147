package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Stand-in for the Play services connection result: a status code and, if any, the intent that resolves it. */
public final class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int status;
    private final PendingIntent resolution;

    public ConnectionResult(int status, PendingIntent resolution) {
        this.status = status;
        this.resolution = resolution;
    }

    /** True when there is nothing to start to resolve it. */
    public boolean b() {
        return resolution == null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // No resolution throws here; the real class just returns.
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{status=" + status + "}";
    }
}
