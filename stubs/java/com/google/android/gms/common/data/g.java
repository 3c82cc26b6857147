package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the Play services reader of parcelled rows: a(int) parcels a row and reads it back through the creator. */
public final class g<T> {
    private final d a;
    private final Parcelable.Creator<T> b;

    public g(d holder, Parcelable.Creator<T> creator) {
        this.a = holder;
        this.b = creator;
    }

    public T a(int row) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeMap(a.a(row));
            parcel.setDataPosition(0);
            return b.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
