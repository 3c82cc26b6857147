package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.containertag.common.Key;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.HashMap;
import java.util.Map;

/** Evaluates to a custom macro with a developer provided name. */
class FunctionCallMacro extends FunctionCallImplementation {
  /**
   * Interface used by developers to add implementations for custom macros.  {@link #execute}
   * will be called whenever the macro needs to be evaluated.
   */
  public interface FunctionExecutor {
    /**
     * Executes a custom user-defined name with given parameters.
     *
     * @param name the name of the custom function to be executed
     * @param parameters parameters that are needed to execute the custom function
     * @return the result of the custom function execution
     */
    Object execute(String name, Map<String, Object> parameters);
  };

  private static final String ID = FunctionType.FUNCTION_CALL.toString();
  private static final String CUSTOM_MACRO_NAME = Key.FUNCTION_CALL_NAME.toString();
  private static final String ADDITIONAL_PARAMS = Key.ADDITIONAL_PARAMS.toString();

  public static String getFunctionId() {
    return ID;
  }

  public static String getFunctionCallNameString() {
    return CUSTOM_MACRO_NAME;
  }

  public static String getAdditionalParamsString() {
    return ADDITIONAL_PARAMS;
  }

  private final FunctionExecutor mExecutor;

  public FunctionCallMacro(FunctionExecutor executor) {
    super(ID, CUSTOM_MACRO_NAME);
    this.mExecutor = executor;
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  public TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters) {
    // The name is the one required parameter, as passed to super.
    final String customMacroName = ValueConverter.asString(parameters.get(CUSTOM_MACRO_NAME));
    final Map<String, Object> params = new HashMap<String, Object>();
    final TypeSystem.Value additionalParams = parameters.get(ADDITIONAL_PARAMS);
    if (additionalParams != null) {
      final Object convertedParams = ValueConverter.valueToObject(additionalParams);
      // Anything other than a map aborts the call and returns the default value, without calling
      // the executor.
      if (!(convertedParams instanceof Map)) {
        DebugLog.warning("FunctionCallMacro: expected ADDITIONAL_PARAMS to be a map.");
        return ValueConverter.getDefaultValue();
      }

      // Convert keys to strings.
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) convertedParams).entrySet()) {
        // Keys are converted with toString, so two keys with the same string form collapse into
        // one, and the later entry wins. A null key would throw here.
        params.put(entry.getKey().toString(), entry.getValue());
      }
    }

    // Any exception from the executor or from converting its result is logged and turned into the
    // default value, so evaluation never fails because of custom code.
    try {
      final Object result = mExecutor.execute(customMacroName, params);
      return ValueConverter.objectToValue(result);
    } catch (Exception e) {
      DebugLog.warning("Custom macro/tag " + customMacroName + " threw exception " + e.getMessage());
      return ValueConverter.getDefaultValue();
    }
  }
}
