/*
 * Test double for Prefetcher that starts in high-battery, Wi-Fi conditions. Tests can overwrite
 * the inherited network and battery fields directly, and the state, restart and state-change calls
 * are re-exposed as public methods that only delegate to the superclass.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;

public class MockPrefetcher extends Prefetcher {
	public MockPrefetcher(CommonDataManager dataMgr) {
		super(dataMgr, BatteryStateReceiver.BatteryState.HIGH, NetworkStateReceiver.NetworkState.WIFI);
	}

	/**
	 * Writes the inherited field directly instead of going through setNetworkState.
	 */
	public void setMockNetworkState(NetworkStateReceiver.NetworkState state) {
		mNetworkState = state;
	}

	public void setMockBatteryState(BatteryStateReceiver.BatteryState state) {
		mBatteryState = state;
	}

	@Override
	public PrefetcherState getState() {
		return super.getState();
	}

	/**
	 * Ignores the command and calls the no-argument superclass handler.
	 */
	public void onCommandCancelled(Object command) {
		super.onCommandCancelled();
	}

	@Override
	public void onReadyRestart() {
		super.onReadyRestart();
	}

	@Override
	public void setBatteryState(BatteryStateReceiver.BatteryState batteryState) {
		super.setBatteryState(batteryState);
	}

	@Override
	public void setNetworkState(NetworkStateReceiver.NetworkState networkState) {
		super.setNetworkState(networkState);
	}
}
