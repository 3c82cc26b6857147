package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Stand-in for a tag manager library base class, as al and am use it. */
abstract class dj {
	dj(String functionId) {
	}

	protected abstract boolean a(String value, String pattern, Map<String, TypeSystem.Value> properties);
}
