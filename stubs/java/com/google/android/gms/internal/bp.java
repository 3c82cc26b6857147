package com.google.android.gms.internal;

import com.google.android.gms.plus.a.b.a;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services plus row view over a data holder: each accessor returns the row's
 * value stored under the accessor's own name (false, 0 or null when there is none).
 */
public class bp implements a {
    private final Map<String, Object> values;

    public bp(com.google.android.gms.common.data.d holder, int row) {
        this(holder.a(row));
    }

    bp(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private <T> T v(String name, T absent) {
        Object value = values.get(name);
        return value == null ? absent : (T) value;
    }

    public boolean A() {
        return v("A", false);
    }

    public int B() {
        return v("B", 0);
    }

    public boolean C() {
        return v("C", false);
    }

    public String D() {
        return v("D", null);
    }

    public boolean E() {
        return v("E", false);
    }

    public a.f F() {
        return v("F", null);
    }

    public boolean H() {
        return v("H", false);
    }

    public boolean I() {
        return v("I", false);
    }

    public boolean J() {
        return v("J", false);
    }

    public String K() {
        return v("K", null);
    }

    public boolean L() {
        return v("L", false);
    }

    public a.g M() {
        return v("M", null);
    }

    public boolean O() {
        return v("O", false);
    }

    public String P() {
        return v("P", null);
    }

    public boolean Q() {
        return v("Q", false);
    }

    public int R() {
        return v("R", 0);
    }

    public boolean S() {
        return v("S", false);
    }

    public List<a.j> T() {
        return v("T", null);
    }

    public boolean V() {
        return v("V", false);
    }

    public List<a.k> W() {
        return v("W", null);
    }

    public boolean Y() {
        return v("Y", false);
    }

    public int Z() {
        return v("Z", 0);
    }

    public boolean aa() {
        return v("aa", false);
    }

    public int ab() {
        return v("ab", 0);
    }

    public boolean ac() {
        return v("ac", false);
    }

    public String ad() {
        return v("ad", null);
    }

    public boolean ae() {
        return v("ae", false);
    }

    public String af() {
        return v("af", null);
    }

    public boolean ag() {
        return v("ag", false);
    }

    public List<a.m> ah() {
        return v("ah", null);
    }

    public boolean aj() {
        return v("aj", false);
    }

    public boolean ak() {
        return v("ak", false);
    }

    public boolean al() {
        return v("al", false);
    }

    public String f() {
        return v("f", null);
    }

    public boolean g() {
        return v("g", false);
    }

    public a.a_2 j() {
        return v("j", null);
    }

    public boolean l() {
        return v("l", false);
    }

    public String m() {
        return v("m", null);
    }

    public boolean n() {
        return v("n", false);
    }

    public String o() {
        return v("o", null);
    }

    public boolean p() {
        return v("p", false);
    }

    public int q() {
        return v("q", 0);
    }

    public boolean r() {
        return v("r", false);
    }

    public a.c s() {
        return v("s", null);
    }

    public boolean u() {
        return v("u", false);
    }

    public String v() {
        return v("v", null);
    }

    public boolean w() {
        return v("w", false);
    }

    public String x() {
        return v("x", null);
    }

    public boolean y() {
        return v("y", false);
    }

    public List<a.d> z() {
        return v("z", null);
    }
}
