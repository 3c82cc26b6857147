package net.hockeyapp.android;

import android.content.Context;

/** Stand-in for the HockeyApp crash-reporting library's crash manager: no crash is sent anywhere. */
public final class b_2 {
    private b_2() {
    }

    public static void a(Context context, c_2 listener) {
    }

    public static void b(Context context, String appId, c_2 listener) {
    }
}
