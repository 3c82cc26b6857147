/*
 * Wraps a ResolvedProperty: a pushed value is converted once with ae.a, stored on the property and
 * returned inside ae, so both hold the same converted object.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;
import com.google.analytics.midtier.proto.containertag.MutableTypeSystem;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

class ab implements ct {
	private MutableDebug.ResolvedProperty a;

	public ab(MutableDebug.ResolvedProperty property) {
		this.a = property;
	}

	@Override
	public ds a(TypeSystem.Value value) {
		MutableTypeSystem.Value pushValue = ae.a(value);
		this.a.a(pushValue);
		return new ae(pushValue);
	}
}
