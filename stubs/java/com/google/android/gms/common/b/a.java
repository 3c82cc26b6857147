package com.google.android.gms.common.b;

/** Stand-in for a Play services library marker annotation, as the tag manager files use it. */
public @interface a {
}
