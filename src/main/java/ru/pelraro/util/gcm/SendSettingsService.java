/*
 * An `IntentService` that sends the device's push settings for mail accounts to the server,
 * choosing its work by intent action. Register sends one profile's settings along with every
 * locally stored account. Unregister unsubscribes the device and updates `PushDataStorage`.
 * Send-all sends settings for all local accounts, reporting progress through `ResultReceiver`
 * codes, notifications and a preference flag. Command `onDone` callbacks write into the shared
 * `lastStatus` field, which each caller reads after `execute` returns.
 */
package ru.pelraro.util.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.RefreshTokenRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.UnsubscribeDeviceCommand;
import ru.pelraro.mailbox.cmd.server.PushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.PushSocialServicesCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

@Log.LogConfig(tag = "SendSettingsService", level = Log.Level.V)
public class SendSettingsService extends IntentService
{
    /**
     * This extra carries the login from `showLoginNotification` to
     * `NotificationServiceSendSettings`.
     */
    public static final String EXTRA_LOGIN = "extra_login";
    
    public static final String ACTION_REGISTER_ACCOUNT = "register_account";
    public static final String ACTION_UNREGISTER_ACCOUNT = "unregister_account";
    public static final String ACTION_SEND_ALL_ACCOUNTS_SETTINGS = "send_all_accounts_settings";
    /**
     * `BadCookiePush.createIntent` sets this action.
     */
    public static final String ACTION_UPDATE_COOKIE_RESEND_SETTINGS = "update_cookie_resend_settings";

    /**
     * `checkBadRequestLimit` uses this preferences file; `KEY_USER_DATA` holds a JSON string built
     * from the two keys below.
     */
    public static final String PREFS_SEND_SETTINGS = "send_settings";

    public static final String KEY_USER_DATA = "user_data";
    public static final String KEY_LAST_TIME_OF_BAD_REQUEST = "last_time_of_bad_request";
    public static final String KEY_NUMBER_OF_BAD_REQUEST = "number_of_bad_request";

    /**
     * The pending intent uses this request code together with `FLAG_UPDATE_CURRENT`, so a later
     * login notification replaces the extras of the earlier pending intent instead of creating a
     * second one.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 101;

    public static final int MSG_SHOW_LOGIN = 100;

    public static final int TIMEOUT_MS = 1000;

    /**
     * A bad request counts toward the limit only when it comes within 50 seconds of the last
     * recorded one.
     */
    public static final long BAD_REQUEST_WINDOW_MS = 50 * 1000;

    public static final long MAX_BAD_REQUEST_COUNT = 3;

    /**
     * Holds the status of the most recent command, written from `onDone` callbacks; it stays null
     * until a command has reported.
     */
    ServerRequest.Status lastStatus;
    private NotificationHelper scheduler;

    public SendSettingsService() {
        super("SendSettingsService");
    }

    private final static Log log = Log.forClass(SendSettingsService.class);
    private AsyncDbHandler dbHandler;
    private Dao<MailboxProfile, String> accountDao;

    /**
     * Created with the service object on the thread that constructs it, so messages posted from
     * the `onHandleIntent` worker thread are handled on that thread's looper.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_LOGIN) {
                String login = msg.obj.toString();
                showLoginNotification(login);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // These need the service context, so they are set in `onCreate`, before any
        // `onHandleIntent` call uses them.
        dbHandler = new AsyncDbHandler();
        accountDao = MailContentProvider.getAccountDao(this);
        scheduler = new NotificationHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions that match none of the three branches are ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_REGISTER_ACCOUNT)) {
            MailboxProfile profile = (MailboxProfile) intent.getSerializableExtra("mailProfile");
            if (profile == null) {
                // When the intent carries no profile, the active profile from settings is used.
                profile = BaseSettingsActivity.getActiveProfile(this);
            }
            registerAccount(profile, false);
        } else if (action.equals(ACTION_UNREGISTER_ACCOUNT)) {
            unregisterAccount((MailboxProfile) intent.getSerializableExtra("mailProfile"));
        } else if (action.equals(ACTION_SEND_ALL_ACCOUNTS_SETTINGS)) {
            // Defaults to true when the extra is missing.
            Boolean pushEnabledInSettings = intent.getBooleanExtra("push_enabled_in_settings", true);
            // May be null, in which case `notifyReceiver` skips every callback.
            ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
            sendAllAccountsSettings(pushEnabledInSettings, resultReceiver);
        }
    }

    /**
     * Refreshes the profile's token and, once that is done, queues a send-all request with push
     * enabled and no receiver. It is static so the nested `NotificationServiceSendSettings` can
     * call it with its own context.
     */
    private static void notifyAccountSettingsSent(final Context context, MailboxProfile profile) {
        new RefreshTokenRequest("ru.pelraro", context, profile) {

            @Override
            protected void onDone() {
                SendSettingsIntents.sendAllAccountsSettings(context, true, null);
            }

        }.execute();
    }

