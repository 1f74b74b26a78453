/*
 * Serves one web-service request that builds and runs a TaskComputeWbs task. execute first checks
 * the Jira REST connection parameters, then checks the request parameters against
 * paramValidationRules, and returns null at once if either check fails. Otherwise it fills the
 * task with the data source, status-category filters, display mode and link options read from the
 * validated values, and adds the shared services. It then hands the task to TaskOpHelper and turns
 * the resulting TaskResult into a JSON string. Any exception along the way is replaced by the
 * string from the parent module's handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskComputeWbs;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.WbsDisplayMode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Each call to execute builds a fresh task, and the fields are only read after construction, so
 * requests share nothing but the injected services.
 */
public class WsOpComputeWbs
        extends BaseWebserviceOperation {

    /**
     * Set on every task this operation creates, along with the connection parameters validated for
     * that request.
     */
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;

    /**
     * Used to validate the connection parameters, set on the task, and used to turn exceptions
     * into the returned string.
     */
    private final WsModuleGadgetServices parentModule;

    /**
     * Only passed to the connection validation; the task never receives it.
     */
    private PersistenceService persistenceService;
    /**
     * Passed to TaskOpHelper together with the task and the executeSync flag.
     */
    private TaskService taskService;

    private final static Logger log = LoggerFactory.getLogger(WsOpComputeWbs.class);

    public WsOpComputeWbs(WsModuleGadgetServices parentModule,
                          PersistenceService persistenceService,
                          JiraRestService jiraRestService,
                          TaskService taskService,
                          SystemResourcesService systemResourcesService,
                          LicenseService licenseService,
                          SystemStatsService systemStatsService) {

        // The license and stats services go to the base class, which supplies the registerApiCall
        // used once a task reports done.
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.jiraRestService = jiraRestService;
        this.persistenceService = persistenceService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
    }

    /**
     * Keys for this operation's own parameters; the data-source keys come from
     * HelpersWsOp.DataSourceParamKeys and share the same rule table.
     */
    public enum ParamKeys {
        savedFilter,
        includeToDoStatusCategory,
        includeInProgressStatusCategory,
        includeDoneStatusCategory,
        executeSync,
        displayMode,
        extraFilteringJQL,
        selectedLinkTypes,
        linkedIssueDepth,
        fieldsToDisplay,
        showWebLinks
    }

    /**
     * One rule per accepted parameter: a key, a name, the value kind, a flag and a number. Every
     * rule here passes false for the flag, whereas the boardId rule of WsOpGetBoardNameById passes
     * true. The HelpersWsOp entries are read by dataSourceInfoValidationForFilters, not directly
     * by execute.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics, "epics", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives, "initiatives", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.includeToDoStatusCategory, "isToDo", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.includeInProgressStatusCategory, "isInProgress", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.includeDoneStatusCategory, "isDone", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.savedFilter, "savedFilter", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.displayMode, "displayMode", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(ParamKeys.selectedLinkTypes, "selectedLinkTypes", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.linkedIssueDepth, "linkedIssueDepth", ParamValidationRule.Kind.LongParam, false, 2),
            new ParamValidationRule(ParamKeys.fieldsToDisplay, "fieldsToDisplay", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.showWebLinks, "showWebLinks", ParamValidationRule.Kind.BooleanParam, false, 10),
    };

    @Override
    public String execute(ISBHttpServletRequest request,
                          ISBHttpServletResponse response)
            throws IOException {

        String result = null;

        try {

            // Connection validation comes first and also receives the response. On a null result
            // execute returns null without validating parameters or touching the task service.
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            if (restParamsValidationResult == null)
                return null;

            // Request parameters are checked only after the connection check passes; when areValid
            // is false nothing is built or run.
            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);

            if (!validationResults.areValid)
                return null;

            TaskComputeWbs task = new TaskComputeWbs();
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // Builds the data-source description from the HelpersWsOp keys in the same validated
            // results; it also receives the response and logger.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidationForFilters(validationResults, log, response);

            String paramDisplayMode = validationResults.getStringParam(ParamKeys.displayMode);
            // The raw string is mapped through WbsDisplayMode.fromKeyToValue, so the task gets the
            // enum value rather than the request text.
            WbsDisplayMode displayMode = WbsDisplayMode.fromKeyToValue(paramDisplayMode);
            task.setDataSourceInfo(dataSourceInfoBean);

            // All three categories default to true, so a request that sends none of these flags
            // includes to-do, in-progress and done issues alike.
            task.setIncludeToDoStatusCategory(validationResults.getbooleanParam(ParamKeys.includeToDoStatusCategory, true));
            task.setIncludeInProgressStatusCategory(validationResults.getbooleanParam(ParamKeys.includeInProgressStatusCategory, true));
            task.setIncludeDoneStatusCategory(validationResults.getbooleanParam(ParamKeys.includeDoneStatusCategory, true));

            // Sets the shared services and this request's validated connection parameters on the
            // task before it is executed.
            task.setJiraRestService(jiraRestService);
            task.setParentModule(parentModule);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            task.setSystemResourcesService(systemResourcesService);
            task.setDisplayMode(displayMode);

            task.setSelectedLinkTypes(validationResults.getStringParam(ParamKeys.selectedLinkTypes));
            // The depth defaults to 1 when absent; its rule is a LongParam, but the value is read
            // as an integer.
            task.setLinkedIssueDepth(validationResults.getintegerParam(ParamKeys.linkedIssueDepth, 1));
            task.setFieldsToDisplay(validationResults.getStringParam(ParamKeys.fieldsToDisplay));
            // Web links stay out unless the request sets showWebLinks.
            task.setShowWebLinks(validationResults.getbooleanParam(ParamKeys.showWebLinks, false));

            // Defaults to false when absent; the flag goes unchanged to TaskOpHelper.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);

            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // The API call is registered only when the returned result reports done, so a result
            // that is not yet done when execute returns is not counted here.
            if (taskResult.isDone())
                registerApiCall(restParamsValidationResult.restConnectionParams);

            // The TaskResult is returned as JSON whether or not it is done.
            result = Util.webServiceResultToJSONString(taskResult);

        } catch (Exception ex) {

            // Catches any exception from validation, task setup or execution; the string from
            // handleException is returned in place of the JSON.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }

}
