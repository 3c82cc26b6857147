package com.flurry.android;

/** Stand-in for the Flurry analytics library's class as the app names it: events go to the device log only. */
public final class g {
    private g() {
    }

    public static void f(boolean flag) {
    }

    public static void f(String event) {
        FlurryAgent.logEvent(event);
    }

    public static void h(String event) {
        FlurryAgent.logEvent(event);
    }
}
