/*
 * Looks up a data layer value by the path named in the NAME parameter, falling back to the
 * DEFAULT_VALUE parameter and then to the converter's default value.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.containertag.common.Key;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

/**
 * Macro function used to resolve a value from the data layer, falling back to a default value.
 */
class CustomVarMacro extends FunctionCallImplementation {

  private static final String ID = FunctionType.CUSTOM_VAR.toString();
  private static final String NAME = Key.NAME.toString();
  private static final String DEFAULT_VALUE = Key.DEFAULT_VALUE.toString();

  private final DataLayer dataLayer;

  public static String getFunctionId() {
    return ID;
  }

  public CustomVarMacro(DataLayer dataLayer) {
    super(ID, NAME);
    this.dataLayer = dataLayer;
  }

  public static String getNameString() {
    return NAME;
  }

  public static String getDefaultValueString() {
    return DEFAULT_VALUE;
  }

  /**
   * Not cacheable, because the data layer can change between evaluations while the parameters stay
   * the same.
   */
  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters) {
    // DataLayer.get splits the name on dots, so "user.id" against {user: {id: 7}} finds 7 and
    // returns objectToValue(7); a missing level yields null and the fallbacks below.
    Object name = dataLayer.get(ValueConverter.asString(parameters.get(NAME)));
    return name == null ? parameters.get(DEFAULT_VALUE) == null
        ? ValueConverter.getDefaultValue() : parameters.get(DEFAULT_VALUE)
        : ValueConverter.objectToValue(name);
  }

}
