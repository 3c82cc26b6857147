package ru.pelraro.ctrl;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the unread count that the home-screen widget shows and asks the app's widgets to redraw.
 */
public class AppWidgetHelper {

	public static final String PREF_UNREAD_COUNT = "widget_unread_count";

	public static void setUnreadCount(Context context, int count) {
		// commit, not apply, so the count is stored before the broadcast below makes widgets read
		// it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_UNREAD_COUNT, count).commit();
		// setPackage limits the update broadcast to this app's receivers.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
	}

	public static void hideUnreadCount(Context context) {
		setUnreadCount(context, 0);
	}
}
