package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for a tag manager library value helper: i() is the default value, f(String) a string value. */
final class dq {
	private dq() {
	}

	static TypeSystem.Value i() {
		return ValueConverter.getDefaultValue();
	}

	static TypeSystem.Value f(String value) {
		return ValueConverter.objectToValue(value);
	}
}
