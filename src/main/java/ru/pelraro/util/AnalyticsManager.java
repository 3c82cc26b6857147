/*
 * Starts and ends analytics sessions under the current build's app id, passes crash reporting to
 * b_2.a, and keeps one-time events in a private preferences file. trackOnce records an event name
 * as pending only the first time that name is seen. trackPendingEvents later logs every pending
 * name and marks it sent, so no name is logged twice through these two methods. Both event methods
 * are synchronized on the class, so a record and a flush never interleave in one process.
 */
package ru.pelraro.util;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;

import net.hockeyapp.android.b_2;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;

/**
 * Starts analytics sessions and crash reporting, and sends the one-time events: trackOnce queues
 * an event that was never sent, the next trackPendingEvents sends the queue.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AnalyticsManager")
public final class AnalyticsManager {

    private static final Log LOG = Log.forClass(AnalyticsManager.class);

    /**
     * Preferences file with one boolean entry per event name; trackOnce and trackPendingEvents
     * share its keys.
     */
    private static final String PREFS = "analytics_once";

    public enum Build {
        /**
         * The only build; its app id is the key each new session starts with.
         */
        RELEASE("mail-android");

        public final String APP_ID;

        Build(String appId) {
            APP_ID = appId;
        }
    }

    public static final Build CURRENT_BUILD = Build.RELEASE;

    private AnalyticsManager() {
    }

    /**
     * Only starts a session; crash reporting is set up separately through setupCrashReporting.
     */
    public static void initAnalytics(Context context) {
        startFlurrySession(context);
    }

    public static void startFlurrySession(Context context) {
        FlurryAgent.onStartSession(context, CURRENT_BUILD.APP_ID);
    }

    public static void endFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void setupCrashReporting(Activity activity) {
        // The activity's application context must be a MailApplication, or the cast throws
        // ClassCastException.
        b_2.a(activity, ((MailApplication) activity.getApplicationContext()).getCrashManager());
    }

    /** The stored value of an event is false while it waits to be sent, true once sent. */
    public static synchronized void trackOnce(Context context, String event) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The contains check keeps a repeated call from resetting a sent event (true) back to
        // pending, which would log it again.
        if (!prefs.contains(event)) {
            prefs.edit().putBoolean(event, false).commit();
        }
    }

    public static synchronized void trackPendingEvents(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Boolean.FALSE.equals skips sent entries and any value that is not a boolean; for
            // example {a=false, b=true} logs only a and leaves both entries true.
            if (Boolean.FALSE.equals(entry.getValue())) {
                LOG.debug("tracking " + entry.getKey());
                FlurryAgent.logEvent(entry.getKey());
                editor.putBoolean(entry.getKey(), true);
            }
        }
        // A single commit after the loop writes all the sent flags together.
        editor.commit();
    }
}
