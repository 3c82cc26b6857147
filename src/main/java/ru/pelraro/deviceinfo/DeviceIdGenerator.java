/*
 * Builds a device id by reading four identifiers from the platform and hashing their concatenation
 * with Md5.md5Hex. generateId calls the four getters in turn. No getter keeps state, so every call
 * reads the device again. A failure to read the Google account or the IMEI is logged and becomes
 * an empty string or null rather than an exception, so generateId still returns a hash.
 */
package ru.pelraro.deviceinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import ru.pelraro.deviceinfo.digest.Md5;

public class DeviceIdGenerator {
    // The id is the MD5 hex of the Android id, IMEI, serial and first Google account name.
    public String generateId(Context context) {
        final String androidId = getAndroidId(context);
        final String imei = getImei(context);
        final String serial = getSerial();
        final String googleAccount = getGoogleAccount(context);
        String id;
        try {
            // The parts are joined with no separator, so a null part such as a null IMEI becomes
            // the text null in the hashed input. The result is 32 lowercase hex characters.
            id = Md5.md5Hex(androidId + imei + serial + googleAccount);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Reached when MessageDigest has no MD5 provider; callers then get this fixed text
            // instead of a hash.
            id = "INVALID_DEVICE_ID";
        }
        return id;
    }

    public String getAndroidId(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    public String getGoogleAccount(Context context) {
        String gmail = "";
        try {
            AccountManager acm = AccountManager.get(context);
            Account[] accounts = acm.getAccountsByType("com.google");
            // Only the first account returned is used; with no accounts the empty default is
            // returned.
            if (accounts.length > 0) {
                gmail = accounts[0].name;
            }
        } catch (Throwable t) {
            Log.e("PushSettings", t.getMessage(), t);
        }
        return gmail;
    }

    public String getImei(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            Log.e("PushSettings", e.getMessage(), e);
            return null;
        }
    }

    public String getSerial() {
        // Build.SERIAL is read from API level 9 (GINGERBREAD) onward; older releases get a fixed
        // string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Build.SERIAL;
        } else {
            return "sdk < 9";
        }
    }
}
