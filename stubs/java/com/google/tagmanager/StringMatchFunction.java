package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Stand-in for the tag manager library's base of string-matching functions. */
abstract class StringMatchFunction {
  StringMatchFunction(String functionId) {
  }

  protected abstract boolean matches(String arg0, String arg1, Map<String, TypeSystem.Value> options);
}
