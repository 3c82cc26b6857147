/*
 * Function under the EVENT type name. Its b() returns false, and a(properties) reads b() from the
 * runtime on each call, yielding dq.i() when that is null and dq.f of the name otherwise.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class aq extends ar {
	private static final String a;
	private final cz b;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.EVENT.toString();
	}

	public aq(cz runtime) {
		super(a);
		this.b = runtime;
	}

	@Override
	public boolean b() {
		return false;
	}

	@Override
	public TypeSystem.Value a(Map<String, TypeSystem.Value> properties) {
		String eventName = this.b.b();
		return eventName == null ? dq.i() : dq.f(eventName);
	}
}
