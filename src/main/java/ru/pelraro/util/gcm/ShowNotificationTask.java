/*
 * Shows the single new-mail notification for a push delivered as a NewMailPush extra. As an
 * IntentService it handles intents one at a time on a worker thread, so the blocking queries and
 * syncs below run off the main thread. For each push it looks up the account by login. If the
 * lookup succeeded but found nothing, it unregisters that login. Otherwise, when settings and the
 * time window allow, it bumps a persisted total and posts or replaces the notification. The total
 * chooses between a single-message view and a summary view, and a static flag lets at most one
 * notification sound within five seconds.
 */
package ru.pelraro.util.gcm;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;
import ru.pelraro.util.bitmapfun.upgrade.AccountInfo;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;

@Log.LogConfig(level = Log.Level.V, tag = "ShowNotificationTask")
public class ShowNotificationTask extends IntentService {

	/**
	 * Because the id is fixed, each post replaces the previous new-mail notification.
	 */
	public static final int NOTIFICATION_ID = 4;
	public static final String EXTRA_PUSH_MESSAGE = "pushMessage";
	public static final String EXTRA_MSG_ID = "msgId";
	public static final String EXTRA_PUSH_COUNT = "pushCount";
	public static final String EXTRA_PUSH_FOLDER_ID = "extraPushFolderId";

	/**
	 * This preference key holds the count of pushes notified since the last resetTotalMessages.
	 */
	private static final String TOTAL_MESSAGES_KEY = "totalMessages";

	private static final Log LOG = Log.forClass(ShowNotificationTask.class);

	/**
	 * The flag is shared by all instances. When true, the next notification may sound and vibrate;
	 * it is cleared for five seconds after one does.
	 */
	private static final AtomicBoolean lightsAllowed = new AtomicBoolean(true);
	private static final Timer resetTimer = new Timer();

	private AsyncDbHandler dbHandler;
	private Dao<MailboxProfile, String> accountDao;
	private Dao<MailBoxFolder, Integer> folderDao;
	/**
	 * findProfile sets this flag so onHandleIntent can tell a failed query from an account that
	 * does not exist.
	 */
	private boolean profileLookupFailed;

