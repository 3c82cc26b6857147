package com.google.analytics.midtier.proto.containertag;

import java.io.Serializable;

/** Stand-in for the tag manager library's value record kept in debug records. */
public final class MutableTypeSystem {
  private MutableTypeSystem() {
  }

  public static final class Value implements Serializable {
    private final Object value;

    public Value(Object value) {
      this.value = value;
    }
  }
}
