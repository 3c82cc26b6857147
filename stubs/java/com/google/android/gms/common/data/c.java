package com.google.android.gms.common.data;

/** Stand-in for the Play services row view type that the plus row views extend. */
public interface c<T> {
}
