/*
 * Static helpers that ask SendSettingsService to register an account, unregister it, or send
 * settings for all accounts. Each builds an explicit intent for that service and tags it with an
 * action name and extras under the shared keys below. It then hands the intent to startService and
 * returns without waiting for the work.
 */
package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.V, tag = "SettingsUtil")
public class SendSettingsIntents {
    private static final Log LOG = Log.forClass(SendSettingsIntents.class);

    /**
     * Extra keys and action names are package-visible, so other code in this package can read the
     * same values these helpers write.
     */
    static final String EXTRA_MAILBOX_PROFILE = "mailProfile";
    static final String EXTRA_PUSH_ENABLED = "push_enabled_in_settings";
    static final String EXTRA_RECEIVER = "result_receiver";

    static final String ACTION_PUSH_CHANGED = "settings_push_changed";
    static final String ACTION_SOCIAL_FILTER_CHANGED = "settings_social_filter_changed";

    public static void registerAccount(Context context, MailboxProfile profile) {
        final Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction("register_account");
        intent.putExtra(EXTRA_MAILBOX_PROFILE, profile);
        context.startService(intent);
    }

    public static void unregisterAccount(Context context, MailboxProfile profile) {
        final Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction("unregister_account");
        intent.putExtra(EXTRA_MAILBOX_PROFILE, profile);
        context.startService(intent);
    }

    public static void sendAllAccountsSettings(Context context, boolean pushStatus, ResultReceiver receiver) {
        final Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction("send_all_accounts_settings");
        intent.putExtra(EXTRA_PUSH_ENABLED, pushStatus);
        // The receiver travels inside the intent, so the service can use it to report back to the
        // caller.
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }
}
