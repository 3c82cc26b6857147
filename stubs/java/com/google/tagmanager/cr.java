package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for a tag manager library writer interface, as aa implements it. */
interface cr {
	ct a(String key);

	void a(TypeSystem.Value value);
}
