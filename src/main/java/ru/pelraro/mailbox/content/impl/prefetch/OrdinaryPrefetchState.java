/*
 * Shared base for folder-wide prefetch states that reacts to context, network and battery changes.
 * changeState builds a new state when the profile changes or a folder refresh is requested.
 * Otherwise it only points the running command at the new folder.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.prefetch.FolderCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;

public abstract class OrdinaryPrefetchState extends PrefetcherState {

	public OrdinaryPrefetchState(Prefetcher prefetcher, MailboxContext context) {
		super(prefetcher, context);
	}

	@Override
	public void changeState(MailboxContext context, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, boolean isRefreshFolder) {
		// On a profile switch, getState builds a fresh state of the same type for the new context.
		// setPrefetchCmd here rebuilds this old state's command from its own context.
		if(!context.getProfile().equals(getMailboxContext().getProfile())) {
			OrdinaryPrefetchState state = getState(context);
			setPrefetchCmd();
			mPrefetcher.setState(state);
		} else if(isRefreshFolder) {
			setPrefetchCmd();
			mPrefetcher.setState(getState(context));
		} else {
			getPrefetchCmd().setFolderId(context.getFolderId());
		}
	}

	@Override
	public void onStateChanged(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState) {
		// Runs only on Wi-Fi with an acceptable battery and an unlocked prefetcher. It cancels
		// when the network is gone or the battery check fails. Any other mix, such as a non-Wi-Fi
		// network on a good battery, leaves the current work as it is.
		if(isWiFi(networkState) && isBatteryOk(batteryState)) {
			if(!mPrefetcher.isLock()) {
				execute();
			}
		} else if (isNetMissing(networkState) || !isBatteryOk(batteryState)){
			cancel();
		}
	}

	/**
	 * Narrowed to FolderCommand so that changeState can call setFolderId on it.
	 */
	@Override
	protected abstract FolderCommand getPrefetchCmd();

	protected abstract OrdinaryPrefetchState getState(MailboxContext context);



}
