/*
 * Function under the DEVICE_NAME type name that builds a display string from Build.MANUFACTURER
 * and Build.MODEL on every call.
 */
package com.google.tagmanager;

import android.os.Build;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class ai extends ar {
	private static final String a;

	public static String a() {
		return a;
	}

	static {
		a = FunctionType.DEVICE_NAME.toString();
	}

	public ai() {
		super(a);
	}

	@Override
	public boolean b() {
		return true;
	}

	@Override
	public TypeSystem.Value a(Map<String, TypeSystem.Value> properties) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Prefix the manufacturer unless the model already names it
		if (!model.startsWith(manufacturer) && !manufacturer.equals("unknown")) {
			// Manufacturer Acme with model X1 gives Acme X1, and model Acme X1 stays as it is.
			// startsWith is case-sensitive, so manufacturer acme with model Acme X1 still gives
			// acme Acme X1. A manufacturer of unknown is never prefixed.
			model = manufacturer + " " + model;
		}
		return dq.f(model);
	}
}
