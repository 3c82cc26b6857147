package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mailserver.MailServer;

/** Starts the stand-in server (stubs/mailserver) and points every server setting of the app at it. */
public final class StandInServer {

    static final String[] KEYS = {"mail_api", "new_mail_api", "auth", "attach", "attach_preview", "avatar",
            "push", "registration", "captcha", "adman"};

    private StandInServer() {
    }

    public static MailServer start(Context context) throws Exception {
        MailServer server = new MailServer().seedFile("stubs/mailserver/seed.txt").start(0);
        pointAt(context, "http", server.host());
        return server;
    }

    public static void pointAt(Context context, String scheme, String host) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : KEYS) {
            editor.putString(PreferenceUriBuilder.SCHEME_PREF_PREFIX + key, scheme);
            editor.putString(PreferenceUriBuilder.HOST_PREF_PREFIX + key, host);
        }
        editor.commit();
    }
}
