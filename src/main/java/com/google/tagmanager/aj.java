/*
 * Package-private contract of three methods: a(List of ax), a boolean a() and b().
 */
package com.google.tagmanager;

import java.util.List;

interface aj {

    public abstract void a( List<ax> hits );

    public abstract boolean a();

    public abstract void b();
}
