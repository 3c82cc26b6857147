package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for a tag manager library writer interface, as ac implements it. */
interface cu {
	cr a();

	cr b();

	cs c();

	cs d();

	cs e();

	cs f();

	void a(TypeSystem.Value value);
}
