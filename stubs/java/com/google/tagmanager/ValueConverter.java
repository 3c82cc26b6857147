package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

/** Stand-in for the tag manager library's conversions between Java objects and TypeSystem.Value. */
final class ValueConverter {
  private static final TypeSystem.Value DEFAULT_VALUE = new TypeSystem.Value(null);

  private ValueConverter() {
  }

  /** The value that stands for "no value". */
  static TypeSystem.Value getDefaultValue() {
    return DEFAULT_VALUE;
  }

  static TypeSystem.Value objectToValue(Object object) {
    return new TypeSystem.Value(object);
  }

  static Object valueToObject(TypeSystem.Value value) {
    return value.getValue();
  }

  static String asString(TypeSystem.Value value) {
    Object object = valueToObject(value);
    return object == null ? "" : object.toString();
  }
}
