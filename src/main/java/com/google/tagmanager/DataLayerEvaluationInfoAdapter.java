/*
 * Wraps a data layer event's debug record so callers get writers for its rule and tag information.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

class DataLayerEvaluationInfoAdapter implements EvaluationInfoSource {

  private MutableDebug.DataLayerEventEvaluationInfo info;

  public DataLayerEvaluationInfoAdapter(MutableDebug.DataLayerEventEvaluationInfo info) {
    this.info = info;
  }

  @Override
  public RuleInfo getRuleInfo() {
    return new FunctionCallWriter(info.o());
  }

  @Override
  public TagInfo getTagInfo() {
    return new RuleEvaluationWriter(info.h());
  }
  
}
