/*
 * Forwards push registration work to static calls on com.google.android.gcm.b, each given the
 * caller's Context. ensureRegistered calls a, then b, then reads g, and registers the sender id
 * only when g returns an empty string.
 */
package ru.pelraro.util.gcm;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GCMUtil")
public class GcmUtil {

	private static final Log LOG = Log.forClass(GcmUtil.class);

	public static void ensureRegistered(Context context) {
		try {
			com.google.android.gcm.b.a(context);

			com.google.android.gcm.b.b(context);

			final String regId = com.google.android.gcm.b.g(context);
			// If g returns null, equals throws. That exception, like any other from the calls
			// above, is swallowed by the catch below.
			if (regId.equals("")) {
				String senderId = context.getString(R.string.push_sender_id);
				com.google.android.gcm.b.a(context, new String[]{senderId});
			}
		} catch (Exception e) {
			// registration errors are ignored
		}
	}

	public static void unregister(Context context) {
		com.google.android.gcm.b.c(context);
	}

	public static String getRegistrationId(Context context) {
		return com.google.android.gcm.b.g(context);
	}

	public static boolean isRegistered(Context context) {
		return com.google.android.gcm.b.h(context);
	}
}
