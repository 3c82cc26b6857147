/*
 * Builds request URIs whose scheme and host can be overridden in the default SharedPreferences,
 * falling back to string resources resolved at construction. Override keys are a fixed prefix plus
 * a caller key. fillUri appends fixed platform parameters and device identity, with optional
 * values taken from the extras Bundle, and getAgent produces an agent string containing the app
 * version. clearPreferences removes both overrides for a key.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.deviceinfo.DeviceIdentity;

public class PreferenceUriBuilder implements UriParamsProvider
{
    public static final String SCHEME_PREF_PREFIX = "ru.pelraro.preference_scheme_";
    public static final String HOST_PREF_PREFIX = "ru.pelraro.preference_host_";
    private final SharedPreferences prefs;
    private final String schemeKey;
    private final String hostKey;
    private final String defaultScheme;
    private final String defaultHost;
    private final Context context;
    private Bundle extras;

    public PreferenceUriBuilder(Context context, String key, int defaultSchemeId, int defaultHostId)
    {
        this(context, key, defaultSchemeId, defaultHostId, null);
    }

    public PreferenceUriBuilder(Context context, String key, int defaultSchemeId, int defaultHostId, Bundle extras)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // For key "api" the host override lives under ru.pelraro.preference_host_api;
        // clearPreferences builds the same keys.
        schemeKey = SCHEME_PREF_PREFIX + key;
        hostKey = HOST_PREF_PREFIX + key;
        defaultScheme = context.getString(defaultSchemeId);
        defaultHost = context.getString(defaultHostId);
        this.extras = extras;
    }

    public SharedPreferences getPrefs()
    {
        return prefs;
    }

    public Context getContext()
    {
        return context;
    }

    public String getHostKey()
    {
        return hostKey;
    }

    public String getSchemeKey()
    {
        return schemeKey;
    }

    public String getScheme()
    {
        // Read from prefs on every call, so a changed override takes effect on the next builder
        // without recreating this object.
        return prefs.getString(schemeKey, defaultScheme);
    }

    public String getHost()
    {
        return prefs.getString(hostKey, defaultHost);
    }

    public Uri.Builder getUriBuilder()
    {
        // encodedAuthority takes the host string as already encoded, so a value such as
        // example.org:8080 with a port passes through as is.
        return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
    }

    public String getAgent()
    {
        String agent = "mobmail android ";
        try
        {
            // If the package lookup fails, the agent stays the base string with its trailing
            // space.
            agent += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
        return agent;
    }

    @Override
    public void fillUri(Uri.Builder uriBuilder)
    {
        DeviceIdentity deviceIdentity = DeviceIdentity.create(context);
        uriBuilder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("DeviceID", deviceIdentity.getDeviceId())
                .appendQueryParameter("DeviceInfo", getDeviceInfo(deviceIdentity));

        // Without extras, or without an extenid entry, no appsflyerid parameter is added.
        if(extras != null)
        {
            String installReferer = extras.getString("extenid");
            if(installReferer != null)
            {
                uriBuilder.appendQueryParameter("appsflyerid", installReferer);
            }
        }
    }

    protected String getDeviceInfo(DeviceIdentity deviceIdentity)
    {
        // A deviceInfo key in extras wins whenever it is present, even if it maps to null;
        // otherwise the value comes from DeviceIdentity.
        return (extras != null && extras.containsKey("deviceInfo")) ?
                extras.getString("deviceInfo") :
                deviceIdentity.getDeviceInfo();
    }

    public static void clearPreferences(Context context, String key)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String schemeKey = SCHEME_PREF_PREFIX + key;
        final String hostKey = HOST_PREF_PREFIX + key;
        prefs.edit().remove(schemeKey).remove(hostKey).commit();
    }
}
