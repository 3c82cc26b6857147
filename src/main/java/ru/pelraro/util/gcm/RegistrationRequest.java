/*
 * Gathers everything a push-registration request needs at construction time and renders it as JSON
 * text from toString. The outer request holds the account, token and domain and owns a
 * SettingsPayload. That payload nests Capabilities, whose optional FilterSettings is made of
 * FilterEntry objects, along with DeviceInfo and BadgeSettings. The nested objects read
 * preferences, resources and device state only in their constructors, so the text reflects the
 * moment the request was built. Each toString writes its own object and splices the children's
 * text in unquoted, building the document by hand with String.format and StringBuilder. String
 * values are inserted verbatim between quotes.
 */
package ru.pelraro.util.gcm;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.my.mail.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.deviceinfo.DeviceIdGenerator;
import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.FoldersSwitchScreenPreference;

public class RegistrationRequest {
    /**
     * The only status this class sends; the constructor always sets it.
     */
    public static final String DEFAULT_STATUS = "0";
    public static final String UNKNOWN_STATUS = "-1";
    private final String token;
    private final String status;
    private final SettingsPayload settings;
    private final String account;
    /**
     * platform and application are fixed for every request.
     */
    private final String platform = "android";
    private final String application = "mail";
    private final String mpop;

    /**
     * The domain argument becomes the mpop value. The login serves both as the account field and
     * as the key for the per-login folder preferences read in FilterSettings.
     */
    public RegistrationRequest(Context context, boolean canMail, String login, String domain, String token) {
        String mpop = domain;
        this.status = DEFAULT_STATUS;
        this.token = token;

        account = login;
        this.mpop = mpop;
        // Resolved before the settings payload is built, because the payload carries it as
        // device_id.
        String deviceId = resolveDeviceId(context);

        settings = new SettingsPayload(context, canMail, deviceId, login);
    }

    /**
     * Public, non-final and called from the constructor, so the id comes from DeviceIdGenerator
     * unless a subclass supplies another.
     */
    public String resolveDeviceId(Context context) {
        return new DeviceIdGenerator().generateId(context);
    }

    private String getMpop() {
        return mpop;
    }

    public String toString() {
        final String format = "{\"status\" : \"%s\"," +
                "\"account\" : \"%s\"," +
                "\"platform\" : \"%s\"," +
                "\"application\" : \"%s\"," +
                "\"token\" : \"%s\"," +
                "\"settings\" :%s," +
                "\"mpop\" :\"%s\"}";
        // settings is inserted without quotes because its text is already an object. Every other
        // value is wrapped in quotes, giving for example "status" : "0".
        return String.format(format, status, account, platform, application, token, settings.toString(), getMpop());
    }

    public static final class SettingsPayload {
        private final Capabilities capabilities;
        private final DeviceInfo client;
        private final BadgeSettings badge;
        private final String deviceId;

        public SettingsPayload(Context context, boolean canMail, String deviceId, String login) {
            capabilities = new Capabilities(context, canMail, login);
            client = new DeviceInfo(context);
            badge = new BadgeSettings();
            this.deviceId = deviceId;
        }

        /**
         * Produces the keys capabilities, client, badge and device_id in that order. Only
         * device_id is quoted; the other three are nested objects.
         */
        public String toString() {
            StringBuilder payloadBuilder = new StringBuilder();
            payloadBuilder.append("{");

            payloadBuilder
                    .append("\"capabilities\"").append(" : ").append(capabilities.toString()).append(",")
                    .append("\"client\"")
                    .append(" : ")
                    .append(client.toString())
                    .append(",")
                    .append("\"badge\"")
                    .append(" : ")
                    .append(badge.toString())
                    .append(",")
                    .append("\"device_id\"").append(" : ").append("\"").append(deviceId).append("\"");

            payloadBuilder.append("}");

            return payloadBuilder.toString();
        }
    }

    private static final class BadgeSettings {
        /**
         * Written as the quoted string "true" rather than a JSON boolean, so the object is always
         * {"status" : "true","mode" : "unread"}.
         */
        private final boolean status = true;
        private final String mode = "unread";

        private BadgeSettings() { }

