/*
 * Plain preference that gets the MailPreference style both as its default style and as a forced
 * overlay on the context theme.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.my.mail.R;

public class PreferenceCompat extends Preference {

    public PreferenceCompat(Context context) {
        this(context, null);
    }

    public PreferenceCompat(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.MailPreference);
    }

    public PreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(applyMailTheme(context), attrs, defStyle);
    }

    private static Context applyMailTheme(final Context context) {
        // applyStyle with force true changes the passed context's own theme, so other views
        // created from that context see the style too.
        context.getTheme().applyStyle(R.style.MailPreference, true);
        return context;
    }
}
