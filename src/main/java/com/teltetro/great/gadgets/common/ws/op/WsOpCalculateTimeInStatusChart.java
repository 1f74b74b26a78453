/*
 * Serves a request for time-in-status chart data and returns a JSON task result, or null once an
 * HTTP error has already been sent. It checks the REST connection, then the request parameters,
 * and configures a TaskGetTimeInStatusChartData from the data source, the weekend and sub-task
 * flags, the grouping field, what to measure, the status filter and a custom status list. The task
 * runs through TaskOpHelper, a result that reports done is registered against the REST connection,
 * and any exception is turned into the parent module's error string.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskGetTimeInStatusChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.TimeInStatusFilterOption;
import com.teltetro.great.gadgets.common.ws.enums.TimeInStatusWhatToMeasure;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * The services are stored once by the constructor and shared by every call to execute, so request
 * data lives only in local variables.
 */
public class WsOpCalculateTimeInStatusChart extends BaseWebserviceOperation {

    private final static Logger log = LoggerFactory.getLogger(WsOpCalculateTimeInStatusChart.class);

    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private ResultsCacheService resultsCacheService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    public WsOpCalculateTimeInStatusChart(
            WsModuleGadgetServices parentModule,
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
            SystemResourcesService systemResourcesService,
            TaskService taskService,
            ResultsCacheService resultsCacheService,
            LicenseService licenseService,
            SystemStatsService systemStatsService
    ) {
        // The base class receives the license and stats services and provides registerApiCall,
        // which execute uses after the task is done.
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * These constants key both the rule table and the typed lookups in execute.
     */
    public enum ParamKeys {
        executeSync,
        cbExcludeWeekends,
        cbIncludeSubTasks,
        groupByFieldId,
        whatToMeasure,
        filterStatuses,
        customStatuses,
        extraFilteringJQL
    };

    /**
     * Every rule here is optional because of the false flag, so each value read in execute must
     * allow for absence. Size limits follow the same scheme as elsewhere, for example 7*256 = 1792
     * for JQL text and 16*256 = 4096 for custom statuses.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType",
                    ParamValidationRule.Kind.StringParam, false, 256
            ),
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.filterName, "filterName",
                    ParamValidationRule.Kind.StringParam, false, 256
            ),
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString",
                    ParamValidationRule.Kind.StringParam, false, 7*256
            ),
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.queryId, "queryId",
                    ParamValidationRule.Kind.StringParam, false, 256
            ),
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.boardId, "boardId",
                    ParamValidationRule.Kind.LongParam, false, 20
            ),
            new ParamValidationRule(
                    HelpersWsOp.DataSourceParamKeys.teamId, "teamId",
                    ParamValidationRule.Kind.StringParam, false, 256
            ),
            new ParamValidationRule(
                    ParamKeys.executeSync, "executeSync",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.cbExcludeWeekends, "cbExcludeWeekends",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.groupByFieldId, "groupByFieldId",
                    ParamValidationRule.Kind.StringParam, false, 256
            ),
            new ParamValidationRule(
                    ParamKeys.whatToMeasure, "whatToMeasure",
                    ParamValidationRule.Kind.LongParam, false, 20
            ),
            new ParamValidationRule(
                    ParamKeys.filterStatuses, "filterStatuses",
                    ParamValidationRule.Kind.LongParam, false, 20
            ),
            new ParamValidationRule(
                    ParamKeys.customStatuses, "customStatuses",
                    ParamValidationRule.Kind.StringParam, false, 16*256
            ),
            new ParamValidationRule(
                    ParamKeys.extraFilteringJQL, "extraFilteringJQL",
                    ParamValidationRule.Kind.StringParam, false, 7*256
            )
    };

    /**
     * A null return means the REST check or the parameter validator has already written the error
     * response, and any other return value is the JSON body.
     */
    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        // Calculates the time in status chart data for the selected data source.

        String result;

        // The try block covers validation, setup and execution, so unexpected exceptions end in
        // handleException instead of propagating.
        try {
            // This check runs first because its restConnectionParams are needed both by the task
            // and by registerApiCall.
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            if (restParamsValidationResult == null) {
                // If validation failed REST client would have sent HTTP error to the user's browser.
                return null;
            }

            // The validator sends its own error response because sendErrorResponse is true, and
            // execute then only returns null.
            ParamsValidationResult validationResults = ParamsValidation.validate(
                    /* context */ null,
                    request,
                    response,
                    paramValidationRules,
                    /* sendErrorResponse */ true,
                    log
            );
            if (!validationResults.areValid) {
                // If validation failed it sent HTTP error to the user's browser.
                return null;
            }

            TaskGetTimeInStatusChartData task = new TaskGetTimeInStatusChartData();
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // The data source bean is built from the optional data source parameters, and the
            // sub-task flag defaults to false when absent.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

            task.setJiraRestService(jiraRestService);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            // The weekend flag defaults to false when cbExcludeWeekends is not sent.
            task.setExcludeWeekends(validationResults.getbooleanParam(ParamKeys.cbExcludeWeekends, false));
            task.setDataSourceInfo(dataSourceInfoBean);

            task.setGroupByFieldId(validationResults.getStringParam(ParamKeys.groupByFieldId));

            // whatToMeasure and filterStatuses are optional rules; an absent value falls through
            // to the default branch.
            Integer paramWhatToMeasure = validationResults.getIntegerParam(ParamKeys.whatToMeasure);
            // Objects.equals compares safely against a null Integer. A number that matches neither
            // enum value, for example one outside the known codes, also ends in TIME_IN_STATUS
            // instead of being rejected.
            TimeInStatusWhatToMeasure paramTimeInStatusWhatToMeasure = null;
            if (Objects.equals(paramWhatToMeasure, TimeInStatusWhatToMeasure.TIME_IN_STATUS_CATEGORY.getValue())) {
                paramTimeInStatusWhatToMeasure = TimeInStatusWhatToMeasure.TIME_IN_STATUS_CATEGORY;
            } else if (Objects.equals(paramWhatToMeasure, TimeInStatusWhatToMeasure.TIME_IN_COLUMNS_OF_THE_SELECTED_BOARD.getValue())) {
                paramTimeInStatusWhatToMeasure = TimeInStatusWhatToMeasure.TIME_IN_COLUMNS_OF_THE_SELECTED_BOARD;
            } else {
                paramTimeInStatusWhatToMeasure = TimeInStatusWhatToMeasure.TIME_IN_STATUS;
            }
            task.setWhatToMeasure(paramTimeInStatusWhatToMeasure);

            Integer paramFilterStatuses = validationResults.getIntegerParam(ParamKeys.filterStatuses);
            TimeInStatusFilterOption paramTimeInStatusFilterOption = null;
            // Like whatToMeasure, any value that matches none of the three options, whether absent
            // or unknown, selects ALL_STATUSES, so the filter is never left null.
            if (Objects.equals(paramFilterStatuses, TimeInStatusFilterOption.ALL_STATUSES_EXCEPT.getValue())) {
                paramTimeInStatusFilterOption = TimeInStatusFilterOption.ALL_STATUSES_EXCEPT;
            } else if (Objects.equals(paramFilterStatuses, TimeInStatusFilterOption.ONLY_THESE_STATUSES.getValue())) {
                paramTimeInStatusFilterOption = TimeInStatusFilterOption.ONLY_THESE_STATUSES;
            } else if (Objects.equals(paramFilterStatuses, TimeInStatusFilterOption.ONLY_STATUSES_IN_THESE_STATUS_CATEGORIES.getValue())) {
                paramTimeInStatusFilterOption = TimeInStatusFilterOption.ONLY_STATUSES_IN_THESE_STATUS_CATEGORIES;
            } else {
                paramTimeInStatusFilterOption = TimeInStatusFilterOption.ALL_STATUSES;
            }
            task.setFilterOption(paramTimeInStatusFilterOption);

            // The ids are split as raw strings and are not converted to numbers. For example "3,4"
            // gives ["3", "4"], "3, 4" keeps the space in " 4", and a trailing comma adds no empty
            // entry because String.split drops trailing empty strings.
            String customStatusesParam = validationResults.getStringParam(ParamKeys.customStatuses);
            if (StringUtils.isNotBlank(customStatusesParam)) {
                // Comma separated list of status IDs.
                task.setCustomStatuses(Arrays.asList(customStatusesParam.split(",")));
            }

            // executeSync defaults to false, and TaskOpHelper decides how the task is run from
            // this flag.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
            // Only a result that reports done counts as an API call against the connection.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // The parent module's message becomes the returned string, so callers always receive a
            // value instead of an exception.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }
}
