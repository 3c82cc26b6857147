package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.List;
import java.util.Map;

class ac implements cu {
	MutableDebug.ResolvedRule a;
	cs b;
	cs c;
	cs d;
	cs e;

	class a implements cs {
		@com.google.android.gms.common.b.a
		List<MutableDebug.ResolvedFunctionCall> a;

		a(List<MutableDebug.ResolvedFunctionCall> calls) {
			this.a = calls;
		}

		/**
		 * Appends one converted call per element and labels it by position; with 3 calls and 2
		 * names, the third call gets the fallback label. Labels index the backing list by i, so
		 * they land on the appended calls only when that list starts empty.
		 */
		@Override
		public void a(List<ResourceUtil.a> collection, List<String> list) {
			int i = 0;
			while (i < collection.size()) {
				this.a.add(ac.a(collection.get(i)));
				// Calls without a matching name are labelled "Unknown"
				if (i < list.size()) {
					this.a.get(i).a(list.get(i));
				} else {
					this.a.get(i).a("Unknown");
				}
				i++;
			}
		}
	}

	public ac(MutableDebug.ResolvedRule resolvedRule) {
		this.a = resolvedRule;
		this.b = new a(this.a.N());
		this.c = new a(this.a.S());
		this.d = new a(this.a.D());
		this.e = new a(this.a.I());
	}

	@Override
	public cr a() {
		return new aa(this.a.s());
	}

	@Override
	public cr b() {
		return new aa(this.a.k());
	}

	@Override
	public cs c() {
		return this.b;
	}

	@Override
	public cs d() {
		return this.c;
	}

	@Override
	public cs e() {
		return this.d;
	}

	@Override
	public cs f() {
		return this.e;
	}

	@Override
	public void a(TypeSystem.Value value) {
		this.a.a(ae.a(value));
	}

	/**
	 * Adds one property per map entry, setting the key and then the ae-converted value; an empty
	 * map yields a call with no properties.
	 */
	public static MutableDebug.ResolvedFunctionCall a(ResourceUtil.a pushAfterEvaluate) {
		MutableDebug.ResolvedFunctionCall resolvedFunctionCall = MutableDebug.ResolvedFunctionCall.b();
		for (Map.Entry<String, TypeSystem.Value> entry : pushAfterEvaluate.b().entrySet()) {
			MutableDebug.ResolvedProperty resolvedProperty = MutableDebug.ResolvedProperty.b();
			resolvedProperty.a(entry.getKey());
			resolvedProperty.a(ae.a(entry.getValue()));
			resolvedFunctionCall.a(resolvedProperty);
		}
		return resolvedFunctionCall;
	}
}
