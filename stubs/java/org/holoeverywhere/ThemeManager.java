// Stand-in for the HoloEverywhere library: keeps the app theme that its activities apply.
package org.holoeverywhere;

import android.util.SparseIntArray;

public final class ThemeManager {
    public static final int DARK = 1;
    private static final SparseIntArray THEMES = new SparseIntArray();
    private static int defaultTheme;

    private ThemeManager() {
    }

    public static void setDefaultTheme(int theme) {
        defaultTheme = theme;
    }

    public static void map(int theme, int styleResId) {
        THEMES.put(theme, styleResId);
    }

    public static int getThemeResource() {
        return THEMES.get(defaultTheme);
    }
}
