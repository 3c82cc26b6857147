/*
 * Logger that writes to the Android log under one fixed tag. Its methods a, b, c, d and e map to
 * Log.e, Log.w, Log.i, Log.d and Log.v, and each call is dropped unless the current level allows
 * it. The level starts at WARNING and is read and replaced through a() and a(LogLevel).
 */
package com.google.tagmanager;

import android.util.Log;

class af implements Logger {
	private static final String a = "GoogleTagManager";
	private LogLevel b;

	public af() {
		this.b = LogLevel.WARNING;
	}

	@Override
	public void a(String message) {
		// A message passes when the current level's ordinal is at most the ordinal of the
		// message's level, so the outcome follows LogLevel's declaration order. At the default
		// WARNING, the b methods always pass.
		if (this.b.ordinal() <= LogLevel.ERROR.ordinal()) {
			Log.e(a, message);
		}
	}

	@Override
	public void a(String message, Throwable throwable) {
		if (this.b.ordinal() <= LogLevel.ERROR.ordinal()) {
			Log.e(a, message, throwable);
		}
	}

	@Override
	public void b(String message) {
		if (this.b.ordinal() <= LogLevel.WARNING.ordinal()) {
			Log.w(a, message);
		}
	}

	@Override
	public void b(String message, Throwable throwable) {
		if (this.b.ordinal() <= LogLevel.WARNING.ordinal()) {
			Log.w(a, message, throwable);
		}
	}

	@Override
	public void c(String message) {
		if (this.b.ordinal() <= LogLevel.INFO.ordinal()) {
			Log.i(a, message);
		}
	}

	@Override
	public void c(String message, Throwable throwable) {
		if (this.b.ordinal() <= LogLevel.INFO.ordinal()) {
			Log.i(a, message, throwable);
		}
	}

	@Override
	public void d(String message) {
		if (this.b.ordinal() <= LogLevel.DEBUG.ordinal()) {
			Log.d(a, message);
		}
	}

	@Override
	public void d(String message, Throwable throwable) {
		if (this.b.ordinal() <= LogLevel.DEBUG.ordinal()) {
			Log.d(a, message, throwable);
		}
	}

	@Override
	public void e(String message) {
		if (this.b.ordinal() <= LogLevel.VERBOSE.ordinal()) {
			Log.v(a, message);
		}
	}

	@Override
	public void e(String message, Throwable throwable) {
		if (this.b.ordinal() <= LogLevel.VERBOSE.ordinal()) {
			Log.v(a, message, throwable);
		}
	}

	@Override
	public LogLevel a() {
		return this.b;
	}

	@Override
	public void a(LogLevel logLevel) {
		this.b = logLevel;
	}
}
