/*
 * Adapts a ResolvedFunctionCall: a(key) takes a property from the call's k(), sets its key and
 * wraps it in ab, while a(value) converts with ae.a before storing.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

class aa implements cr {
	private MutableDebug.ResolvedFunctionCall a;

	public aa(MutableDebug.ResolvedFunctionCall call) {
		this.a = call;
	}

	@Override
	public ct a(String key) {
		MutableDebug.ResolvedProperty property = this.a.k();
		property.a(key);
		return new ab(property);
	}

	@Override
	public void a(TypeSystem.Value value) {
		this.a.a(ae.a(value));
	}
}
