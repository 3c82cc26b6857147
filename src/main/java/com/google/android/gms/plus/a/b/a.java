/*
 * Declares interface a together with its nested types. The nested interfaces, like a, extend
 * common.data.c with themselves as the type argument. The nested final classes and interfaces hold
 * only int constants. Methods of a return the nested types directly (F, M, s, j) or as lists (T,
 * W, ah, z), so a value of a leads to values of m, k, j, g, f, d, c and a_2.
 */
package com.google.android.gms.plus.a.b;

import java.util.List;

/**
 * The type argument names a itself, the same self-referencing form that each nested interface
 * below uses when it extends c.
 */
public interface a extends com.google.android.gms.common.data.c<a> {
    /**
     * A and z are the only members declared directly in a that carry the deprecation mark; z's
     * elements are of the deprecated type d.
     */
    @Deprecated
    boolean A();

    int B();

    boolean C();

    String D();

    boolean E();

    f F();

    boolean H();

    boolean I();

    boolean J();

    String K();

    boolean L();

    g M();

    boolean O();

    String P();

    boolean Q();

    int R();

    boolean S();

    List<j> T();

    boolean V();

    List<k> W();

    boolean Y();

    int Z();

    boolean aa();

    int ab();

    boolean ac();

    String ad();

    boolean ae();

    String af();

    boolean ag();

    List<m> ah();

    boolean aj();

    boolean ak();

    boolean al();

    String f();

    boolean g();

    /**
     * Here a_2 resolves to the interface declared directly in a, not to the same-named interface
     * nested inside c.
     */
    a_2 j();

    boolean l();

    String m();

    boolean n();

    String o();

    boolean p();

    int q();

    boolean r();

    /**
     * c carries its own nested a_2 and b, which are reached through its f and k methods.
     */
    c s();

    boolean u();

    String v();

    boolean w();

    String x();

    boolean y();

    @Deprecated
    List<d> z();

    public interface m extends com.google.android.gms.common.data.c<m> {
        String f();

        boolean g();

        int k();

        boolean l();

        String m();

        boolean n();

        /**
         * Holds codes 4 to 7 rather than starting at 0; the private constructor keeps the class
         * from being instantiated, so only the constants are usable.
         */
        public final class a_2 {
            public static final int a = 4;
            public static final int b = 5;
            public static final int c = 6;
            public static final int d = 7;

            private a_2() {
            }
        }
    }

    public interface k extends com.google.android.gms.common.data.c<k> {
        boolean f();

        boolean g();

        String j();

        boolean k();
    }

    public interface j extends com.google.android.gms.common.data.c<j> {
        String f();

        boolean g();

        String j();

        boolean k();

        String l();

        boolean m();

        String n();

        boolean o();

        String p();

        boolean q();

        boolean r();

        boolean s();

        String t();

        boolean u();

        String v();

        boolean w();

        int x();

        boolean y();

        /**
         * Codes 0 and 1, again in a class whose private constructor blocks instances.
         */
        public final class a_2 {
            public static final int a = 0;
            public static final int b = 1;

            private a_2() {
            }
        }
    }

    public interface g extends com.google.android.gms.common.data.c<g> {
        String f();

        boolean g();

        String j();

        boolean k();

        String l();

        boolean m();

        String n();

        boolean o();

        String p();

        boolean q();

        String r();

        boolean s();
    }

    public interface f extends com.google.android.gms.common.data.c<f> {
        String f();

        boolean g();
    }

    @Deprecated
    public interface d extends com.google.android.gms.common.data.c<d> {
        @Deprecated
        boolean a();

        @Deprecated
        boolean b();

        @Deprecated
        int c();

        @Deprecated
        boolean d();

        @Deprecated
        String e();

        @Deprecated
        boolean f();

        /**
         * Codes 0 to 2, each marked deprecated along with the class and the enclosing interface d.
         */
        @Deprecated
        public final class a_2 {
            @Deprecated
            public static final int a = 0;
            @Deprecated
            public static final int b = 1;
            @Deprecated
            public static final int c = 2;

            private a_2() {
            }
        }
    }

    public interface c extends com.google.android.gms.common.data.c<c> {
        /**
         * Inside c the name a_2 means the c.a_2 declared below, which shadows the outer a_2; the
         * two declare the same four methods but are separate types and are not interchangeable.
         */
        a_2 f();

        boolean j();

        b k();

        boolean m();

        int n();

        boolean o();

        public interface b extends com.google.android.gms.common.data.c<b> {
            int f();

            boolean g();

            String j();

            boolean k();

            int l();

            boolean m();
        }

        public interface a_2 extends com.google.android.gms.common.data.c<a_2> {
            int f();

            boolean g();

            int j();

            boolean k();
        }

        /**
         * Holds the single code 0 and cannot be instantiated.
         */
        public final class c_2 {
            public static final int a = 0;

            private c_2() {
            }
        }
    }

    public interface a_2 extends com.google.android.gms.common.data.c<a_2> {
        int f();

        boolean g();

        int j();

        boolean k();
    }

    /**
     * Nine consecutive codes, 0 through 8; like h and e below, it is a constant holder with a
     * private constructor.
     */
    public final class l {
        public static final int a = 0;
        public static final int b = 1;
        public static final int c = 2;
        public static final int d = 3;
        public static final int e = 4;
        public static final int f = 5;
        public static final int g = 6;
        public static final int h = 7;
        public static final int i = 8;

        private l() {
        }
    }

    public final class h {
        public static final int a = 0;
        public static final int b = 1;

        private h() {
        }
    }

    public final class e {
        public static final int a = 0;
        public static final int b = 1;
        public static final int c = 2;

        private e() {
        }
    }

    /**
     * b and i are interfaces holding only constants, whose fields are implicitly public, static
     * and final.
     */
    @Deprecated
    public interface b {
        @Deprecated
        public static final int a = 0;
    }

    @Deprecated
    public interface i {
        @Deprecated
        public static final int a = 0;
        @Deprecated
        public static final int b = 1;
    }
}
