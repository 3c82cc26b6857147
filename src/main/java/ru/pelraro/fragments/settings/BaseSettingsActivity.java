/*
 * Static getters read each setting from the default SharedPreferences with its own default, and
 * the migrate methods move values from old keys to new ones. The push switch's listener checks
 * network and push availability, records which preference changed, and sends the settings with a
 * shared static receiver. That receiver is bound to a screen only between onResume and onPause,
 * and its answers pass through deliverState to handleStateAction. A restore flag found in
 * preferences is replayed by initPreferences as state 133 and cleared in deliverState.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.gcm.SendSettingsIntents;

/**
 * Base of the settings screen and the one reader of the app's settings. Push settings are sent to
 * the push server; while a send runs the push switches are locked, and the service's answer
 * (111 started, 122 done, 133 failed: roll the last change back) reaches handleStateAction.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

	/**
	 * Stored preference keys shared by the getters and the screen; renaming one orphans values
	 * saved under the old name, which is what the migrate methods handle for earlier renames.
	 */
	private static final String KEY_PUSH = "push";
	private static final String KEY_LAST_MODIFIED = "push_settings_last_modified_screen";
	private static final String KEY_STATE_NEED_RESTORED = "state_need_restored";
	private static final String KEY_SOUND = "push_sound";
	private static final String KEY_ALL_DAY = "push_border_all_time";
	private static final String KEY_FROM = "push_border_from";
	private static final String KEY_TO = "push_border_to";
	private static final String KEY_ROTATION = "prefs_key_appearance_rotation";
	private static final String KEY_SUBSCRIPT = "subscript";

	/**
	 * Stored by name and read back with valueOf, which throws on a name that is no longer a
	 * constant.
	 */
	public enum PrefetchAttach {
		ALWAYS, WIFI, NEVER
	}

	/** Carries the settings service's answers to the settings screen in front, if any. */
	private static final DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));

	protected Preference.OnPreferenceChangeListener lastChangeListener;
	/**
	 * Kept so reloadPreferences can inflate the same XML again after clearing the screen.
	 */
	private int preferencesResId;

	/**
	 * Routes the receiver's answers through deliverState, which clears the restore flag on 133
	 * before the subclass sees it.
	 */
	private final DetachableResultReceiver.ResultCallback stateCallback = new DetachableResultReceiver.ResultCallback() {
		@Override
		public void deliverResult(int resultCode, Bundle resultData) {
			deliverState(resultCode, resultData);
		}
	};

	private final Preference.OnPreferenceChangeListener pushChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final Context context = preference.getContext();
			// Returning false rejects the change, so the switch keeps its old value and nothing is
			// sent.
			if (!MiscUtils.isNetworkAvailable(context)) {
				notifyNoNetwork(context);
				return false;
			}
			if (!com.google.android.gcm.b.h(context)) {
				notifyPushUnavailable(context);
				return false;
			}
			// Written with commit before the send starts, so the key is already stored for whoever
			// handles a failed answer.
			getDefaultSharedPreferences().edit().putString(KEY_LAST_MODIFIED, preference.getKey()).commit();
			// Every account's settings go out with the new push value; true is returned so the
			// switch takes it.
			sendPushSettings(context, (Boolean) newValue);
			return true;
		}
	};

	/**
	 * Subclass reaction to a settings-send state; saved is null when the state is replayed from
	 * initPreferences.
	 */
	public abstract void handleStateAction(int state, Bundle saved);

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		// Remembered before inflating; a later call replaces the stored id, so only the last
		// resource is reloaded.
		this.preferencesResId = preferencesResId;
		super.addPreferencesFromResource(preferencesResId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the resumed screen's callback is bound to the shared static receiver; onPause
		// clears it again.
		receiver.setCallback(stateCallback);
	}

	@Override
	protected void onPause() {
		receiver.clearCallback();
		super.onPause();
	}

	/**
	 * Binds the listeners and applies a failed send that was reported while no screen was open.
	 */
	protected void initPreferences() {
		bindPreferenceListeners();
		// deliverState clears the flag before handleStateAction runs, so each stored flag is
		// replayed once.
		if (getDefaultSharedPreferences().getBoolean(KEY_STATE_NEED_RESTORED, false)) {
			deliverState(133, null);
		}
	}

	private void deliverState(int state, Bundle data) {
		// Only the failure state clears the flag; 111 and 122 leave it as it is.
		if (state == 133) {
			getDefaultSharedPreferences().edit().putBoolean(KEY_STATE_NEED_RESTORED, false).commit();
		}
		handleStateAction(state, data);
	}

	protected void bindPreferenceListeners() {
		// Expects the loaded XML to hold a "push" preference; findPreference returns null
		// otherwise.
		findPreference(KEY_PUSH).setOnPreferenceChangeListener(pushChangeListener);
	}

	/** Rebuilds the screen from the stored values. */
	protected void reloadPreferences() {
		// Old preference objects are removed first so inflating the same resource again does not
		// double them; the call goes through the override above and keeps the id.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(preferencesResId);
	}

	protected boolean isPushSettingsLocked() {
		// Reads the send-in-progress flag, false when never written.
		return getDefaultSharedPreferences().getBoolean("send_settings_inprogress", false);
	}

	protected void lockPreference(Preference preference) {
		preference.setEnabled(false);
	}

	protected void unlockPreference(Preference preference) {
		preference.setEnabled(true);
	}

	protected SharedPreferences getDefaultSharedPreferences() {
		return prefs(this);
	}

	private static SharedPreferences prefs(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getStateSummary(boolean enabled, Context context) {
		return context.getString(enabled ? R.string.yes : R.string.no);
	}

	/** The notification hours, or "no" when notifications come at any time. */
	public static String getBorderSummary(SharedPreferences preferences, Context context) {
		// All-day is the default, so with nothing stored the summary reads "no" and no hours are
		// shown.
		if (preferences.getBoolean(KEY_ALL_DAY, true)) {
			return getStateSummary(false, context);
		}
		// Example: with all-day switched off and no hours stored, the range reads 08:00 – 22:00
		// from the defaults.
		return formatTime(preferences.getLong(KEY_FROM, defaultFrom())) + " – " + formatTime(preferences.getLong(KEY_TO, defaultTo()));
	}

	private static String formatTime(long packed) {
		// Locale.US keeps ASCII digits whatever the device locale; %02d pads, so 8 h 5 min gives
		// 08:05.
		return String.format(Locale.US, "%02d:%02d", TimePreference.unpackHour(packed), TimePreference.unpackMinute(packed));
	}

	private static long defaultFrom() {
		// Times are stored packed into one long by TimePreference; 8:00 and 22:00 are used when
		// none is stored.
		return TimePreference.packTime(8, 0);
	}

	private static long defaultTo() {
		return TimePreference.packTime(22, 0);
	}

	public static void sendPushSettings(Context context, boolean pushEnabled) {
		// Sends for every account, not just the active one, and points the answers at the shared
		// receiver.
		SendSettingsIntents.sendAllAccountsSettings(context, pushEnabled, receiver);
	}

	public static void notifyNoNetwork(Context context) {
		Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
	}

	public static void notifyPushUnavailable(Context context) {
		Toast.makeText(context, R.string.operation_send_settings_unsuccess, Toast.LENGTH_SHORT).show();
	}

	public static MailboxProfile getActiveProfile(Context context) {
		return ((MailApplication) context.getApplicationContext()).getDataManager().getMailboxContext().getProfile();
	}

	public static boolean isPushEnabled(Context context) {
		return prefs(context).getBoolean(KEY_PUSH, true);
	}

	public static boolean isNotificationsEnabled(Context context) {
		// Notifications follow the push switch; there is no separate setting.
		return isPushEnabled(context);
	}

	public static boolean isVibrationEnabled(Context context) {
		return prefs(context).getBoolean("push_vibration", true);
	}

	/** Name of the raw resource the notification plays. */
	public static String getNotificationSoundName(Context context) {
		return prefs(context).getString(KEY_SOUND, "notification");
	}

	public static boolean isSenderHidden(Context context) {
		return prefs(context).getBoolean("push_privacy_sender", false);
	}

	public static boolean isTextHidden(Context context) {
		return prefs(context).getBoolean("push_privacy_subject", false);
	}

	public static boolean isNotifyAllDay(Context context) {
		return prefs(context).getBoolean(KEY_ALL_DAY, true);
	}

	public static long getNotifyFromTime(Context context) {
		// The stored hour and minute placed on today's date, in the device time zone.
		return todayAt(prefs(context).getLong(KEY_FROM, defaultFrom()));
	}

	public static long getNotifyToTime(Context context) {
		return todayAt(prefs(context).getLong(KEY_TO, defaultTo()));
	}

	private static long todayAt(long packed) {
		// Starts from now so the date is today; seconds and milliseconds are zeroed so 22:00 means
		// exactly 22:00:00.000.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, TimePreference.unpackHour(packed));
		calendar.set(Calendar.MINUTE, TimePreference.unpackMinute(packed));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** "HH:mm-HH:mm", empty when notifications come at any time. */
	public static String getPushDeliveryTimeRange(Context context) {
		if (isNotifyAllDay(context)) {
			return "";
		}
		// Example: defaults give "08:00-22:00"; unlike getBorderSummary the separator is a plain
		// hyphen with no spaces.
		return formatTime(prefs(context).getLong(KEY_FROM, defaultFrom())) + "-" + formatTime(prefs(context).getLong(KEY_TO, defaultTo()));
	}

	public static boolean isRemoteFolderFilterEnabled(Context context) {
		return prefs(context).getBoolean("push_filtration_folder_screen", false);
	}

	public static boolean isRemoteSocialNetworkEnabled(Context context) {
		return prefs(context).getBoolean("push_filtration_social_screen", false);
	}

	public static boolean isRemoteSocialServiceEnabled(Context context) {
		return prefs(context).getBoolean("push_filtration_coupon_screen", false);
	}

	public static Set<Integer> getSubscribedSocialNetworks(Context context) {
		// These sets come from the HoloEverywhere preferences, whose getIntSet the platform
		// SharedPreferences lacks; empty when nothing is stored.
		return org.holoeverywhere.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.getIntSet("push_filtration_social_ids", Collections.<Integer>emptySet());
	}

	public static Set<Integer> getSubscribedSocialServices(Context context) {
		return org.holoeverywhere.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.getIntSet("push_filtration_coupon_ids", Collections.<Integer>emptySet());
	}

	public static boolean isMergeLocalContactsEnabled(Context context) {
		// The default comes from a boolean resource, so it can differ by configuration.
		return prefs(context).getBoolean("addressbook_sync", context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
	}

	public static boolean isAvatarsEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_appearance_avatar", true);
	}

	public static boolean isSnippetsEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_appearance_snippets", true);
	}

	public static boolean isRotationEnabled(Context context) {
		return prefs(context).getBoolean(KEY_ROTATION, true);
	}

	/** The "ask again" flags of the confirmation dialogs (BaseSwitchableDialog's prefKey). */
	public static boolean isMoveToBinConfirmationEnabled(Context context) {
		return prefs(context).getBoolean("dialog_move_to_bin", true);
	}

	public static boolean isMarkSpamConfirmationEnabled(Context context) {
		return prefs(context).getBoolean("dialog_mark_spam", true);
	}

	public static boolean isCopyToSelfEnabled(Context context) {
		return prefs(context).getBoolean("prefs_key_copy_to_self", false);
	}

	public static PrefetchAttach getPrefetchAttach(Context context) {
		// Defaults to WIFI when nothing is stored.
		return PrefetchAttach.valueOf(prefs(context).getString("prefs_key_prefetch_attach", PrefetchAttach.WIFI.name()));
	}

	public static String getAttachOpenSetting(Context context) {
		return prefs(context).getString("prefs_key_attach_open", "external");
	}

	public static float getDefaultImageScale(Context context) {
		return prefs(context).getFloat("prefs_key_image_scale", 1f);
	}

	public static void saveSnippetLimit(Context context, int limit) {
		prefs(context).edit().putInt("prefs_key_snippet_limit", limit).commit();
	}

	public static int getSnippetLimit(Context context) {
		// 0 when no limit was saved.
		return prefs(context).getInt("prefs_key_snippet_limit", 0);
	}

	/** Delay after an update before the rate prompt may show again, in ms; three days unless set. */
	public static long x(Context context) {
		// Kept as a string and parsed with Long.valueOf, which throws NumberFormatException on a
		// non-numeric value; the default 259200000 is 3 × 86400000 ms.
		return Long.valueOf(prefs(context).getString("ru.pelraro.preference_rate_app_show_timeout", String.valueOf(259200000L)));
	}

	/**
	 * The signature of the account, or the common one when login is null.
	 */
	public static String getSignature(Context context, String login) {
		if (login == null) {
			// The common signature falls back to the default_subscript string resource.
			return prefs(context).getString(KEY_SUBSCRIPT, context.getString(R.string.default_subscript));
		}
		// Each account has its own key built from the login; its default comes from
		// AccountSubscriptPreference.
		return prefs(context).getString(AccountSubscriptPreference.prefixedKey(login),
				AccountSubscriptPreference.getDefaultSubscript(context, login));
	}

	public static void removeAccountSettings(Context context, String login) {
		// Removes only the keys tied to this login: its signature and the two folder-filter
		// entries.
		prefs(context).edit()
				.remove(AccountSubscriptPreference.prefixedKey(login))
				.remove("push_filtration_folder_set_" + login)
				.remove("push_filtration_folder_set_" + login + "_reserved")
				.commit();
	}

	/** The rotation switch moved from "screen_rotation". */
	public static void migrateGeneralSettings(Context context) {
		// Does nothing once the old key is gone, so repeated calls change nothing.
		moveBoolean(prefs(context), "screen_rotation", KEY_ROTATION);
	}

	/** The social filter became a switch screen. */
	public static void migrateNotificationSettings(Context context) {
		moveBoolean(prefs(context), "push_filtration_social", "push_filtration_social_screen");
	}

	/** The common signature becomes each account's own, where the account has none yet. */
	public static void migrateAccountSettings(Context context) {
		final SharedPreferences preferences = prefs(context);
		// Null default: with no common signature stored, or an empty one, there is nothing to
		// copy.
		final String signature = preferences.getString(KEY_SUBSCRIPT, null);
		if (TextUtils.isEmpty(signature)) {
			return;
		}
		final SharedPreferences.Editor editor = preferences.edit();
		for (Account account : AccountManager.get(context).getAccountsByType("com.my.mail")) {
			final String key = AccountSubscriptPreference.prefixedKey(account.name);
			// Accounts that already have their own signature keep it.
			if (!preferences.contains(key)) {
				editor.putString(key, signature);
			}
		}
		// One commit for all accounts; the common key stays in place.
		editor.commit();
	}

	private static void moveBoolean(SharedPreferences preferences, String oldKey, String newKey) {
		if (preferences.contains(oldKey)) {
			// The old value is copied under the new key and the old key removed in one commit; the
			// fallback true is never taken, since contains was checked.
			preferences.edit().putBoolean(newKey, preferences.getBoolean(oldKey, true)).remove(oldKey).commit();
		}
	}
}
