package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stand-in for the AppsFlyer library: ids are made and kept on this device; nothing is sent. */
public final class AppsFlyerLib {
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private AppsFlyerLib() {
    }

    /** An id for this process. */
    public static String a() {
        return DEVICE_ID;
    }

    /** An id for this install, kept in SharedPreferences. */
    public static String b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
