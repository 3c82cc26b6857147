/*
 * Evaluates a macro to whatever value was supplied under the VALUE parameter, unchanged.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.containertag.common.Key;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/** Always evaluates to a constant value.  */
class ConstantMacro extends FunctionCallImplementation {
  private static final String ID = FunctionType.CONSTANT.toString();
  private static final String VALUE = Key.VALUE.toString();

  public static String getFunctionId() {
    return ID;
  }

  public ConstantMacro() {
    super(ID, VALUE);
  }

  public static String getValueString() {
    return VALUE;
  }

  /**
   * Cacheable because the result depends only on the parameters passed in.
   */
  @Override
  public boolean isCacheable() {
    return true;
  }

  @Override
  public TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters) {
    // Returns null when the VALUE key is absent from the map; no default is substituted.
    return parameters.get(VALUE);
  }
}
