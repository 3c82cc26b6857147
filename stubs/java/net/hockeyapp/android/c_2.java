package net.hockeyapp.android;

/** Stand-in for the HockeyApp crash-reporting library's crash listener, as MailApplication extends it. */
public abstract class c_2 {
    public abstract String c();

    public abstract boolean g();
}
