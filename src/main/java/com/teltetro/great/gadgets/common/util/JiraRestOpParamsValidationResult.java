/*
 * Carries the connection parameters produced by validation back to the caller; the validation
 * result passed in is not stored.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.rest.client.RestConnectionParams;

public class JiraRestOpParamsValidationResult {
    public final RestConnectionParams restConnectionParams;

    public JiraRestOpParamsValidationResult(ParamsValidationResult validationResult, RestConnectionParams restConnectionParams) {
        this.restConnectionParams = restConnectionParams;
    }
}
