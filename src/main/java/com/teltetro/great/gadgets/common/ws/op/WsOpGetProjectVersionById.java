/*
 * Returns a single project version as a JSON string, looked up by the releaseId request parameter.
 * execute first checks the Jira REST connection parameters, then checks the request parameters
 * against paramValidationRules, then asks JiraRestService for the version and serializes it with a
 * date-time serializer. If either check fails, execute returns null, and the parent module turns
 * any exception into the result.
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
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpGetProjectVersionById extends BaseWebserviceOperation
{
    /**
     * Both validators and the exception handler receive this logger, so all log lines from this
     * operation are written through it.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpGetProjectVersions.class);
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    /**
     * licenseService and systemStatsService go only to the base class; the other five services are
     * kept in fields.
     */
    public WsOpGetProjectVersionById(WsModuleGadgetServices parentModule,
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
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

    /**
     * The enum constants are keys for reading validated values; executeSync is declared here, but
     * the rule below uses the executeSync key from WsOpGetProjectVersions.
     */
    public static enum ParamKeys
    {
        releaseId,
        executeSync;
    }

    /**
     * releaseId is read later through its own ParamKeys constant, so renaming that constant means
     * changing both this rule and the getStringParam call.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]
    {
        // Common.
        new ParamValidationRule(WsOpGetProjectVersions.ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
        // Specific to this WS operation.
        new ParamValidationRule(ParamKeys.releaseId, "releaseId", ParamValidationRule.Kind.StringParam, true, 100)
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException
    {
        String result;
        try
        {
            // This check runs first because its restConnectionParams are needed for the Jira call;
            // it is also given the response, and a null result ends execute with a null return.
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(this.parentModule, this.persistenceService, request, response, WsOpGetProjectVersionById.log);
            if (restParamsValidationResult == null)
                return null;

            // Any parameter that fails its rule makes areValid false, so execute returns null
            // before Jira is contacted.
            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, WsOpGetProjectVersionById.paramValidationRules, true, WsOpGetProjectVersionById.log);
            if (!validationResults.areValid)
                return null;

            String releaseId = validationResults.getStringParam(ParamKeys.releaseId);

            // The id is passed through unchanged, so a request with releaseId=10001 fetches that
            // one version over the connection from the first check.
            VersionBean version = this.jiraRestService.getVersionById(releaseId, restParamsValidationResult.restConnectionParams);
            result = Util.webServiceResultToJSONStringWithDateTimeSerializer(version);
        }
        catch (Exception ex)
        {
            // Exceptions from either validation, the Jira call or serialization all end here, and
            // the string that handleException returns becomes the return value.
            result = this.parentModule.handleException("Unhandled exception while verifying filter", ex, WsOpGetProjectVersionById.log);
        }
        return result;
    }
}
