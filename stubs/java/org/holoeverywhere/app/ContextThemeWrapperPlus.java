// Stand-in for the HoloEverywhere library: a theme wrapper that tells its theme.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class ContextThemeWrapperPlus extends ContextThemeWrapper {
    private final int themeResource;

    public ContextThemeWrapperPlus(Context base, int themeResource) {
        super(base, themeResource);
        this.themeResource = themeResource;
    }

    public int getThemeResource() {
        return themeResource;
    }
}
