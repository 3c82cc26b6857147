/*
 * Abstract base for the function classes that keeps a name and a set of required keys; subclasses
 * supply b() and a(Map).
 */
package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class ar {
	private static final String a_4 = "function";
	private final String c;
	private final Set<String> b;

	public static String e() {
		return a_4;
	}

	public String f() {
		return this.c;
	}

	public ar(String name, String... requiredKeys) {
		this.c = name;
		this.b = new HashSet<>(requiredKeys.length);
		for (String key : requiredKeys) {
			this.b.add(key);
		}
	}

	public Set<String> g() {
		return this.b;
	}

	/**
	 * With no required keys, containsAll is true for any set, even an empty one; duplicate keys
	 * given to the constructor collapse into one entry in the HashSet.
	 */
	boolean a(Set<String> runtimeKeys) {
		return runtimeKeys.containsAll(this.b);
	}

	public abstract boolean b();

	public abstract TypeSystem.Value a(Map<String, TypeSystem.Value> map);
}
