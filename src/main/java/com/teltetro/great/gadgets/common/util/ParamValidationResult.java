package com.teltetro.great.gadgets.common.util;

/**
 * The outcome of checking one request parameter: the typed value (null when the parameter is
 * absent) or the error message.
 */
public class ParamValidationResult {
    /**
     * A valid result with a null value means the parameter was absent; ParamsValidation then
     * stores nothing for it.
     */
    public final boolean isValid;
    public final Object value;
    public final String errorMessage;

    public ParamValidationResult(boolean isValid, Object value, String errorMessage) {
        this.isValid = isValid;
        this.value = value;
        this.errorMessage = errorMessage;
    }
}
