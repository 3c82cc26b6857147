package com.google.analytics.containertag.common;

/** Stand-in for the tag manager library's function types (only those the tree names). */
public enum FunctionType {
  ADVERTISER_ID, CONSTANT, CONTAINS, CUSTOM_VAR, DEVICE_ID, DEVICE_NAME, ENDS_WITH, EQUALS, EVENT,
  FUNCTION_CALL, GREATER_EQUALS, GREATER_THAN, GTM_VERSION
}
