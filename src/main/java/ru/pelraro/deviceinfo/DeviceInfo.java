/*
 * Captures platform and locale details once, in the constructor, into final fields, and toJson
 * serialises them with a freshly generated device id. The static helpers buildTimezone,
 * buildDeviceName and localeOf work without an instance, and the constructor uses the first two.
 * The getters expose the captured values, which DeviceInfoJson reuses for its own JSON layout.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.my.mail.R;

public class DeviceInfo {
    private final Context context;
    private final String osName;
    private final String osVersion;
    private final String vendor;
    private final String appVersion;
    private final String model;
    private final String deviceType;
    private final String locale;
    private final String country;
    private final String timezone;
    private final String deviceName;

    public DeviceInfo(Context context) {
        this.context = context;
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        vendor = Build.MANUFACTURER;
        // The package name is followed directly by a resource suffix, with no separator added.
        appVersion = context.getPackageName() + context.getResources().getString(R.string.app_version_suffix);
        model = Build.MODEL;
        deviceType = "Smartphone";
        Locale deviceLocale = context.getResources().getConfiguration().locale;
        // Example: language en and country US give en_US; a locale with no country gives en_ with
        // a trailing underscore. localeOf builds the same form.
        locale = deviceLocale.getLanguage() + "_" + deviceLocale.getCountry();
        country = deviceLocale.getCountry();
        timezone = buildTimezone();
        deviceName = buildDeviceName();
    }

    public static String buildTimezone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        // A Date is an instant, so the calendar's GMT zone has no effect. The formatter uses the
        // default time zone, so the result is the device's current offset in the four-Z pattern.
        DateFormat date = new SimpleDateFormat("ZZZZ");
        String localTime = date.format(currentLocalTime);
        return localTime;
    }

    public static final String localeOf(Context context) {
        Locale deviceLocale = context.getResources().getConfiguration().locale;
        String deviceLocaleStr = deviceLocale.getLanguage() + "_" + deviceLocale.getCountry();
        return deviceLocaleStr;
    }

    public static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer ABC with model One gives ABC One, and model ABC One stays ABC One.
        // The prefix test is case-sensitive.
        if (!model.startsWith(manufacturer))
            return manufacturer + " " + model;
        return model;
    }

    String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", osName);
            json.put("os_version", osVersion);
            json.put("version", appVersion);
            json.put("vendor", vendor);
            json.put("model", model);
            json.put("type", deviceType);
            json.put("country", country);
            json.put("language", locale);
            json.put("timezone", timezone);
            json.put("device_name", deviceName);
            // The id is generated when toJson runs, not when the object is built, so the device is
            // read again on each call.
            json.put("id", new DeviceIdGenerator().generateId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getCountry() {
        return country;
    }

    public String getVendor() {
        return vendor;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
