package com.google.tagmanager;

/** Stand-in for the tag manager library's macro evaluation source: the same members as EvaluationInfoSource. */
interface MacroEvaluationSource extends EvaluationInfoSource {
}
