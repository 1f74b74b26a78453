/*
 * Answers a project search request by checking the Jira REST connection, validating an optional
 * search term and calling JiraRestService.searchProjectsByPattern directly on the request thread.
 * The list of matching projects is serialized to JSON. Failed validation returns null, and any
 * exception is replaced by the module's error result. No task is created and no API call is
 * registered here, so the declared executeSync parameter is validated but never read.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.Project;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpSearchProjectsByPattern extends BaseWebserviceOperation {
    private static final Logger log = LoggerFactory.getLogger(WsOpGetFilterBasedGadgetData.class);
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    /**
     * Only the license and statistics services reach the base class. The remaining services are
     * stored, though execute uses only the module, persistence and REST services.
     */
    public WsOpSearchProjectsByPattern(WsModuleGadgetServices parentModule,
                                       PersistenceService persistenceService, JiraRestService jiraRestService,
                                       SystemResourcesService systemResourcesService,
                                       TaskService taskService,
                                       LicenseService licenseService,
                                       SystemStatsService systemStatsService) {
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
    }

    public enum ParamKeys {
        executeSync,
        searchTerm
    }

    /**
     * Both parameters are optional: executeSync is a boolean of at most 10 characters, and
     * searchTerm is a string of at most 256.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(ParamKeys.executeSync,
                    "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.searchTerm,
                    "searchTerm", ParamValidationRule.Kind.StringParam, false, 256),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            final JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            // A null result from the connection check ends the request with null before any
            // parameter is validated.
            if (restParamsValidationResult == null) return null;

            final ParamsValidationResult validationResults = ParamsValidation.validate(
                    null, request, response,
                    paramValidationRules,
                    true,
                    log);

            if (!validationResults.areValid) return null;

            // searchTerm is passed to the REST service unchanged, together with a literal 0 as the
            // third argument.
            final String searchTerm = validationResults.getStringParam(ParamKeys.searchTerm);

            /* Synchronous request */
            final List<Project> projects = jiraRestService.searchProjectsByPattern(
                    restParamsValidationResult.restConnectionParams, searchTerm, 0);
            // The project list itself is serialized as the response; unlike the task-based
            // operations, it is not wrapped in a TaskResult.
            result = Util.webServiceResultToJSONString(projects);
        } catch (Exception ex) {
            // Any exception, including one from the REST call, becomes the module's error string
            // and is returned in place of the project list.
            result = parentModule.handleException("Unhandled exception while verifying filter", ex, log);
        }

        return result;
    }
}
