package com.google.android.gcm;

import android.content.Context;

/** Stand-in for the Google Cloud Messaging client's push token checker: there is no push server to check against here. */
public final class GCMTokenChecker {
    private GCMTokenChecker() {
    }

    public static void a(Context context) {
    }
}
