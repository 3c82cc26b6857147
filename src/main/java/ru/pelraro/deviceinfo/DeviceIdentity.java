/*
 * Pairs an id from DeviceIdGenerator with DeviceInfo's JSON. create generates the id twice,
 * because toJson also embeds a fresh id under "id".
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

public class DeviceIdentity {
	private final String deviceId;
	private final String deviceInfo;

	public DeviceIdentity(String deviceId, String deviceInfo) {
		super();
		this.deviceId = deviceId;
		this.deviceInfo = deviceInfo;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public static DeviceIdentity create(Context context) {
		return new DeviceIdentity(new DeviceIdGenerator().generateId(context), new DeviceInfo(context).toJson());
	}
}