    /**
     * The login is posted to `messageHandler`, so the notification is built on the handler's
     * thread rather than the worker thread.
     */
    private void sendLoginMessage(String login) {
        Message message = new Message();
        message.what = MSG_SHOW_LOGIN;
        message.obj = login;
        messageHandler.sendMessage(message);
    }

    /**
     * When fired, the pending intent starts `NotificationServiceSendSettings` for this login,
     * which refreshes the token and resends settings.
     */
    private void showLoginNotification(String login) {
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationServiceSendSettings.class);
        notificationIntent.putExtra(EXTRA_LOGIN, login);
        PendingIntent sender = PendingIntent.getService(getApplicationContext(), NOTIFICATION_REQUEST_CODE,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        scheduler.showBadCookieNotification(sender);
    }

    /**
     * Counts bad requests that come close together and returns true once the limit is reached.
     * Example: stored time 100000 with count 1 and now 130000 gives a gap of 30000, which is
     * within the window, so count 2 is saved with time 130000. A call at 150000 then reaches count
     * 3 and returns true. A JSON error is caught, nothing is saved, and false is returned.
     */
    private boolean checkBadRequestLimit(String login) {
        boolean stop = false;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                PREFS_SEND_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String data = prefs.getString(KEY_USER_DATA, null);

        // With no stored data the last time is 0, so the first gap equals the time since boot and
        // only counts when the device booted less than 50 seconds ago.
        long lastTimeOfBadRequest = 0;
        int numberOfBadRequests = 0;

        try {
            if (data != null) {
                JSONObject jsonObject = new JSONObject(data);
                lastTimeOfBadRequest = jsonObject.getLong(KEY_LAST_TIME_OF_BAD_REQUEST);
                numberOfBadRequests = jsonObject.getInt(KEY_NUMBER_OF_BAD_REQUEST);
            }
            JSONObject jsonObject = new JSONObject();

            // `elapsedRealtime` restarts at each boot, so a time stored before a reboot can exceed
            // the current one; the gap is then negative and still counts as within the window.
            long currentTime = SystemClock.elapsedRealtime();
            long timeDiff = currentTime - lastTimeOfBadRequest;

            // if time interval between two requests <= 50000 ms,
            // increase the bad requests counter and stop when it reaches 3
            if (timeDiff <= BAD_REQUEST_WINDOW_MS) {
                ++numberOfBadRequests;

                if (numberOfBadRequests >= MAX_BAD_REQUEST_COUNT) {
                    // Returns before the record is saved, so the stored count stays at 2 and every
                    // further call within 50 seconds of the stored time also returns true.
                    return true;
                }
            } else {
                // reset number of requests
                numberOfBadRequests = 0;
            }
            jsonObject.put(KEY_LAST_TIME_OF_BAD_REQUEST, currentTime);
            jsonObject.put(KEY_NUMBER_OF_BAD_REQUEST, numberOfBadRequests);

            editor.putString(KEY_USER_DATA, jsonObject.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stop;
    }

    /**
     * Loads every stored profile with a blocking query and wraps them, the push-enabled setting
     * and the GCM registration id in `PushAccounts`. It then sends them in the given profile's
     * context. `isRequestFailed(null)` is false, so a null `lastStatus` yields true.
     */
    private boolean registerAccount(MailboxProfile profile, final boolean passive) {
        boolean success = false;
        try {
            QueryBuilder<MailboxProfile, String> queryBuilder = accountDao.queryBuilder();
            @SuppressWarnings("unchecked")
            List<MailboxProfile> localAccounts = dbHandler.queryBlocking(accountDao, queryBuilder);

            // make sure information about all accounts is got from DB
            PushAccounts pushAccounts = new PushAccounts(SendSettingsService.this,
                    BaseSettingsActivity.isPushEnabled(SendSettingsService.this),
                    GcmUtil.getRegistrationId(SendSettingsService.this),
                    (List<MailboxProfile>) localAccounts);

            ServerCommand.createRequest(SendSettingsService.this, new BaseMailboxContext(profile),
                    new SendPushSettingsCommand(SendSettingsService.this, profile, pushAccounts) {

                @Override
                protected void onDone() {
                    lastStatus = getStatus();
                    if (lastStatus.equals(ServerRequest.Status.OK)) {
                        // Social-service push settings are sent only after the settings request
                        // returns OK.
                        new PushSocialServicesCommand(this.getContext(), this.getMailboxContext()).execute();
                    }
                }

            }).execute();

            success = !isRequestFailed(lastStatus);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * On failure the login is kept in `PushDataStorage` with a null value and false is returned;
     * on success its entry is removed.
     */
    private boolean unregisterAccount(MailboxProfile profile) {

        boolean success = true;

        new UnsubscribeDeviceCommand(SendSettingsService.this, profile) {

            @Override
            protected void onDone() {
                lastStatus = getStatus();
            }

        }.execute();

        if (isRequestFailed(lastStatus)) {
            String login = profile.getLogin();
            PushDataStorage.putEntry(getApplicationContext(), login, null);
            success = false;
        } else {
            PushDataStorage.removeEntry(getApplicationContext(), profile.getLogin());
        }
        return success;
    }

    /**
     * Only `ERROR` and `ERROR_CONNECTION_TIMEOUT` count as failures; any other status, including
     * null, does not.
     */
    private static boolean isRequestFailed(ServerRequest.Status status) {
        return ((status == ServerRequest.Status.ERROR) || (status == ServerRequest.Status.ERROR_CONNECTION_TIMEOUT));
    }

    /**
     * Reports the start first, then sends settings for all accounts in the context of the first
     * one. With no accounts, `success` stays false. If the query throws, the finally block still
     * runs the false path, without the start callback having run.
     */
    private void sendAllAccountsSettings(boolean pushEnabledInSettings, ResultReceiver resultReceiver) {
        boolean success = false;
        try {
            QueryBuilder<MailboxProfile, String> queryBuilder = accountDao.queryBuilder();
            @SuppressWarnings("unchecked")
            List<MailboxProfile> localAccounts = dbHandler.queryBlocking(accountDao, queryBuilder);
            this.onSendStarted(resultReceiver);
            if (localAccounts.size() > 0) {
                MailboxProfile profile = localAccounts.get(0);
                BaseMailboxContext context = new BaseMailboxContext(profile);
                PushSettingsCommand command = new PushSettingsCommand(getApplicationContext(), context, localAccounts);
                command.execute();
                // The command exposes its own status, which is read after `execute` returns.
                lastStatus = command.getPushSettingsStatus();
                success = !isRequestFailed(lastStatus);
                // The GCM registered-on-server flag is cleared after each send attempt, whatever
                // its status.
                GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // When `success` is true, `onSendFailed` runs, sending code 122 and the success
            // notification; otherwise `onSendFinished` sends code 133 and the failure
            // notification.
            if (success) {
                this.onSendFailed(resultReceiver);
            } else {
                this.onSendFinished(resultReceiver);
            }
        }
    }

    /**
     * Sends code 111, shows the in-progress notification and sets the in-progress flag.
     */
    private void onSendStarted(ResultReceiver resultReceiver) {
        this.notifyReceiver(resultReceiver, 111);
        this.scheduler.showSendSettingsNotification();
        this.setSendInProgress(true);
    }

    private void onSendFinished(ResultReceiver resultReceiver) {
        // Also sets `state_need_restored` in the default preferences; only the false path sets it.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("state_need_restored", true)
                .commit();
        this.notifyReceiver(resultReceiver, 133);
        this.scheduler.showSettingsFailure();
        this.setSendInProgress(false);
    }

    private void onSendFailed(ResultReceiver resultReceiver) {
        this.notifyReceiver(resultReceiver, 122);
        this.scheduler.showSettingsSuccess();
        this.setSendInProgress(false);
    }

    /**
     * Results are sent with a null bundle, so receivers get only the code.
     */
    private void notifyReceiver(ResultReceiver resultReceiver, int messageType) {
        if(resultReceiver != null){
            resultReceiver.send(messageType, null);
        }
    }

    /**
     * `commit` writes synchronously, so the flag is stored before the method returns.
     */
    private void setSendInProgress(boolean inProgress) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("send_settings_inprogress", inProgress);
        editor.commit();
    }

    /**
     * Started by the pending intent from `showLoginNotification`. It looks the login up in the
     * data manager and, when found, refreshes the token and resends all settings; an unknown login
     * does nothing.
     */
    public static class NotificationServiceSendSettings extends IntentService {

        public NotificationServiceSendSettings() {
            super("NotificationServiceSendSettings");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String login = intent.getStringExtra(EXTRA_LOGIN);
            MailboxProfile profile = ((MailApplication) getApplicationContext()).getDataManager().getAccount(login);
            if (profile != null) {
                notifyAccountSettingsSent(this, profile);
            }
        }

    }

}
