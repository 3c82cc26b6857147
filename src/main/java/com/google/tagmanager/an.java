/*
 * Binds a cz runtime to its resource; the constructor rejects a null runtime and any resource
 * other than the one runtime.a() returns.
 */
package com.google.tagmanager;

class an {
	private final cz b;
	private final ResourceUtil.c a;

	public an(cz runtime, ResourceUtil.c resource) {
		if (runtime == null) {
			throw new NullPointerException("runtime cannot be null");
		}
		this.b = runtime;
		// This is an identity comparison, so an equal but distinct resource object is rejected
		// too.
		if (resource != runtime.a()) {
			throw new IllegalArgumentException("resource must be the same as the resource in runtime");
		}
		this.a = runtime.a();
	}

	void a(String name) {
		throw new UnsupportedOperationException("this code not yet written");
	}
}
