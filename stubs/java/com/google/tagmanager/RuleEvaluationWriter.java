package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

/** Stand-in for the tag manager library's rule evaluation writer: ad's writer as a TagInfo. */
class RuleEvaluationWriter extends ad implements TagInfo {
  RuleEvaluationWriter(MutableDebug.RuleEvaluationStepInfo stepInfo) {
    super(stepInfo);
  }
}
