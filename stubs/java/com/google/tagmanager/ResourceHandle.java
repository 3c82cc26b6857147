package com.google.tagmanager;

/** Stand-in for the tag manager library's resource handle, as DebugEventTracker implements it. */
interface ResourceHandle {
  MacroEvaluationSource getValue();

  EvaluationInfoSource getCallback();

  void release();
}
