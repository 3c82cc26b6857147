package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for a tag manager library writer interface, as ab implements it. */
interface ct {
	ds a(TypeSystem.Value value);
}
