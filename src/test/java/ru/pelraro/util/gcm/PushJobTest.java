/*
 * Tests push handling with StandInServer. setUp signs in as alice, which queues a registration
 * service. Robolectric only records started services, so runStartedServices() runs those of this
 * package in turn through IntentService.onHandleIntent. push() broadcasts a GCM receive intent and
 * runs whatever it starts. The tests cover registration, sending settings, unsubscribing on a push
 * for a removed account, the notification's title, tap and dismiss intents, the message total, the
 * folder tap action, the widget's unread count, and quiet hours.
 */
package ru.pelraro.util.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mailserver.MailServer;
import ru.pelraro.StandInServer;
import ru.pelraro.StandInTest;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.settings.TimePreference;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.ui.ReadActivity;

/** Job 20: push registration and settings, a new-mail push shown as a notification, quiet hours. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.signIn(app, "alice@pelraro.ru", "alice-pass");
    }

    @Test
    public void signingInRegistersForPushAndTheSettingsReachTheServer() throws Exception {
        // Running the service queued by signing in performs the push registration.
        runStartedServices();
        assertTrue(GcmUtil.isRegistered(app));
        assertEquals("{\"token_exists\":1}", tokenExists());

        List<Integer> codes = new ArrayList<>();
        // A ResultReceiver with no handler calls onReceiveResult on the sending thread, so each
        // code is added as soon as it is sent.
        SendSettingsIntents.sendAllAccountsSettings(app, true, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                codes.add(code);
            }
        });
        runStartedServices();
        // Expects exactly two results, in this order.
        assertEquals(List.of(111, 122), codes);
    }

    /** A push for an account no longer on the phone (as after logging out) takes the phone off the account's pushes. */
    @Test
    public void aPushForARemovedAccountUnsubscribesTheDevice() throws Exception {
        runStartedServices();
        assertEquals("{\"token_exists\":1}", tokenExists());
        // Removes the account only from the local database; the server still holds the
        // registration.
        MailContentProvider.getAccountDao(app).deleteById("alice@pelraro.ru");
        // A push for the removed account must show nothing and take the device's token off the
        // server.
        push("4", "5");
        assertNull(notification());
        assertEquals("{\"token_exists\":0}", tokenExists());
    }

    /** The stand-in's answer to whether it keeps a registration with the phone's push token. */
    private String tokenExists() throws Exception {
        // Spaces are stripped from the reply so the comparison does not depend on JSON spacing.
        return new String(new java.net.URL("http://" + server.host() + "/ss/check_push_token?token="
                + GcmUtil.getRegistrationId(app)).openStream().readAllBytes(), "UTF-8").replace(" ", "");
    }

    @Test
    public void aNewMailPushShowsANotificationThatOpensTheMessage() throws Exception {
        runStartedServices();
        push("4", "5");
        Notification n = notification();
        assertEquals("Bob <bob@pelraro.ru>", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent returns the intent wrapped by the PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.action_show_push_message), tap.getAction());
        assertEquals(ReadActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        assertEquals(1, ShowNotificationTask.getTotalMessages(app));
        // Broadcasting the dismiss intent must reset the message total; idling lets the receiver
        // run.
        app.sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShowNotificationTask.getTotalMessages(app));

        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, tap).setup().get();
        // Opening the message must remove its notification.
        assertNull(notification());
        TextView subject = read.findViewById(R.id.mailbox_mailmessage_content_theme);
        StandInServer.await(() -> subject.getText().toString().equals("Lunch on Friday"));
        assertEquals("Lunch on Friday", subject.getText().toString());

        // After a second push with the same values, tapping the notification opens the folder
        // instead of one message.
        push("4", "2");
        push("4", "2");
        assertEquals(app.getString(R.string.action_show_push_message_in_folder),
                shadowOf(notification().contentIntent).getSavedIntent().getAction());

        push("10", "7");
        // Expects the push's counter value, 7, stored as the widget's unread count.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt(AppWidgetHelper.PREF_UNREAD_COUNT, -1));
    }

    @Test
    public void noNotificationOutsideTheNotificationHours() throws Exception {
        // Sets a one-hour window starting two hours from now, so the current hour is outside it;
        // at 23:00, for instance, from is 1 and to is 2.
        int hour = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 2) % 24;
        // With push_border_all_time false, the from and to limits apply.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_border_all_time", false)
                .putLong("push_border_from", TimePreference.packTime(hour, 0))
                .putLong("push_border_to", TimePreference.packTime((hour + 1) % 24, 0)).commit();
        runStartedServices();
        push("4", "1");
        assertNull(notification());
    }

    private Notification notification() {
        // Returns the notification posted under NOTIFICATION_ID, or null if none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(ShowNotificationTask.NOTIFICATION_ID);
    }

    /** Hands the app's GCM receiver a push for message 1001 (the first seeded one) as the GCM client would, then runs the services it starts. */
    private void push(String event, String counter) throws Exception {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("event", event).putExtra("account", "alice@pelraro.ru").putExtra("counter", counter)
                .putExtra("sender", "Bob <bob@pelraro.ru>").putExtra("text", "Hello").putExtra("id", "1001"));
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    /** Runs each push service started (in turn, as the system would), including those they start. */
    private void runStartedServices() throws Exception {
        // onHandleIntent is protected, so reflection with setAccessible is used to call it
        // directly.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Drains the started-service queue; services started while one is being handled join the
        // queue and are run by the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Skips intents without a component and those whose class name does not begin with
            // this test's package name.
            if (i.getComponent() == null || !i.getComponent().getClassName().startsWith(getClass().getPackage().getName())) {
                continue;
            }
            Class<?> type = Class.forName(i.getComponent().getClassName());
            // Creates the service, then handles the intent synchronously on the test thread.
            handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), i).create().get(), i);
            ShadowLooper.idleMainLooper();
        }
    }
}
