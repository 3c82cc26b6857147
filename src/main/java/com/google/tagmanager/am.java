/*
 * EQUALS predicate for dj: an exact, case-sensitive String.equals between value and pattern, so
 * abc tested against ABC gives false.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class am extends dj {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.EQUALS.toString();
	}

	public am() {
		super(a);
	}

	@Override
	protected boolean a(String value, String pattern, Map<String, TypeSystem.Value> map) {
		return value.equals(pattern);
	}
}
