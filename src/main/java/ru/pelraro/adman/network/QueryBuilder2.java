/*
 * Turns a DeviceInfo snapshot into URL query parameters, so requests carry device, app, screen,
 * carrier and locale data. appendParams builds a new DeviceInfo on each call, adds every collected
 * entry and returns the built URL string. buildTrackingUrl first adds the app ID, the event and an
 * optional referrer, then hands off to appendParams.
 */
package ru.pelraro.adman.network;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.adman.tracking.TrackerEvent;

import static ru.pelraro.adman.network.RequestKeys.*;

public class QueryBuilder2 {
    public static String appendParams(Uri.Builder uriBuilder, Context context) {
        // The entries come from a HashMap, so the order of parameters in the URL is not fixed.
        for (Map.Entry<String, String> entry : collectParams(context).entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder.build().toString();
    }

    /**
     * Numbers are turned into text by concatenation: a width of 1080 becomes "1080" and a density
     * of 2.625f becomes "2.625"; os is always the literal "Android".
     */
    private static Map<String, String> collectParams(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        DeviceInfo info = new DeviceInfo(context);
        map.put(DEVICE_ID, info.deviceId);
        map.put(ANDROID_ID, info.androidId);
        // mrgs_id carries the hashed accountId, not the raw account name.
        map.put(MRGS_ID, info.accountId);
        map.put(DEVICE, info.device);
        map.put(OS, "Android");
        map.put(MANUFACTURE, info.manufacturer);
        map.put(OS_VERSION, info.osVersion);
        map.put(APP, info.appPackage);
        map.put(APP_VERSION, info.appVersion);
        map.put(LANG, info.language);
        map.put(APP_LANG, info.appLanguage);
        map.put(SIM_LOCATION, info.simCountry);
        map.put(EU_NAME, info.model);
        map.put(WIDTH, "" + info.screenWidth);
        map.put(HEIGHT, "" + info.screenHeight);
        map.put(DPI, "" + info.dpi);
        map.put(DENSITY, "" + info.density);
        map.put(OPERATOR_ID, info.operatorId);
        map.put(OPERATOR_NAME, info.operatorName);
        map.put(SIM_OPERATOR_ID, info.simOperatorId);
        map.put(TIMEZONE, info.timeZone);
        return map;
    }

    public static String buildTrackingUrl(Context context, Uri.Builder builder, String appId, TrackerEvent event, String referrer) {
        builder.appendQueryParameter(APP_ID, appId);
        builder.appendQueryParameter(EVENT, event.getValue());
        // A null referrer leaves the parameter out entirely.
        if (referrer != null) {
            builder.appendQueryParameter(REFERRER, referrer);
        }
        return appendParams(builder, context);
    }
}
