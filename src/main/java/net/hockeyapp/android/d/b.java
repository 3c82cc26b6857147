/*
 * Lazily created singleton that returns an int parsed from the a_2.b string and the app's display
 * label read from the package manager.
 */
package net.hockeyapp.android.d;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.hockeyapp.android.a_2;

public class b {

    private b() {
    }

    /**
     * Holder class: JVM class initialization builds the instance once, when a() first reads it.
     */
    private static class a {
        public static final b a = new b();
    }

    public static b a() {
        return a.a;
    }

    public int a(Context context) {
        return Integer.parseInt(a_2.b);
    }

    public String b(Context context) {
        // Stays empty when the context or its package manager is null or the lookup fails.
        String appName = "";
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                    appName = pm.getApplicationLabel(ai).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appName;
    }
}
