// Stand-in for the HoloEverywhere library: a support FragmentActivity in the app theme.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;

public class Activity extends FragmentActivity {
    private LayoutInflater inflater;

    /** As the library's activities do, hands out its own inflater as the layout inflater service. */
    @Override
    public Object getSystemService(String name) {
        if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
            return super.getSystemService(name);
        }
        if (inflater == null) {
            inflater = (LayoutInflater) LayoutInflater.from(getBaseContext()).cloneInContext(this);
        }
        return inflater;
    }

    public static Activity extract(Context context, boolean required) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (required) {
            throw new IllegalStateException("No activity in " + context);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = ThemeManager.getThemeResource();
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Gives the framework action bar, null when the theme has none; the library returns its own.
     */
    public android.app.ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
