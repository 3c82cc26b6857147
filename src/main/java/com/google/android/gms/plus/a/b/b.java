/*
 * Exposes rows of a common.data.d holder as values of interface a. The constructor chooses once
 * between reading rows through g with cc.a_4 and wrapping the holder field a with a position in
 * bp.
 */
package com.google.android.gms.plus.a.b;

import com.google.android.gms.common.data.d;
import com.google.android.gms.common.data.g;
import com.google.android.gms.internal.bp;
import com.google.android.gms.internal.cc;

public final class b extends com.google.android.gms.common.data.a {
    private final g<cc> b;

    public b(d dataHolder) {
        super(dataHolder);
        // Rows are read as parcelled objects only when the holder's metadata marks them so
        if (dataHolder.f() != null && dataHolder.f().getBoolean("com.google.android.gms.plus.IsSafeParcelable", false)) {
        	b = new g<>(dataHolder, cc.a_4);
        } else {
        	b = null;
        }
    }

    public a a(int position) {
        return b != null ? b.a(position) : new bp(a, position);
    }

    /**
     * Gives the untyped accessor the same result as a(position).
     */
    @Override
    public Object b(int position) {
        return a(position);
    }
}
