/*
 * Lists the versions of one project whose names match an optional search term, and returns them as
 * a JSON string. The Jira REST connection parameters are checked first, then the request
 * parameters, and only after both pass does JiraRestService search the versions. The resulting
 * list is serialized with a date-time serializer. A failed check ends the call with null, and the
 * parent module turns any exception into the result.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpGetProjectVersions extends BaseWebserviceOperation
{
    /**
     * Both validation helpers and handleException write through this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpGetProjectVersions.class);
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    public WsOpGetProjectVersions(WsModuleGadgetServices parentModule,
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
     * executeSync here is also used as a key by WsOpGetProjectVersionById's rule table, so
     * renaming it affects that class too.
     */
    public static enum ParamKeys
    {
        executeSync,
        projectId,
        searchTerm;
    }

    /**
     * projectId is the only rule flagged true; searchTerm gets a larger limit, 256 against 100,
     * since it carries free text rather than an id.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]
    {
        // Common.
        new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
        // Specific to this WS operation.
        new ParamValidationRule(ParamKeys.projectId, "projectId", ParamValidationRule.Kind.StringParam, true, 100),
        new ParamValidationRule(ParamKeys.searchTerm, "searchTerm", ParamValidationRule.Kind.StringParam, false, 256),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException
    {
        String result;
        try
        {
            // This check comes first because the Jira search needs its restConnectionParams; when
            // it returns null, execute returns null and the parameters are never read.
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(this.parentModule, this.persistenceService, request, response, WsOpGetProjectVersions.log);
            if (restParamsValidationResult == null)
                return null;

            // The rules run against the request only after the connection check passes, and any
            // failure makes execute return null without a search.
            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, WsOpGetProjectVersions.paramValidationRules, true, WsOpGetProjectVersions.log);
            if (!validationResults.areValid)
                return null;

            String projectId = validationResults.getStringParam(ParamKeys.projectId);
            // searchTerm is read even though its rule's flag is false; the value is passed on as
            // returned.
            String searchTerm = validationResults.getStringParam(ParamKeys.searchTerm);

            // Project id and pattern go straight to the search together with a literal 0 as the
            // third argument, for example projectId=10200 with searchTerm "2.".
            List<VersionBean> versions = this.jiraRestService.searchProjectVersionsByPattern(projectId, searchTerm, 0, restParamsValidationResult.restConnectionParams);
            // The whole list is serialized, so when nothing matches the JSON is whatever the
            // serializer produces for an empty list.
            result = Util.webServiceResultToJSONStringWithDateTimeSerializer(versions);
        }
        catch (Exception ex)
        {
            // Exceptions from validation, the search or serialization are handed to the parent
            // module, and the string it returns becomes the result.
            result = this.parentModule.handleException("Unhandled exception while verifying filter", ex, WsOpGetProjectVersions.log);
        }
        return result;
    }
}
