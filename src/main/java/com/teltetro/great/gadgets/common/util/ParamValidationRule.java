package com.teltetro.great.gadgets.common.util;

import ws.ifs.ISBHttpServletRequest;

/**
 * How one request parameter is read: its request name, the type it is parsed to, whether it must
 * be present and its maximum length. The parsed value is stored under the name of the key.
 */
public class ParamValidationRule {

    public enum Kind {
        StringParam,
        LongParam,
        FloatParam,
        BooleanParam
    }

    protected final Enum key;
    protected final String name;
    protected final Kind kind;
    protected final boolean isRequired;
    protected final int maxLength;

    public ParamValidationRule(Enum key, String name, Kind kind, boolean isRequired, int maxLength) {
        this.key = key;
        this.name = name;
        this.kind = kind;
        this.isRequired = isRequired;
        this.maxLength = maxLength;
    }

    public static String generateParamRequiredErrorMessage(String paramName) {
        return paramName + " is required";
    }

    /**
     * An absent or empty parameter is valid with a null value unless it is required. The context
     * is the object passed to ParamsValidation.validate; subclasses use it for their own checks.
     */
    public ParamValidationResult validate(ISBHttpServletRequest request, Object context) {
        String rawValue = request.getParameter(name);

        // A value of only spaces is not empty here and passes; a number then fails to parse, a
        // boolean reads false, and a string keeps its spaces.
        if (rawValue == null || rawValue.isEmpty()) {
            if (isRequired) {
                return new ParamValidationResult(false, null, generateParamRequiredErrorMessage(name));
            }
            return new ParamValidationResult(true, null, null);
        }

        // The length is checked before trimming, so surrounding spaces count against maxLength.
        if (rawValue.length() > maxLength) {
            return new ParamValidationResult(false, null,
                    name + " is too long (at most " + maxLength + " characters are allowed)");
        }

        // Numbers and booleans are parsed from the trimmed text; a StringParam value is stored
        // untrimmed.
        switch (kind) {
            case LongParam:
                try {
                    // A value outside the long range also throws NumberFormatException and gets
                    // the same message.
                    return new ParamValidationResult(true, Long.parseLong(rawValue.trim()), null);
                } catch (NumberFormatException e) {
                    return new ParamValidationResult(false, null, name + " must be an integer number");
                }
            case FloatParam:
                try {
                    return new ParamValidationResult(true, Float.parseFloat(rawValue.trim()), null);
                } catch (NumberFormatException e) {
                    return new ParamValidationResult(false, null, name + " must be a number");
                }
            case BooleanParam:
                // Never invalid: only "true", in any case, reads true; any other text reads false.
                return new ParamValidationResult(true, Boolean.parseBoolean(rawValue.trim()), null);
            default:
                return new ParamValidationResult(true, rawValue, null);
        }
    }
}
