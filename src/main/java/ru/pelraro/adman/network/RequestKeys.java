/*
 * Query-parameter names shared by the request builders; QueryBuilder2 imports them statically, and
 * each value is the name that appears in the URL.
 */
package ru.pelraro.adman.network;

public class RequestKeys {

    // adman keys
    public static final String FORMATS = "formats";
    /**
     * QueryBuilder2.buildTrackingUrl adds app_id and event before the device parameters.
     */
    public static final String APP_ID = "app_id";
    public static final String EVENT = "event";
    public static final String LOCATION = "location";
    public static final String LOCATION_PROVIDER = "location_provider";
    public static final String ADMAN_VERSION = "adman_ver";

    // rs-type keys
    public static final String RS_TYPE = "rs_type";

    // default keys
    public static final String REFERRER = "referrer";
    public static final String CONNECTION = "connection";

    // device info keys
    public static final String DEVICE_ID = "device_id";
    public static final String ANDROID_ID = "android_id";
    /**
     * QueryBuilder2 sends DeviceInfo.accountId, the hash from computeDeviceId, under this key.
     */
    public static final String MRGS_ID = "mrgs_id";
    public static final String DEVICE = "device";
    public static final String OS = "os";
    public static final String MANUFACTURE = "manufacture";
    public static final String OS_VERSION = "osver";
    public static final String APP = "app";
    public static final String APP_VERSION = "appver";
    public static final String LANG = "lang";
    public static final String APP_LANG = "app_lang";
    public static final String TIMEZONE = "timezone";
    public static final String SIM_LOCATION = "sim_loc";
    /**
     * QueryBuilder2 puts the Build.MODEL value under this key and the screen size under the
     * one-letter w and h keys below.
     */
    public static final String EU_NAME = "euname";
    public static final String WIDTH = "w";
    public static final String HEIGHT = "h";
    public static final String DPI = "dpi";
    public static final String DENSITY = "density";
    public static final String OPERATOR_ID = "operator_id";
    public static final String OPERATOR_NAME = "operator_name";
    public static final String SIM_OPERATOR_ID = "sim_operator_id";

    // network info keys
    public static final String WIFI = "wifi";
    public static final String CELL = "cell";
    public static final String MAC = "mac";

    public static final String DATA = "data";
}
