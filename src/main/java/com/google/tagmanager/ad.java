/*
 * Wraps a RuleEvaluationStepInfo: a(set) adds each function call after converting it with ac.a,
 * and a() wraps the step info's k() in a new ac on every call.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

import java.util.Set;

class ad implements cy {
	private MutableDebug.RuleEvaluationStepInfo a;

	public ad(MutableDebug.RuleEvaluationStepInfo stepInfo) {
		this.a = stepInfo;
	}

	@Override
	public void a(Set<ResourceUtil.a> set) {
		for (ResourceUtil.a functionCall : set) {
			this.a.a(ac.a(functionCall));
		}
	}

	@Override
	public cu a() {
		return new ac(this.a.k());
	}
}
