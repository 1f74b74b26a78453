/*
 * Tells the caller whether a named Jira filter is accessible over the connection described by the
 * request. It validates the Jira REST connection and then the required filterName parameter. It
 * then calls JiraRestService.isFilterAccessible on the request thread and returns the boolean as
 * JSON. Failed validation returns null, and any exception becomes the module's error result.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpValidateFilter implements WebserviceOperation {
    private static final Logger log = LoggerFactory.getLogger(WsOpGetFilterBasedGadgetData.class);
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;

    public WsOpValidateFilter(WsModuleGadgetServices parentModule, PersistenceService persistenceService,
            JiraRestService jiraRestService) {
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
    }

    enum ParamKeys {
        filterName
    }

    /**
     * filterName is the only parameter and is required, up to 1024 characters; a request without
     * it fails validation, and the method returns null.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(ParamKeys.filterName,
                    "filterName", ParamValidationRule.Kind.StringParam, true, 1024),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            final JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            // Connection validation runs first, so a bad connection ends the request with null
            // before filterName is looked at.
            if (restParamsValidationResult == null) return null;

            final ParamsValidationResult validationResults = ParamsValidation.validate(
                    null, request, response,
                    paramValidationRules,
                    true,
                    log);

            if (!validationResults.areValid) return null;

            /* Synchronous request */
            final boolean isFilterAccessible = jiraRestService.isFilterAccessible(
                    restParamsValidationResult.restConnectionParams,
                    validationResults.getStringParam(ParamKeys.filterName));
            // The boolean itself is the whole response; no task is created and no API call is
            // registered.
            result = Util.webServiceResultToJSONString(isFilterAccessible);
        } catch (Exception ex) {
            result = parentModule.handleException("Unhandled exception while verifying filter", ex, log);
        }

        return result;
    }
}
