package com.google.android.gms.common.data;

/** Stand-in for the Play services data buffer base over the holder a; b(int) gives a row. */
public abstract class a {
    protected final d a;

    protected a(d holder) {
        this.a = holder;
    }

    public abstract Object b(int position);
}
