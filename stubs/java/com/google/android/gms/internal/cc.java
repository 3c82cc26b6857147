package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/** Stand-in for the Play services parcelled plus row; a_4 reads one from a parcel. */
public final class cc extends bp {
    public static final Parcelable.Creator<cc> a_4 = new Parcelable.Creator<cc>() {
        @Override
        public cc createFromParcel(Parcel in) {
            return new cc(in.readHashMap(cc.class.getClassLoader()));
        }

        @Override
        public cc[] newArray(int size) {
            return new cc[size];
        }
    };

    private cc(Map<String, Object> values) {
        super(values);
    }
}
