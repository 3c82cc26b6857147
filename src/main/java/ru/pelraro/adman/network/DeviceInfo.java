/*
 * Takes a snapshot of device, app, locale, telephony, screen and time-zone values in its
 * constructor and keeps them in package-private fields that QueryBuilder2 reads directly. The
 * static helpers fall back to fixed values when a lookup fails: an empty string for a missing
 * account or IMEI or an unknown package, and "INVALID_DEVICE_ID" when hashing is unavailable.
 * computeDeviceId concatenates the Android ID, IMEI, serial and first account name and hashes the
 * result with Md5Digest.md5Hex, and the constructor stores that digest in accountId. Each new
 * object reads the values again, so they reflect the state at construction time.
 */
package ru.pelraro.adman.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.adman.digest.Md5Digest;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    String device = "";
    String deviceId = "";
    String androidId = "";
    String accountId = "";
    String osVersion = "";
    String appPackage = "";
    String appVersion = "";
    String manufacturer = "";
    String model = "";
    String language = "";
    String appLanguage = "";
    String simCountry = "";
    int screenWidth = 0;
    int screenHeight = 0;
    int dpi = 0;
    float density = 0f;
    String operatorId = "";
    String operatorName = "";
    String simOperatorId = "";
    String timeZone = "";

    public DeviceInfo(Context context) {
        device = Build.DEVICE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        appPackage = context.getPackageName();
        appVersion = getAppVersion(context);
        language = Locale.getDefault().getLanguage();
        deviceId = getImei(context);
        androidId = getAndroidId(context);
        // accountId holds the hash from computeDeviceId, not the raw account name that
        // getAccountId returns.
        accountId = computeDeviceId(context);
        appLanguage = context.getResources().getConfiguration().locale.getLanguage();

        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simCountry = mTelephonyMgr.getSimCountryIso();
        operatorId = mTelephonyMgr.getNetworkOperator();
        operatorName = mTelephonyMgr.getNetworkOperatorName();
        // The SIM operator is read only when the SIM reports READY; in any other state
        // simOperatorId keeps its empty default.
        if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simOperatorId = mTelephonyMgr.getSimOperator();
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        dpi = metrics.densityDpi;
        density = metrics.density;

        TimeZone timeZone1 = TimeZone.getDefault();
        // Joins the short standard-time name with the zone ID; for the zone "Europe/Berlin" this
        // gives "CET Europe/Berlin".
        timeZone = timeZone1.getDisplayName(false, TimeZone.SHORT) + " " + timeZone1.getID();
    }

    private static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /* flags */).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can not find appName = " + context.getPackageName(), e);
        }
        return appVersion;
    }

    /**
     * Any null component becomes the text "null" in the concatenation; if the digest algorithm is
     * unavailable, the fixed "INVALID_DEVICE_ID" is returned instead.
     */
    public static String computeDeviceId(Context context) {
        String deviceId = "INVALID_DEVICE_ID";
        try {
            String androidId = getAndroidId(context);
            String imei = getImei(context);
            String serial = getSerial();
            String accountId = getAccountId(context);

            String summary = androidId + imei + serial + accountId;
            deviceId = Md5Digest.md5Hex(summary);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSerial() {
        // Below API level 9 the literal marker string is returned in place of Build.SERIAL.
        String serial = "sdk < 9";
        if (Build.VERSION.SDK_INT >= 9) {
          serial = Build.SERIAL;
        }
        return serial;
    }

    /**
     * Returns the name of the first account of type com.google, or an empty string when there is
     * none; any Throwable, such as a missing permission, is logged and also yields an empty
     * string.
     */
    public static String getAccountId(Context context) {
        String accountId = "";
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            if (accounts.length > 0) accountId = accounts[0].name;
        } catch (Throwable t) {
            Log.e("PushSettings", t.getMessage(), t);
        }
        return accountId;
    }

    /**
     * A SecurityException from getDeviceId, meaning no phone-state permission, and a null result
     * both give an empty string.
     */
    public static String getImei(Context context) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        try {
            imei = mTelephonyMgr.getDeviceId();
            if (imei == null) {
                imei = "";
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No permissions for access to phone state");
        }
        return imei;
    }
}
