/*
 * Wraps a macro evaluation's debug record so callers get writers for its rule and tag information,
 * a new writer per call.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

class MacroEvaluationInfoAdapter implements MacroEvaluationSource {

  private MutableDebug.MacroEvaluationInfo info;

  public MacroEvaluationInfoAdapter(MutableDebug.MacroEvaluationInfo info) {
    this.info = info;
  }

  @Override
  public RuleInfo getRuleInfo() {
    return new FunctionCallWriter(info.n());
  }

  @Override
  public TagInfo getTagInfo() {
    return new RuleEvaluationWriter(info.h());
  }

}
