package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.MutableTypeSystem;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for a tag manager library writer (ds) over a debug value; a(TypeSystem.Value) copies a value into one. */
class ae implements ds {
	private final MutableTypeSystem.Value a;

	ae(MutableTypeSystem.Value value) {
		this.a = value;
	}

	static MutableTypeSystem.Value a(TypeSystem.Value value) {
		return new MutableTypeSystem.Value(value.getValue());
	}
}
