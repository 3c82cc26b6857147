/*
 * GREATER_EQUALS predicate for ce: true when left.a(right) returns zero or a positive number, so
 * results of 0 and 3 both pass while -1 fails.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class at extends ce {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.GREATER_EQUALS.toString();
	}

	public at() {
		super(a);
	}

	@Override
	protected boolean a(dp left, dp right, Map<String, TypeSystem.Value> map) {
		return left.a(right) >= 0;
	}
}
