/*
 * Carries a battery state change to the prefetcher: putBatteryState writes the enum constant's
 * name into the sync extras, and handle reads it back and passes the constant to
 * onBatteryStateChanged.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class BatteryStatePrefetcherEventHandler extends PrefetcherEventHandler {
    private static final String EXTRA_BATTERY_STATE = "EXTRA_BATTERY_STATE";

    public BatteryStatePrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    public static void putBatteryState(Bundle extras, BatteryState batteryState) {
        extras.putString(EXTRA_BATTERY_STATE, batteryState.name());
    }

    @Override
    public void handle() {
        // valueOf throws if the extra is missing or names no constant, so the extras must come
        // from putBatteryState.
        mPrefetcher.onBatteryStateChanged(BatteryState.valueOf(mExtras.getString(EXTRA_BATTERY_STATE)));
    }
}
