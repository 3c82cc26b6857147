/*
 * Builds server URIs from preferences, with scheme and host defaulting to the auth resource values
 * unless other resource ids are passed. addAnalyticsParams appends tracking query parameters to a
 * builder: fixed platform tags, the app version, the saved distributor, two values from
 * AppsFlyerLib, and the device model and manufacturer.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;
import com.my.mail.R;

import ru.pelraro.DistributorPrefs;
import ru.pelraro.PreferenceUriBuilder;

public class ServerUrlBuilder extends PreferenceUriBuilder
{
    ServerUrlBuilder(Context context, String prefName)
    {
        this(context, prefName, R.string.auth_default_scheme, R.string.auth_default_host);
    }

    ServerUrlBuilder(Context context, String prefName, int defaultScheme, int defaultHost)
    {
        super(context, prefName, defaultScheme, defaultHost);
    }

    /**
     * Appends to the given builder in place; appendQueryParameter adds rather than replaces, so
     * calling this twice duplicates every parameter.
     */
    void addAnalyticsParams(Uri.Builder builder)
    {
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("ver", getContext().getString(R.string.app_version))
                .appendQueryParameter("current", "google")
                .appendQueryParameter("first", DistributorPrefs.getDistributor(getContext()))
                .appendQueryParameter("DeviceID", AppsFlyerLib.a())
                .appendQueryParameter("appsflyerid", AppsFlyerLib.b(getContext()))
                .appendQueryParameter("device_name", Build.MODEL)
                .appendQueryParameter("device_vendor", Build.MANUFACTURER);
    }
}
