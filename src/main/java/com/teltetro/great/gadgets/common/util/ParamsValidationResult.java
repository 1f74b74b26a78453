/*
 * Wraps the map that ParamsValidation.validate fills and offers typed getters over it. Each value
 * is stored as a String, Long, Float or Boolean object, set by its rule's kind. Every getter casts
 * the stored object, so reading a key with a getter of a different type throws ClassCastException.
 */
package com.teltetro.great.gadgets.common.util;

import java.util.Map;

/**
 * The typed parameter values of one request, looked up by the name of the key enum constant, so
 * keys of different enums with the same constant name read the same value. An absent parameter
 * reads as null, or as the given default.
 */
public class ParamsValidationResult {
    public final boolean areValid;
    public final String errorMessage;
    /**
     * Has no entry for an absent parameter. When areValid is false, it holds only the parameters
     * checked before the first invalid one.
     */
    private final Map<String, Object> params;

    public ParamsValidationResult(boolean areValid, Map<String, Object> params, String errorMessage) {
        this.areValid = areValid;
        this.params = params;
        this.errorMessage = errorMessage;
    }

    public String getStringParam(Enum key) {
        return (String) params.get(key.name());
    }

    public String getstringParam(Enum key, String defaultValue) {
        String value = getStringParam(key);
        return value != null ? value : defaultValue;
    }

    public String[] getStringParams(Enum... keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = getStringParam(keys[i]);
        }
        return values;
    }

    public Long getLongParam(Enum key) {
        // The value is cast to Number, so a FloatParam value read here is truncated; for example,
        // 2.9f gives 2.
        Number value = (Number) params.get(key.name());
        return value != null ? value.longValue() : null;
    }

    public Integer getIntegerParam(Enum key) {
        Number value = (Number) params.get(key.name());
        // intValue narrows the parsed long without a check; for example, 4294967297 reads as 1.
        return value != null ? value.intValue() : null;
    }

    public int getintegerParam(Enum key, int defaultValue) {
        Integer value = getIntegerParam(key);
        return value != null ? value : defaultValue;
    }

    public float getfloatParam(Enum key, float defaultValue) {
        Number value = (Number) params.get(key.name());
        return value != null ? value.floatValue() : defaultValue;
    }

    public boolean getbooleanParam(Enum key, boolean defaultValue) {
        Boolean value = (Boolean) params.get(key.name());
        return value != null ? value : defaultValue;
    }

    public boolean[] getbooleanParams(boolean defaultValue, Enum... keys) {
        boolean[] values = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = getbooleanParam(keys[i], defaultValue);
        }
        return values;
    }
}
