/*
 * Handles a pivot-table gadget request by checking the Jira REST connection, validating the
 * request parameters against a fixed rule table, filling a TaskGetPivotTableGadgetData with the
 * values and running it through TaskOpHelper. The task runs synchronously or through the task
 * service, and its TaskResult is serialized to a JSON string. A failed validation step ends the
 * call with null, and any exception is turned into the module's error result. The REST call is
 * counted through the base class's registerApiCall, but only once the task result reports it is
 * done.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetPivotTableGadgetData;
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

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpPivotTable extends BaseWebserviceOperation {
    private static final Logger log = LoggerFactory.getLogger(WsOpPivotTable.class);

    private final WsModuleGadgetServices parentModule;
    private final PersistenceService persistenceService;
    private final JiraRestService jiraRestService;
    private final TaskService taskService;

    /**
     * Licensing and statistics services go to the base class; the system-resources service is
     * accepted but not kept by this operation.
     */
    public WsOpPivotTable(WsModuleGadgetServices parentModule, PersistenceService persistenceService,
                          JiraRestService jiraRestService, TaskService taskService,
                          SystemResourcesService systemResourcesService, LicenseService licenseService,
                          SystemStatsService systemStatsService) {
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.taskService = taskService;
    }

    /**
     * Request parameter keys for this operation; the same constants serve as rule keys in the
     * table below and as lookup keys on the validation result.
     */
    public enum ParamKeys {
        executeSync,
        fieldIds,
        cbIncludeSubTasks,
        usedFieldNames,
        fieldsDisplayMode,
        extraFilteringJQL
    }

    /**
     * Each rule takes a key, a request parameter name, a kind, a required flag and a maximum
     * length. Every entry here is optional, and string limits run from 256 characters for names
     * and ids to 4096 for the epic and initiative lists. The data-source keys come from
     * HelpersWsOp, whose filter helper later receives the whole validation result.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType,
                    "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName,
                    "filterName", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString,
                    "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId,
                    "queryId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics,
                    "epics", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives,
                    "initiatives", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.executeSync,
                    "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks,
                    "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.fieldIds,
                    "fieldIds", ParamValidationRule.Kind.StringParam, false, 2048),
            new ParamValidationRule(ParamKeys.usedFieldNames,
                    "usedFieldNames", ParamValidationRule.Kind.StringParam, false, 2048),
            new ParamValidationRule(ParamKeys.fieldsDisplayMode,
                    "fieldsDisplayMode", ParamValidationRule.Kind.StringParam, false, 2048),
            new ParamValidationRule(ParamKeys.extraFilteringJQL,
                    "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        try {
            // The Jira connection check runs before parameter validation. A null result means it
            // failed, and the method then returns null instead of a JSON body; the response object
            // has already been handed to the validator.
            final JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            if (restParamsValidationResult == null) return null;

            final ParamsValidationResult validationResults = ParamsValidation.validate(
                    null, request, response,
                    paramValidationRules,
                    true,
                    log);

            if (!validationResults.areValid) return null;

            final TaskGetPivotTableGadgetData task = new TaskGetPivotTableGadgetData();

            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            final String fieldIds = validationResults.getStringParam(ParamKeys.fieldIds);
            final String usedFieldNames = validationResults.getStringParam(ParamKeys.usedFieldNames);
            // Builds the data-source description from the HelpersWsOp keys validated above. The
            // sub-task flag is then set on it separately and is false when the parameter is
            // absent.
            final DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidationForFilters(
                    validationResults, log, response);
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

            task.setJiraRestService(jiraRestService);
            // The same connection parameters are given to the task twice: once as REST connection
            // parameters here and again through setParams below.
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            task.setDataSourceInfo(dataSourceInfoBean);

            // The gadget's configured field ids and the field names used in the pivot table are
            // passed on as the raw request strings, without parsing here.
            task.setIssueFieldIDsUsedInGadgetConfiguration(fieldIds);
            task.setFieldIDsUsedInPivotTable(usedFieldNames);
            task.setFieldsDisplayMode(validationResults.getStringParam(ParamKeys.fieldsDisplayMode));
            task.setParams(restParamsValidationResult.restConnectionParams);

            // executeSync defaults to false. The flag only tells TaskOpHelper how to run the task;
            // either way the returned TaskResult is what gets serialized.
            final boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            final TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // An API call is registered only for a done result. A result that is not done is still
            // returned as JSON but is not counted.
            if (taskResult.isDone()) registerApiCall(restParamsValidationResult.restConnectionParams);

            return Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // Any exception from validation, task setup or execution becomes the module's error
            // string, which is returned in place of the task result.
            return parentModule.handleException("Unhandled exception", ex, log);
        }
    }
}
