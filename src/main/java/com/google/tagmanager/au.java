/*
 * GREATER_THAN predicate for ce: true only when left.a(right) is positive, so a result of 0 fails
 * here, though it passes the greater-or-equal variant.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class au extends ce {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.GREATER_THAN.toString();
	}

	public au() {
		super(a);
	}

	@Override
	protected boolean a(dp left, dp right, Map<String, TypeSystem.Value> map) {
		return left.a(right) > 0;
	}
}
