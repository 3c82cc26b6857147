/*
 * ENDS_WITH predicate for dj: returns value.endsWith(pattern), so matching is case-sensitive and
 * an empty pattern matches every value.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class al extends dj {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.ENDS_WITH.toString();
	}

	public al() {
		super(a);
	}

	@Override
	protected boolean a(String value, String pattern, Map<String, TypeSystem.Value> properties) {
		return value.endsWith(pattern);
	}
}
