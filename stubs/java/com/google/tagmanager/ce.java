package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Stand-in for a tag manager library base class, as at and au use it. */
abstract class ce {
	ce(String functionId) {
	}

	protected abstract boolean a(dp left, dp right, Map<String, TypeSystem.Value> properties);
}
