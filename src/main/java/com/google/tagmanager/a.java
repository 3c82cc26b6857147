/*
 * Function registered under the ADVERTISER_ID type name; b() returns true, and a(properties)
 * ignores its argument and returns dq.i() on every call.
 */
package com.google.tagmanager;

import android.content.Context;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class a extends ar {
	private static final String a;
	private final Context b;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.ADVERTISER_ID.toString();
	}

	public a(Context context) {
		super(a);
		this.b = context;
	}

	@Override
	public boolean b() {
		return true;
	}

	@Override
	public TypeSystem.Value a(Map<String, TypeSystem.Value> properties) {
		return dq.i();
	}
}
