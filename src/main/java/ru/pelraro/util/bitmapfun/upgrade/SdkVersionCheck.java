/*
 * Reports whether the running Android API level is Honeycomb or later.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.os.Build;

public class SdkVersionCheck {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
