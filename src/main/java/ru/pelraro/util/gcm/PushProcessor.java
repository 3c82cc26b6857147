/*
 * Turns the string extras of a received push Intent into a PushMessage, choosing a parser by the
 * numeric event extra. Unknown events, and pushes a parser rejects, give null. A
 * NumberFormatException not caught inside a parser reaches parsePushMessage, which reports the
 * bundle and returns null. Parsing a counter push also updates the widget unread count and, when
 * the count is zero, cancels the new-mail notification posted by ShowNotificationTask.
 */
package ru.pelraro.util.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.Log;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.V, tag = "PushProcessor")
public class PushProcessor {
	/**
	 * These are the keys of the push extras read by the parsers below. Only the bad-cookie parser
	 * reads TIME_TO_LIVE_KEY and DEVICE_ID_KEY.
	 */
	public static final String ACCOUNT_KEY = "account";
	public static final String EVENT_KEY = "event";
	public static final String SENDER_KEY = "sender";
	public static final String TEXT_KEY = "text";
	public static final String COUNTER_KEY = "counter";
	public static final String ID_KEY = "id";
	public static final String UTS_KEY = "uts";
	public static final String FOLDER_ID_KEY = "folder_id";

	public static final String TIME_TO_LIVE_KEY = "time_to_live";
	public static final String DEVICE_ID_KEY = "device_id";

	public static final int EVENT_TYPE_ZERO = 0;
	public static final int EVENT_TYPE_ONE = 1;
	public static final int EVENT_TYPE_TWO = 2;
	public static final int EVENT_TYPE_THREE = 3;

	/**
	 * parsePushMessage dispatches only EVENT_NEW_MAIL, EVENT_COUNTER and EVENT_BAD_COOKIE. Any
	 * other value, for example 5, gives null.
	 */
	public static final int EVENT_NEW_MAIL = 4;

    public static final int EVENT_COUNTER = 10;
	public static final int EVENT_TYPE_FIVE = 5;
	public static final int EVENT_TYPE_SIX = 6;

	public static final int EVENT_BAD_COOKIE = 20;

	private static final Log LOG = Log.forClass(PushProcessor.class);


	public static PushMessage parsePushMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		PushMessage push = null;
		try {
			// A missing event extra makes parseInt(null) throw NumberFormatException, which is
			// handled below like a non-numeric value.
			int event = Integer.parseInt(extras.getString(EVENT_KEY));
			if (event == EVENT_NEW_MAIL) {
				push = parseNewMailPush(context, extras, event);
			} else if (event == EVENT_COUNTER) {
				push = parseCountPush(context, extras, event);
			} else if (event == EVENT_BAD_COOKIE) {
				push = parseBadCookiePush(extras, event);
			}

		} catch (NumberFormatException exc) {
			Flurry.logParsePushError("Bundle=" + extras + " stackTrace=" + exc.getMessage());
		}
		return push;
	}

	private static PushMessage parseBadCookiePush(Bundle b, int event) {
		PushMessage push = new BadCookiePush();
		// the event extra is a string, so use the already parsed value
		push.eventId = event;

		((BadCookiePush) push).profileId = b.getString(ACCOUNT_KEY);
		// Without an account extra the push is dropped.
		if (((BadCookiePush) push).profileId == null) {
			push = null;
		} else {
			// time_to_live is multiplied by 1000, so "30" becomes 30000. When it is empty, the
			// current time in milliseconds is used instead.
			String timeToLiveString = b.getString(TIME_TO_LIVE_KEY);
			((BadCookiePush) push).timeToLive = TextUtils.isEmpty(timeToLiveString) ?
					System.currentTimeMillis()
					: Long.parseLong(timeToLiveString) * 1000;
			((BadCookiePush) push).deviceId = b.getString(DEVICE_ID_KEY);
		}

		return push;
	}

    private static PushMessage parseCountPush(Context context, Bundle b, int event) {
        // A missing or non-numeric counter throws out to parsePushMessage, so no CountPush is
        // returned and the widget is not updated.
        int counter = Integer.parseInt(b.getString(COUNTER_KEY));
        PushMessage push = new CountPush();
        push.eventId = event;
        ((CountPush)push).setCounter(counter);
        // Only the notification is cancelled here; the total message count stored by
        // ShowNotificationTask is left as it is.
        if (counter == 0) {
            dismissNotification(context);
        }
		AppWidgetHelper.setUnreadCount(context, counter);

        return push;
    }

	private static PushMessage parseNewMailPush(Context context, Bundle b, int event) {
		NewMailPush push = new NewMailPush();
		// The value returned by fillNewMailPush is not used. A push it rejected still has an empty
		// login or subject, so the check below drops it.
		fillNewMailPush(context, b, push);
		if (TextUtils.isEmpty(((NewMailPush) push).login) ||
				TextUtils.isEmpty(((NewMailPush) push).subject)) {
			push = null;
		}
		return push;
	}

	private static void dismissNotification(Context context) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(ShowNotificationTask.NOTIFICATION_ID);
	}

	private static PushMessage fillNewMailPush(Context ctx, Bundle b, PushMessage push) {
		// uts is multiplied by 1000, so "12" becomes 12000. A non-numeric value is not caught here
		// and ends in parsePushMessage.
		String timeStamp = b.getString(UTS_KEY);
		((NewMailPush) push).timestamp = TextUtils.isEmpty(timeStamp) ?
				System.currentTimeMillis()
				: Long.parseLong(timeStamp) * 1000;


		((NewMailPush) push).login = b.getString(ACCOUNT_KEY);
		// Reassigning the local push changes only this method's return value; the caller's object
		// keeps a null login.
		if (((NewMailPush) push).login == null) {
			push = null;
		} else {
			((NewMailPush) push).login = ((NewMailPush) push).login.toLowerCase();
			((NewMailPush) push).sender = b.getString(SENDER_KEY);
			if (((NewMailPush) push).sender == null) {
				((NewMailPush) push).sender = "";
			}
			((NewMailPush) push).text = b.getString(TEXT_KEY);
			if (((NewMailPush) push).text == null) {
				((NewMailPush) push).text = "";
			}

			((NewMailPush) push).counter = 1;
			// counter stays 1 when the extra is missing or unparseable, because any Throwable from
			// parsing is ignored. folderId below falls back to 0 the same way.
			try {
				((NewMailPush) push).counter = Integer.parseInt(b.getString(COUNTER_KEY));
			} catch (Throwable ignored) {
			}

			((NewMailPush) push).subject = b.getString(ID_KEY);

			((NewMailPush) push).folderId = 0;
			try {
				((NewMailPush) push).folderId = Long.parseLong(b.getString(FOLDER_ID_KEY));
			} catch (Throwable ignored) {
			}

			if (TextUtils.isEmpty(((NewMailPush) push).subject)) {
				push = null;
			}
		}
		return push;
	}
}
