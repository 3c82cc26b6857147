package com.google.android.gms.common.data;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/** Stand-in for the Play services data holder: rows of named values and a metadata bundle f(). */
public final class d {
    private final List<Map<String, Object>> rows;
    private final Bundle metadata;

    public d(List<Map<String, Object>> rows, Bundle metadata) {
        this.rows = rows;
        this.metadata = metadata;
    }

    public Bundle f() {
        return metadata;
    }

    public Map<String, Object> a(int row) {
        return rows.get(row);
    }
}
