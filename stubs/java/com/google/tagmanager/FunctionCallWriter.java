package com.google.tagmanager;

import com.google.analytics.containertag.proto.MutableDebug;

/** Stand-in for the tag manager library's function call writer: aa's writer as a RuleInfo. */
class FunctionCallWriter extends aa implements RuleInfo {
  FunctionCallWriter(MutableDebug.ResolvedFunctionCall call) {
    super(call);
  }
}
