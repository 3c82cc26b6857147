package com.google.tagmanager;

/**
 * Package-private contract with two lookups by bundle name, each returning ao, plus a boolean a().
 */
interface ap {

    public abstract ao a( String bundleName );

    public abstract boolean a();

    public abstract ao b( String bundleName );
}
