/*
 * Function under the DEVICE_ID type name that returns the device's Settings.Secure android_id as a
 * dq.f value, or dq.i() when the lookup gives null.
 */
package com.google.tagmanager;

import android.content.Context;
import android.provider.Settings;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class ah extends ar {
	private static final String a;
	private final Context b;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.DEVICE_ID.toString();
	}

	public ah(Context context) {
		super(a);
		this.b = context;
	}

	@Override
	public boolean b() {
		return true;
	}

	@Override
	public TypeSystem.Value a(Map<String, TypeSystem.Value> properties) {
		String androidId = a(this.b);
		return androidId == null ? dq.i() : dq.f(androidId);
	}

	/**
	 * Being protected and non-final, this lookup can be overridden by a subclass. The default
	 * reads through the content resolver of the context passed in, on every evaluation.
	 */
	@com.google.android.gms.common.b.a
	protected String a(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), "android_id");
	}
}
