package com.google.tagmanager;

/**
 * Source of rule and tag information.
 */
interface EvaluationInfoSource {

  /**
   * Both return writers that record into a debug proto.
   */
  RuleInfo getRuleInfo();
  TagInfo getTagInfo();

}
