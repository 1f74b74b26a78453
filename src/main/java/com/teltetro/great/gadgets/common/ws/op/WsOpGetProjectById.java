/*
 * Looks up a single project by its id through JiraRestService and returns it serialized as JSON.
 * It first checks the Jira connection parameters, then validates the request parameters, and then
 * calls the service directly in the request thread rather than through a task. A null return means
 * an error has already been written to the response, and exceptions are turned into the returned
 * text by the parent module.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Stores the injected services; execute uses the parent module, the persistence service for
 * connection validation, and the REST service.
 */
public class WsOpGetProjectById extends BaseWebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetProjectById.class);
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    public WsOpGetProjectById(
            WsModuleGadgetServices parentModule, PersistenceService persistenceService,
            JiraRestService jiraRestService, SystemResourcesService systemResourcesService, TaskService taskService,
            LicenseService licenseService,
            SystemStatsService systemStatsService
    ) {
        super(licenseService, systemStatsService);

        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
    }

    public enum ParamKeys {
        projectId,

        executeSync
    }

    /**
     * projectId is the only required parameter and is validated as a string, so it is non-null in
     * execute.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(WsOpGetProjectVersions.ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule(ParamKeys.projectId, "projectId", ParamValidationRule.Kind.StringParam, true, 100),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(
                            parentModule,
                            persistenceService,
                            request, response, log
                    );
            // The connection check must succeed first, because its restConnectionParams are what
            // the project lookup uses.
            if (restParamsValidationResult == null) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // -------------------------------------------------------------
            // params extraction and validation
            // -------------------------------------------------------------
            ParamsValidationResult validationResults =
                    ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            // Returns without a body once validation has failed and the validator has already sent
            // the error.
            if (!validationResults.areValid) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // -----------------------------------------
            // now actual work
            // -----------------------------------------
            String projectId = validationResults.getStringParam(ParamKeys.projectId);
            // The id is passed to the service as the string received, with no numeric parsing
            // here.
            Project project = jiraRestService.getProjectById(projectId, restParamsValidationResult.restConnectionParams);

            // The project bean returned by the service is serialized directly, with no wrapping in
            // a TaskResult.
            result = Util.webServiceResultToJSONString(project);
        } catch (Exception ex) {
            // Failures from the lookup or from serialization are routed to handleException, whose
            // return value becomes the response text.
            result = parentModule.handleException("Unhandled exception while verifying filter", ex, log);
        }

        return result;
    }

}
