package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Stand-in for the tag manager library's resource types, nested as the callers name them. */
class ResourceUtil {
  /** A function call: its properties by key. */
  static class a {
    private final Map<String, TypeSystem.Value> a;

    a(Map<String, TypeSystem.Value> properties) {
      this.a = properties;
    }

    Map<String, TypeSystem.Value> b() {
      return a;
    }
  }

  /** A loaded resource. */
  static class c {
  }
}
