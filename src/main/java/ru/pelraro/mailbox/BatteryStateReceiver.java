/*
 * Turns battery broadcasts into a two-value state for a subclass to handle. The low and okay
 * actions map straight to LOW and HIGH, while a level change is classed by its charge fraction.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "BatteryStateReceiver")
public abstract class BatteryStateReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.forClass(BatteryStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BATTERY_LOW")) {
            onBatteryStateChanged(BatteryState.LOW);
        } else if (intent.getAction().equals("android.intent.action.BATTERY_OKAY")) {
            onBatteryStateChanged(BatteryState.HIGH);
        } else if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Both operands are floats, so this is a real fraction and not integer division. For
            // example, level 15 of scale 100 gives 0.15, which is LOW, while level 20 gives
            // exactly 0.2, which is not below the cutoff and so is HIGH.
            float batteryPct = level / scale;
            if (batteryPct < 0.2f) {
                onBatteryStateChanged(BatteryState.LOW);
            } else {
                onBatteryStateChanged(BatteryState.HIGH);
            }
        }
    }

    protected abstract void onBatteryStateChanged(BatteryState batteryState);

    public static enum BatteryState {
        LOW, HIGH
    }
}
