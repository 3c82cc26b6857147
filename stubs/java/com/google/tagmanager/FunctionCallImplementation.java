package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Stand-in for the tag manager library's base of functions named by id and required keys. */
abstract class FunctionCallImplementation {
  FunctionCallImplementation(String functionId, String... requiredKeys) {
  }

  public abstract boolean isCacheable();

  public abstract TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters);
}
