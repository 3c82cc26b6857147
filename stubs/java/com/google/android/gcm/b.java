package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging client's registrar as GcmUtil names it. Registering makes a
 * local id, keeps it, and hands it to the app's GCM receiver; no server is contacted.
 */
public final class b {
    private b() {
    }

    /** Device check: any device will do for this stand-in. */
    public static void a(Context context) {
    }

    /** Manifest check: nothing to check for this stand-in. */
    public static void b(Context context) {
    }

    public static void a(Context context, String... senderIds) {
        String id = UUID.randomUUID().toString();
        GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.REGISTRATION_ID, id).apply();
        send(context, new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra(GCMRegistrar.REGISTRATION_ID, id));
    }

    public static void c(Context context) {
        String id = g(context);
        GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.REGISTRATION_ID).apply();
        send(context, new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("unregistered", id));
    }

    public static String g(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    public static boolean h(Context context) {
        return g(context).length() > 0;
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