	public ShowNotificationTask() {
		super("ShowNotificationTask");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The DAOs are fetched once per service instance and reused by the find methods.
		dbHandler = new AsyncDbHandler();
		accountDao = MailContentProvider.getAccountDao(this);
		folderDao = MailContentProvider.getFoldersDao(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	void handleNewMail(NewMailPush push, MailboxProfile profile) {
		// The total is incremented before posting so that buildNotification already counts this
		// push; the first push gives 1.
		incrementTotalMessages(this);
		postNotification(push);
	}

	public static boolean isTimeInRange(long fromTime, long toTime, long time) {
		Calendar fromCalendar = new GregorianCalendar();
		fromCalendar.setTimeInMillis(fromTime);

		Calendar toCalendar = new GregorianCalendar();
		toCalendar.setTimeInMillis(toTime);

		Calendar timeCalendar = new GregorianCalendar();
		timeCalendar.setTimeInMillis(time);

		// Only the time of day of fromTime and toTime is kept, because their date is replaced by
		// the date of time.
		fromCalendar.set(timeCalendar.get(Calendar.YEAR), timeCalendar.get(Calendar.MONTH), timeCalendar.get(Calendar.DAY_OF_MONTH));
		toCalendar.set(timeCalendar.get(Calendar.YEAR), timeCalendar.get(Calendar.MONTH), timeCalendar.get(Calendar.DAY_OF_MONTH));

		// When to falls before from, the window spans midnight, and both ends count as inside. For
		// example, with from 22:00 and to 07:00, 23:00 is in range and 12:00 is not.
		if(toCalendar.before(fromCalendar)) {
			return !(timeCalendar.after(toCalendar) && timeCalendar.before(fromCalendar));
		} else {
			// Otherwise both ends are exclusive: a window from 09:00 to 18:00 accepts 12:00 but
			// not exactly 09:00.
			return timeCalendar.after(fromCalendar) && timeCalendar.before(toCalendar);
		}
	}

	private boolean shouldNotify(MailboxProfile profile) {
		return BaseSettingsActivity.isNotifyAllDay(this) || isTimeInRange(BaseSettingsActivity.getNotifyFromTime(this), BaseSettingsActivity.getNotifyToTime(this), System.currentTimeMillis());
	}

	@SuppressWarnings("ConstantConditions")
	boolean isSettingsFailed() {
		// When this flag is true, onHandleIntent resends the account settings.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("send_push_settings_fail", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		NewMailPush push = (NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
		if (push == null) {
			return;
		}
		MailboxProfile profile = findProfile(push.login);
		if (profile == null) {
			// The login is unregistered only when the query ran and returned no row; after a
			// database error the account may still exist.
			if (!profileLookupFailed) {
				clearAccountNotifications(push.login);
			}
		} else {
			if (shouldNotify(profile) && !profile.isEmptyPassword() && BaseSettingsActivity.isPushEnabled(this)) {
				handleNewMail(push, profile);
			}
			// This runs whether or not a notification was shown. Settings for all accounts are
			// resent after an earlier failure or whenever push is off.
			if (isSettingsFailed() || !BaseSettingsActivity.isPushEnabled(this)) {
				SendSettingsIntents.sendAllAccountsSettings(this, BaseSettingsActivity.isPushEnabled(this), null);
			}
		}
	}

	private void clearAccountNotifications(String pushLogin) {
		MailboxProfile profile = new MailboxProfile(pushLogin, "");
		SendSettingsIntents.unregisterAccount(getApplicationContext(), profile);
	}

	private MailboxProfile findProfile(String id) {
		// The flag stays true unless queryBlocking returns, so every caught exception leaves it
		// set.
		profileLookupFailed = true;
		try {
			QueryBuilder<MailboxProfile, String> accountQb = accountDao.queryBuilder();
			accountQb.where().eq("_id", id);
			List<MailboxProfile> profiles = dbHandler.queryBlocking(accountDao, accountQb);
			profileLookupFailed = false;
			if (profiles.size() > 0)
				return profiles.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the id of the account's first folder with access_type 0, or 0 when none is found or
	 * the query fails.
	 */
	private long findInboxId(String accountId) {
		long id = 0;
		try {
			QueryBuilder<MailBoxFolder, Integer> folderQb = folderDao.queryBuilder();
			folderQb.where().eq("access_type", 0).and().eq("account", accountId);
			List<MailBoxFolder> folders = dbHandler.queryBlocking(folderDao, folderQb);
			if (folders.size() > 0)
				id = folders.get(0).getId();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return id;
	}

	private MailBoxFolder findFolder(String accountId, long folderId) {
		try {
			QueryBuilder<MailBoxFolder, Integer> folderQb = folderDao.queryBuilder();
			folderQb.where().eq("_id", folderId).and().eq("account", accountId);
			List<MailBoxFolder> folders = dbHandler.queryBlocking(folderDao, folderQb);
			if (folders.size() > 0)
				return folders.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void postNotification(NewMailPush push) {

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String msgTitle = null;
		String msgText = null;

		// check folder access
		MailBoxFolder folder = findFolder(push.login, push.folderId);
		// A folder not stored locally is synced from the server and looked up again, and it may
		// still be null.
		if (folder == null)
			folder = loadFolderFromServer(push);
		// For a folder with a non-zero access type, the push's sender and text are not shown; the
		// lockf strings naming the folder are used instead.
		if (folder != null && folder.getAccessType() != 0) {
			msgTitle = getString(R.string.push_lockf_title);
			msgText = getString(R.string.push_lockf_mess, folder.getName(this));
		}

		if (msgTitle == null && msgText == null) {
			// folder is accessible, show sender and text
			msgTitle = push.sender;
			msgText = push.text;

			if (BaseSettingsActivity.isSenderHidden(this)) {
				msgTitle = getString(R.string.push_private_sender);
			}
			else if (push.sender.trim().length() == 0) {
				msgTitle = getString(R.string.from_is_empty);
			}

			if (BaseSettingsActivity.isTextHidden(this)) {
				msgText = getString(R.string.push_private_text);
			}
		}

		Notification notification = buildNotification(msgTitle, msgText, push);
		mNM.notify(NOTIFICATION_ID, notification);
	}

	private MailBoxFolder loadFolderFromServer(NewMailPush push) {

		MailApplication application = (MailApplication) getApplicationContext();
		CommonDataManager dataManager = application.getDataManager();

		// sync the folder of the push
		CheckNewEmailsCommand sync = new CheckNewEmailsCommand(this, dataManager.getMailboxContext(), true, push.folderId, 0, 60);
		sync.execute();

		// The first sync's status decides whether a second sync of the folder from findInboxId is
		// run.
		if (sync.getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
			// get inbox id
			long inboxId = findInboxId(push.login);
			// sync inbox folder
			sync = new CheckNewEmailsCommand(this, dataManager.getMailboxContext(), true, inboxId, 0, 0);
			sync.execute();
		}

		// The folder is re-read locally either way and is null if no sync stored it.
		return findFolder(push.login, push.folderId);
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	public static synchronized int getTotalMessages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(TOTAL_MESSAGES_KEY, 0);
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	public static synchronized void incrementTotalMessages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int currentValue = prefs.getInt(TOTAL_MESSAGES_KEY, 0);
		prefs.edit().putInt(TOTAL_MESSAGES_KEY, currentValue + 1).commit();
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	public static synchronized void resetTotalMessages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(TOTAL_MESSAGES_KEY, 0).commit();
	}

	private Notification buildNotification(String title, String message, NewMailPush push) {

		int totalMessages = getTotalMessages(this);

		// With a total of 1 the single-message action is used; any larger total uses the in-folder
		// action.
		Intent intent = new Intent(totalMessages == 1
				? getString(R.string.action_show_push_message)
				: getString(R.string.action_show_push_message_in_folder));

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_PUSH_COUNT, totalMessages);
		intent.putExtra("extra_mail_header_info", new MailViewFragment.PushMessageHeaderInfo(push));

		// Both pending intents use request code 0 with FLAG_CANCEL_CURRENT, so each post replaces
		// the earlier intents and their extras.
		NotificationCompat.Builder bld = new NotificationCompat.Builder(this);

		// Above one push the summary form is used: the multiple-message icon, a plural title such
		// as one counting 3, and the login as text. With one push, the avatar, title and message
		// of this push are used.
		bld.setNumber(push.counter)
				.setLargeIcon(totalMessages > 1
						? BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_new_message_multiple)
						: loadAvatar(push))
				.setSmallIcon(R.drawable.ic_stat_example2)
				.setAutoCancel(true)
				.setContentTitle(totalMessages > 1 ? getResources().getQuantityString(R.plurals.stat_messages_title, totalMessages, totalMessages) : title)
				.setContentText(totalMessages > 1 ? push.login : message)
				.setWhen(push.timestamp)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
				.setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent(getString(R.string.action_clear_notification)), PendingIntent.FLAG_CANCEL_CURRENT));

		// Lights are off by default. Only a notification that passes the gate below gets default
		// lights, sound and vibration.
		bld.setLights(0x000000, 0, 0);
		// The first notification takes the gate and schedules its reopening 5000 ms later;
		// notifications within that time stay silent.
		if (lightsAllowed.get()) {
			lightsAllowed.compareAndSet(true, false);
			resetTimer.schedule(new ResetLightsTask(), 5000);
			applySoundAndVibration(bld);
		}

		return bld.build();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Bitmap loadAvatar(NewMailPush push) {
		Bitmap avatar;
		int dimensionHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int dimensionWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		// The avatar is made square at the smaller side, then padded to the full size if the icon
		// area is not square.
		int dimension = Math.min(dimensionHeight, dimensionWidth);

		// Every path that cannot produce a fetched avatar falls back to the avatar drawable.
		boolean canUseAvatars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !BaseSettingsActivity.isSenderHidden(getApplicationContext());
		if (!canUseAvatars) {
			avatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
		} else {
			MailAddress[] addrs = AddressParser.parse(push.sender);
			if (addrs != null && addrs.length > 0) {
				ImageWorker avatarLoader = ((MailApplication) getApplication()).getImageLoader();
				String avatarUrl = AvatarUrlCreator.createAvatarUrl(this, addrs[0].getEmail(), addrs[0].getName(), dimension);
				if (TextUtils.isEmpty(avatarUrl)) {
					avatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
				}
				else {
					AccountInfo accountInfo = new AccountInfo(avatarUrl);
					avatar = avatarLoader.decodeBitmap(accountInfo, dimension, dimension, getApplicationContext());
					if (avatar == null) {
						avatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
					}
				}
			} else {
				avatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
			}
		}

		avatar = Bitmap.createScaledBitmap(avatar, dimension, dimension, true);

		// For example, an area 64 wide and 48 high gives a 48 by 48 image padded to 64 wide.
		if (dimensionHeight != dimension || dimensionWidth != dimension)
			avatar = padBitmap(avatar, dimensionHeight, dimensionWidth);

		return avatar;
	}

	private Bitmap padBitmap(Bitmap orig, int newHeight, int newWidth) {

		Bitmap toReturn = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(toReturn);
		// The integer division happens before the float conversion, so an odd pixel is dropped:
		// both 64 minus 48 and 65 minus 48 give an offset of 8.
		float dx = (newWidth - orig.getWidth()) / 2;
		float dy = (newHeight - orig.getHeight()) / 2;
		canvas.drawBitmap(orig, dx, dy, null);
		return toReturn;
	}

	private void applySoundAndVibration(NotificationCompat.Builder builder) {
		// DEFAULT_LIGHTS overrides the zero lights set earlier. The sound is the raw resource
		// named in settings, built as an android.resource URI in this package.
		builder.setDefaults(Notification.DEFAULT_LIGHTS)
				.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + BaseSettingsActivity.getNotificationSoundName(this)));

		if ((BaseSettingsActivity.isVibrationEnabled(this))) {
			// The pattern starts at once, vibrates 200 ms, pauses 50 ms, then vibrates 500 ms; the
			// empty array gives no vibration.
			builder.setVibrate(new long[] {0, 200, 50, 500});
		} else {
			builder.setVibrate(new long[] {});
		}

	}

	public static void cancelNotification(Context context) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NOTIFICATION_ID);
		// Resetting the total makes the next push show as a single message again.
		resetTotalMessages(context);
	}

	private static class ResetLightsTask extends TimerTask {
		@Override
		public void run() {
			// This runs on the Timer thread five seconds after a notification that sounded, and
			// reopens the gate.
			lightsAllowed.compareAndSet(false, true);
		}
	}
}
