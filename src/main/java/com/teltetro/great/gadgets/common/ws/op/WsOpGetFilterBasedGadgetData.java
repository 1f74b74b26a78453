/*
 * Handles one request for gadget data drawn from a filter, JQL or query data source and returns
 * the task result as JSON. It checks the Jira connection parameters, validates the shared
 * data-source parameters together with this operation's own ones, and builds a DataSourceInfoBean
 * through HelpersWsOp. That bean and the formula, calculation field, transformation and extra JQL
 * go onto a fresh TaskGetFilterBasedGadgetData, which TaskOpHelper runs synchronously or not. A
 * null return means an error has already been written to the response.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetFilterBasedGadgetData;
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

/**
 * Keeps only the services injected at construction; each call to execute creates its own task.
 */
public class WsOpGetFilterBasedGadgetData extends BaseWebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetFilterBasedGadgetData.class);
    private SystemResourcesService systemResourcesService;
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private TaskService taskService;

    public WsOpGetFilterBasedGadgetData(
            WsModuleGadgetServices parentModule,
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
            TaskService taskService,
            SystemResourcesService systemResourcesService,
            LicenseService licenseService,
            SystemStatsService systemStatsService
    ) {
        super(licenseService, systemStatsService);

        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
    }


    /**
     * Holds only this operation's own keys; the data-source keys come from
     * HelpersWsOp.DataSourceParamKeys, so the rule table mixes the two enum types.
     */
    public enum ParamKeys {
        formula,
        calculationField,
        transformationExpression,
        executeSync,
        extraFilteringJQL
    }

    /**
     * The four data-source parameters are optional here; of this operation's own parameters only
     * formula is required.
     */
    static ParamValidationRule[] paramValidationRules = {
            // filter
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),

            // query
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId, "queryId", ParamValidationRule.Kind.StringParam, false, 256),

            // other specific params
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule (ParamKeys.formula, "formula", ParamValidationRule.Kind.StringParam, true, 10240),
            new ParamValidationRule (ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule (ParamKeys.transformationExpression, "transformationExpression", ParamValidationRule.Kind.StringParam, false, 1024),
            new ParamValidationRule (ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
    };


    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        // Starts as null, but the try block or the catch assigns it on every path that reaches the
        // final return.
        String result = null;

        try {
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(
                            parentModule,
                            persistenceService,
                            request, response, log
                    );
            if (restParamsValidationResult == null) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // -------------------------------------------------------------
            // params extraction and validation
            // -------------------------------------------------------------
            ParamsValidationResult validationResults =
                    ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            if (!validationResults.areValid) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // -----------------------------------------
            // now actual work
            // -----------------------------------------
            TaskGetFilterBasedGadgetData task = new TaskGetFilterBasedGadgetData();

            // Builds the data-source description from the validated data-source parameters; the
            // response is passed in as well as the log.
            DataSourceInfoBean dataSourceInfoBean =
                    HelpersWsOp.dataSourceInfoValidationForFilters(
                            validationResults, log, response
                    );

            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));
            task.setSystemResourcesService(systemResourcesService);
            // transformationExpression and calculationField default to an empty string rather than
            // null, while formula is required and so is non-null.
            task.setMathTransform(validationResults.getstringParam(ParamKeys.transformationExpression, ""));
            task.setJiraRestService(jiraRestService);
            task.setParentModule(parentModule);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            task.setCalculationField(validationResults.getstringParam(ParamKeys.calculationField, ""));
            task.setFormula(validationResults.getStringParam(ParamKeys.formula));

            // Subtasks are always included for this operation; the request has no parameter that
            // controls it.
            dataSourceInfoBean.setIncludeSubTasks(true);
            task.setDataSourceInfo(dataSourceInfoBean);

//        -----------------------------------------
//        Running the actual task
//        -----------------------------------------
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            // executeSync defaults to false; TaskOpHelper returns the TaskResult for the chosen
            // mode.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // The API call is registered only when the task is done; an unfinished result is still
            // returned as JSON.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // Any exception in the try block becomes the returned text through the parent module.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }

}
