/*
 * Function under the GTM_VERSION type name whose b() returns true and whose a(properties) ignores
 * the map and returns a dq.f value of a fixed string.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class av extends ar {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.GTM_VERSION.toString();
	}

	public av() {
		super(a);
	}

	@Override
	public boolean b() {
		return true;
	}

	@Override
	public TypeSystem.Value a(Map<String, TypeSystem.Value> properties) {
		return dq.f("3.01");
	}
}