        public String toString() {
            StringBuilder builder = new StringBuilder();

            builder.append("{")
                    .append("\"status\"").append(" : ").append("\"").append(status).append("\"").append(",")
                    .append("\"mode\"").append(" : ").append("\"").append(mode).append("\"")
                    .append("}");

            return builder.toString();
        }
    }

    private static final class Capabilities {
        private String pushDeliveryTimeRange;
        private final boolean timeRangeEnabled = true;
        private final FilterSettings canMail;

        public Capabilities(Context context, boolean canMail, String login) {
            // When mail is not allowed, no filter preferences are read at all.
            this.canMail = canMail ? new FilterSettings(context, login) : null;
            if (!timeRangeEnabled) {
                pushDeliveryTimeRange = BaseSettingsActivity.getPushDeliveryTimeRange(context);
            }
        }

        public String toString() {
            StringBuilder capabilitiesBuilder = new StringBuilder();

            // A null filter set is written as the bare number 0, so a disabled account yields
            // {"can_mail" : 0}. Otherwise the full filter object takes its place.
            capabilitiesBuilder
                    .append("{")
                    .append("\"can_mail\"")
                    .append(" : ")
                    .append(canMail == null? "0" : canMail.toString());
            if (!timeRangeEnabled) {
                capabilitiesBuilder
                        .append(",")
                        .append("\"PushDeliveryTimeRange\"")
                        .append(" : ")
                        .append("\"")
                        .append(pushDeliveryTimeRange)
                        .append("\"");
            }
            capabilitiesBuilder
                    .append("}");

            return capabilitiesBuilder.toString();
        }
    }

    private static final class FilterSettings {
        private final FilterEntry folderFilter;
        private final FilterEntry socialServiceFilter;
        private final FilterEntry socialNetworkFilter;

        public FilterSettings(Context context, String login) {
            // Folder choices are looked up for this login. The social network and service
            // subscriptions and the three enabled flags are read with the context alone, taking no
            // login.
            Set<Integer> subscribedFolders = FoldersSwitchScreenPreference
                    .getSelectedFolderIds(context, login);

            Set<Integer> subscribedSocialNetworks = BaseSettingsActivity.getSubscribedSocialNetworks(context);
            Set<Integer> subscribedSocialServices = BaseSettingsActivity.getSubscribedSocialServices(context);

            boolean isRemoteFolderFilterEnabled = BaseSettingsActivity.isRemoteFolderFilterEnabled(context);
            boolean isRemoteSocialNetworkEnabled = BaseSettingsActivity.isRemoteSocialNetworkEnabled(context);
            boolean isRemoteSocialServiceEnabled = BaseSettingsActivity.isRemoteSocialServiceEnabled(context);

            // Folders are listed under filterList, while both social sets use excludeList. The
            // array order is whatever order the sets iterate in.
            folderFilter = new FilterEntry("filterList", subscribedFolders.toArray(), isRemoteFolderFilterEnabled);
            socialNetworkFilter = new FilterEntry("excludeList", subscribedSocialNetworks.toArray(), isRemoteSocialNetworkEnabled);
            socialServiceFilter = new FilterEntry("excludeList", subscribedSocialServices.toArray(), isRemoteSocialServiceEnabled);
        }

        public String toString() {
            StringBuilder filterBuilder = new StringBuilder();
            // All three entries are wrapped in an extra Filter object, e.g. { "Filter" : {"Folder"
            // : {...},"SocialNetwork" : {...},"SocialService" : {...}}}.
            filterBuilder
                    .append("{ \"Filter\" : {")
                    .append("\"Folder\" : ").append(folderFilter.toString())
                    .append(",")
                    .append("\"SocialNetwork\" : ").append(socialNetworkFilter.toString())
                    .append(",")
                    .append("\"SocialService\" : ").append(socialServiceFilter.toString())
                    .append("}}");

            return filterBuilder.toString();
        }
    }

    private static final class FilterEntry {
        private final String name;
        private final boolean enabled;

        private final Object[] items;

        public FilterEntry(String name, Object[] items, boolean enabled) {
            this.name = name;
            this.items = items;
            this.enabled = enabled;
        }

