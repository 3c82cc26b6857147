package com.google.tagmanager;

/** Stand-in for a tag manager library runtime interface, as an and aq use it: a() its resource, b() the current event name. */
interface cz {
	ResourceUtil.c a();

	String b();
}
