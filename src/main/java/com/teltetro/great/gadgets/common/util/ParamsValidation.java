package com.teltetro.great.gadgets.common.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Checks the request parameters against a set of rules and collects their typed values.
 */
public class ParamsValidation {

    /**
     * Stops at the first invalid parameter. With sendErrorResponse the error message is sent as a
     * 400 response, so the caller only has to stop (its operation returns null). The context is
     * handed to each rule (the calling module or operation, or null). Null rules mean no checks.
     */
    public static ParamsValidationResult validate(Object context,
                                                  ISBHttpServletRequest request,
                                                  ISBHttpServletResponse response,
                                                  ParamValidationRule[] rules,
                                                  boolean sendErrorResponse,
                                                  Logger log) {
        // On failure the result still holds the values of the rules before the failing one.
        Map<String, Object> params = new HashMap<>();

        if (rules != null) {
            for (ParamValidationRule rule : rules) {
                // Rules run in array order; with two rules of the same key name, a later non-null
                // value replaces the earlier one.
                ParamValidationResult result = rule.validate(request, context);

                if (!result.isValid) {
                    // log must not be null once a parameter is invalid.
                    log.error("Invalid web service parameter: " + result.errorMessage);
                    if (sendErrorResponse) {
                        response.sendError(400, result.errorMessage);
                    }
                    return new ParamsValidationResult(false, params, result.errorMessage);
                }

                if (result.value != null) {
                    params.put(rule.key.name(), result.value);
                }
            }
        }

        return new ParamsValidationResult(true, params, null);
    }
}
