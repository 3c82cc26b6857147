package com.google.tagmanager;

import java.util.Set;

/** Stand-in for a tag manager library writer interface, as ad implements it. */
interface cy {
	void a(Set<ResourceUtil.a> calls);

	cu a();
}
