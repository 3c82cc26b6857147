package net.hockeyapp.android;

/** Stand-in for the HockeyApp crash-reporting library's constants, as net.hockeyapp.android.d.b reads them. */
public final class a_2 {
    /** A decimal number, as its reader parses it. */
    public static final String b = "0";

    private a_2() {
    }
}
