/*
 * Tests whether one string occurs inside another, as the matching step of the base string-match
 * function.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Macro function used to check if a string contains another string.  */
class ContainsMacro extends StringMatchFunction {
  private static final String ID = FunctionType.CONTAINS.toString();

  public static String getFunctionId() {
    return ID;
  }

  public ContainsMacro() {
    super(ID);
  }

  @Override
  protected boolean matches(
      String arg0, String arg1, Map<String, TypeSystem.Value> optoins) {
    // Plain substring test: an empty arg1 always matches, and the options map is ignored.
    return arg0.contains(arg1);
  }
}
