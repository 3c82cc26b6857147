/*
 * Posts status notifications for sending settings and for a rejected cookie. All of them use one
 * shared id, so each new one replaces the last. The constructor caches the system
 * NotificationManager. Each show method builds a NotificationCompat notification with the same two
 * icons and then posts it. The three settings methods pass their builder through
 * applyLegacyContentIntent, while the cookie method attaches the caller's PendingIntent instead.
 */
package ru.pelraro.util.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

class NotificationHelper {
    /**
     * Every notification here uses this id, so posting or cancelling with it affects whichever of
     * them is currently shown.
     */
    private static final int NOTIFICATION_ID = 12445;

    Context context;
    /**
     * Looked up once in the constructor and reused by every show method.
     */
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        super();
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings({"deprecation"})
    public void showSendSettingsNotification() {
        // No auto-cancel is set, so this notification stays until a later call from this helper
        // replaces it or cancels the shared id, as the success and failure methods do.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_new_message_multiple))
                .setSmallIcon(R.drawable.ic_stat_example2)
                .setContentTitle(context.getString(R.string.cookie_domain))
                .setContentText(context.getResources().getString(R.string.send_settings_text))
                .setTicker(context.getResources().getString(R.string.send_settings_text));
        applyLegacyContentIntent(builder);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @SuppressWarnings({"deprecation"})
    public void showSettingsSuccess() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_new_message_multiple))
                .setSmallIcon(R.drawable.ic_stat_example2)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.operation_send_settings_success))
                .setAutoCancel(true)
                .setTicker(context.getResources().getString(R.string.operation_send_settings_success));
        applyLegacyContentIntent(builder);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Cancelling right after posting removes this notification again. It also removes anything
        // else shown under the shared id, such as the send-settings notification.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressWarnings({"deprecation"})
    public void showSettingsFailure() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_new_message_multiple))
                .setSmallIcon(R.drawable.ic_stat_example2)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.operation_send_settings_unsuccess))
                .setAutoCancel(true)
                .setTicker(context.getResources().getString(R.string.operation_send_settings_unsuccess));
        applyLegacyContentIntent(builder);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Same post-then-cancel sequence as the success case.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressWarnings({"deprecation"})
    public void showBadCookieNotification(PendingIntent intent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_new_message_multiple))
                .setSmallIcon(R.drawable.ic_stat_example2)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.message_bad_cookie))
                .setAutoCancel(true)
                .setTicker(context.getResources().getString(R.string.message_bad_cookie));
        // The caller's intent takes the place of the legacy step used by the settings methods, so
        // this notification gets a content intent on every API level.
        builder.setContentIntent(intent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // Before API 11 the notification gets an empty content intent.
    @SuppressWarnings({"deprecation"})
    private void applyLegacyContentIntent(NotificationCompat.Builder builder) {
        // From API 11 on the builder is left untouched, so the settings notifications carry no
        // content intent there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, null, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);
        }
    }
}
