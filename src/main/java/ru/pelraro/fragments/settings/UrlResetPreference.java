/*
 * Preference whose summary is a URL built from a scheme and a host. Both are stored in the default
 * shared preferences under ru.pelraro.preference_scheme_ and ru.pelraro.preference_host_ followed
 * by this preference's key. Clicking it deletes both stored values and calls notifyChanged so the
 * summary is rebuilt.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import org.holoeverywhere.preference.Preference;

public class UrlResetPreference extends Preference {

    public UrlResetPreference(Context context) {
        this(context, null);
    }

    public UrlResetPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UrlResetPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Calls notifyChanged only when the changed preference's key equals the scheme or
                // host key derived from this key. The change itself is always accepted.
                if (preference.getKey().equals("ru.pelraro.preference_scheme_" + getKey()) || preference.getKey().equals("ru.pelraro.preference_host_" + getKey())) {
                    notifyChanged();
                }
                return true;
            }
        });

        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals(getKey())) {
                    String scheme_key = "ru.pelraro.preference_scheme_" + getKey();
                    String host_key = "ru.pelraro.preference_host_" + getKey();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Both keys are removed with a synchronous commit before notifyChanged, so the
                    // redrawn summary already reads the cleared values.
                    sp.edit().remove(scheme_key).remove(host_key).commit();

                    notifyChanged();
                }
                return true;
            }
        });
    }

    @Override
    public CharSequence getSummary() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String scheme = sp.getString("ru.pelraro.preference_scheme_" + getKey(), null);
        String host = sp.getString("ru.pelraro.preference_host_" + getKey(), null);

        Uri.Builder builder = new Uri.Builder();
        // With both values stored, the result is the scheme, then "://", then the host taken as an
        // already-encoded authority.
        return builder.scheme(scheme).encodedAuthority(host).build().toString();
    }

}
