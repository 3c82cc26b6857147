package com.google.analytics.containertag.common;

/** Stand-in for the tag manager library's parameter keys (only those the tree names). */
public enum Key {
  ADDITIONAL_PARAMS, DEFAULT_VALUE, FUNCTION_CALL_NAME, NAME, VALUE
}
