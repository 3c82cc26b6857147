/*
 * Responds to a time-zone change broadcast by calling both of DateFormatHelper's reset methods, so
 * that its cached date-format state is dropped.
 */
package ru.pelraro.timezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.Log;
import ru.pelraro.util.DateFormatHelper;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.forClass(TimeZoneChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so any broadcast routed to this receiver triggers both resets.
        DateFormatHelper.reset();
        DateFormatHelper.resetFormats();
    }
}
