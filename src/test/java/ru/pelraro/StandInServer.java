package ru.pelraro;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.mailapp.BaseAuthActivity;

/** Starts the stand-in server (stubs/mailserver) and points every server setting of the app at it. */
public final class StandInServer {

    /**
     * Every server setting the app reads; each gets a scheme and a host preference.
     */
    static final String[] KEYS = {"mail_api", "new_mail_api", "auth", "attach", "attach_preview", "avatar",
            "push", "registration", "captcha", "adman", "google_api", "google_accounts", "live_api"};

    private StandInServer() {
    }

    public static MailServer start(Context context) throws Exception {
        // Port 0 takes any free port, which host() reports.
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
        // commit writes at once, so the new hosts are in place before any request.
        editor.commit();
    }

    /** After start: signs in as the login form does and caches the mpop/access tokens the app's Authenticator gives. */
    public static Account signIn(Context context, String login, String password) throws Exception {
        BaseAuthActivity form = Robolectric.buildActivity(BaseAuthActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        ((LoginFragment) form.getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT"))
                .login(login, password, Authenticator.getTypeForAccount(login, null));
        await(form::isFinishing);
        return tokens(context, login);
    }

    /** Asks the stand-in to text a sign-in code for the mailbox to the phone; returns the code sent. */
    public static String textCode(MailServer server, String login, String phone) throws Exception {
        HttpURLConnection send = (HttpURLConnection) new URL("http://" + server.host() + "/api/v1/tokens/send").openConnection();
        send.setDoOutput(true);
        send.getOutputStream().write(("email=" + login + "&reg_token={\"address\":\"" + phone + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send.getResponseCode());
        // The code is read back from the server rather than from a text message.
        return server.code(phone);
    }

    /** Signs a seeded my.com mailbox in with a code texted to its phone, as the app's SMS sign-in does. */
    public static Account signInMyCom(Context context, MailServer server, String login) throws Exception {
        // The code sent to phone 5550100 serves as the password.
        return signIn(context, login, textCode(server, login, "5550100"));
    }

    /** Caches the tokens the app's Authenticator gives for the signed-in login: Robolectric's AccountManager never asks it. */
    public static Account tokens(Context context, String login) throws Exception {
        Account account = new Account(login, "com.my.mail");
        // a my.com (SMS) account has no OAuth tokens
        boolean sms = Authenticator.getTypeForAccount(login, null) == Authenticator.Type.SMS;
        // The returned bundles are dropped: only the caching done by the call matters.
        for (String type : sms ? new String[] {"ru.pelraro.mpop.token"} : new String[] {"ru.pelraro.mpop.token", "ru.pelraro.oauth2.access"}) {
            new Authenticator(context).getAuthToken(null, account, type, new Bundle());
        }
        return account;
    }

    /** Runs the main looper until done holds (background tasks post their results to it), at most 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // 400 rounds of 50 ms give 20 s at most; on timeout the loop returns quietly, so the
        // caller's own assert must catch it.
        for (int i = 0; i < 400 && !done.call(); i++) {
            // Sleeping before idling lets background threads post before the looper runs.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
