package com.google.tagmanager;

import java.util.List;

/** Stand-in for a tag manager library writer interface, as ac.a implements it. */
interface cs {
	void a(List<ResourceUtil.a> calls, List<String> names);
}