        public String toString() {
            StringBuilder filterEntryBuilder = new StringBuilder();
            // Arrays.toString prints integers as [3, 7], which reads as a JSON array, and a null
            // array is written as [] instead of null. enabled is appended unquoted so it stays a
            // real boolean, e.g. {"filterList" : [3, 7],"enabled" : true}.
            filterEntryBuilder
                    .append("{")
                    .append("\"")
                    .append(name)
                    .append("\"")
                    .append(" : ")
                    .append(items == null ? "[]" : Arrays.toString(items))
                    .append(",")
                    .append("\"enabled\"").append(" : ").append(enabled)
                    .append("}");

            return filterEntryBuilder.toString();
        }
    }

    private static final class DeviceInfo {
        private final String platformVersion;
        private final String packageName;
        private final String appVersion;
        private final String deviceType;
        private final String screenSize;
        private final String locale;
        private final String marketplace;
        private final String newMailInfo;
        private final String cameras;
        private final String telephonyType;
        private final String info;

        public DeviceInfo(Context context) {
            platformVersion = "Android " + Build.VERSION.RELEASE;
            appVersion = context.getResources().getString(R.string.app_version);
            packageName = context.getPackageName();
            deviceType = "Smartphone";

            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final float density = displayMetrics.density;
            // Dividing pixel sizes by density gives float dp values. For example, 1080 and 1920
            // pixels at density 3.0 become "360.0x640.0".
            screenSize = displayMetrics.widthPixels / density + "x" + displayMetrics.heightPixels / density;
            newMailInfo = FeedbackFragment.setupHeader();
            cameras = DeviceInfo.countCameras(context) + " cameras";
            telephonyType = getPhoneType(context);

            Locale def_locale = Locale.getDefault();
            // Language and country are joined by an underscore, e.g. ru_RU. A locale without a
            // country yields a trailing underscore, such as en_.
            locale = def_locale.getLanguage() + "_" + def_locale.getCountry();

            marketplace = "google";
            // The camera count, screen size and phone type are sent only inside this
            // semicolon-joined string. The header text comes first, followed by values such as 2
            // cameras;360.0x640.0;GSM.
            info = newMailInfo + ";" + cameras + ";" + screenSize + ";" + telephonyType;
        }

        private static int countCameras(Context context) {
            // From API 9 the exact count comes from Camera. Earlier versions only learn whether
            // the camera feature exists, which gives 1 or 0.
            int cameras = Build.VERSION.SDK_INT >= 9 ? countCamera() : verifyCameraExist(context) ? 1 : 0;
            return cameras;
        }

        @TargetApi(9)
        private static int countCamera() {
            return Camera.getNumberOfCameras();
        }

        private static boolean verifyCameraExist(Context context) {
            return context.getPackageManager().hasSystemFeature("android.hardware.camera");
        }

        private static String getPhoneType(Context context) {
            // "phone" is the telephony service name; the switch below maps the four known type
            // codes to text.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            int phoneType = telephonyManager.getPhoneType();
            String type;
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    type = "CDMA";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    type = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_NONE: //0
                    type = "NONE";
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    type = "SIP";
                    break;
                // Any other type code is reported as NONE, the same text as a device with no phone
                // radio.
                default:
                    type = "NONE";
            }
            return type;
        }

        public String toString() {
            StringBuilder clientBuilder = new StringBuilder();

            // Several fields are sent under shorter keys: platformVersion as platform, appVersion
            // as version, packageName as name, deviceType as type, locale as lang and marketplace
            // as extra.
            clientBuilder.append("{")
                    .append("\"info\"").append(" : ").append("\"").append(info).append("\"").append(",")
                    .append("\"platform\"").append(" : ").append("\"").append(platformVersion).append("\"").append(",")
                    .append("\"version\"").append(" : ").append("\"").append(appVersion).append("\"").append(",")
                    .append("\"name\"").append(" : ").append("\"").append(packageName).append("\"").append(",")
                    .append("\"type\"").append(" : ").append("\"").append(deviceType).append("\"").append(",")
                    .append("\"lang\"").append(" : ").append("\"").append(locale).append("\"").append(",")
                    .append("\"extra\"").append(" : ").append("\"").append(marketplace).append("\"")
                    .append("}");

            return clientBuilder.toString();
        }
    }
}
