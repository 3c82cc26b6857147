package com.google.tagmanager;

/**
 * Package-private contract: a() returns bp, b() returns t, and c() takes no arguments.
 */
interface ao {

    public abstract bp a();

    public abstract t b();

    public abstract void c();
}
