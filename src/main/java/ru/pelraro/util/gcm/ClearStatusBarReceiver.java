/*
 * On any broadcast it receives, this receiver resets the total message count kept by
 * `ShowNotificationTask`; the intent's contents are ignored.
 */
package ru.pelraro.util.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.Log;

@Log.LogConfig(tag = "ClearStatusBarReceiver", level = Log.Level.D)
public class ClearStatusBarReceiver extends BroadcastReceiver {
    private final static Log log = Log.forClass(ClearStatusBarReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        ShowNotificationTask.resetTotalMessages(context);
    }
}
