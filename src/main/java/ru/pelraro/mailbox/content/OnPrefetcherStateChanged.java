/*
 * A listener for network and battery state changes, with overloads that narrow the scope from all
 * accounts to one login or one account.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.gcm.NewMailPush;

public interface OnPrefetcherStateChanged {

    void onStateChanged(final NetworkStateReceiver.NetworkState networkState, final BatteryStateReceiver.BatteryState batteryState);

    void onStateChanged(final NetworkStateReceiver.NetworkState networkState, final BatteryStateReceiver.BatteryState batteryState, final String login);

    /**
     * This form is for one account, with a flag telling whether an upload is involved; the last
     * overload carries a new-mail push instead.
     */
    void onStateChanged(final MailboxContext account, final NetworkStateReceiver.NetworkState networkState, final BatteryStateReceiver.BatteryState batteryState, final boolean isUpload);

    void onStateChanged(final MailboxContext selectedAccount, final NetworkStateReceiver.NetworkState networkState, final BatteryStateReceiver.BatteryState batteryState, final NewMailPush push);
}
