/*
 * Gives the same device details a second JSON form. toJson is overridden as public with five
 * capitalised keys and no device id, and it reads the values through the parent getters.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoJson extends DeviceInfo {
	public DeviceInfoJson(Context context) {
		super(context);
	}

	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("OS", getOsName());
			json.put("AppVersion", getAppVersion());
			json.put("Device", getModel());
			json.put("Timezone", getTimezone());
			json.put("DeviceName", getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
