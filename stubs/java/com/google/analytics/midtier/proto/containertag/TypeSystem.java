package com.google.analytics.midtier.proto.containertag;

/** Stand-in for the tag manager library's value type: a Value holds one Java value. */
public final class TypeSystem {
  private TypeSystem() {
  }

  public static final class Value {
    private final Object value;

    public Value(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }
  }
}
