// Stand-in for the HoloEverywhere library: keeps the theme that preference screens show their dialogs in.
package org.holoeverywhere.preference;

public final class PreferenceInit {
    static int theme;

    private PreferenceInit() {
    }

    public static void map(int styleResId) {
        theme = styleResId;
    }
}
