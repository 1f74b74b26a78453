/*
 * Serves a request for kanban velocity chart data and returns either a JSON task result or null
 * once an HTTP error has already been sent. The REST connection check runs first, then the request
 * parameters are checked against paramValidationRules, and the checked values are copied onto a
 * new TaskGetKanbanVelocityChartData. The task runs through TaskOpHelper, synchronously or not as
 * executeSync says. Only a result that reports done is registered against the REST connection
 * before it is serialized, and any exception becomes the parent module's error string.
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
import com.teltetro.great.gadgets.common.tasks.TaskGetKanbanVelocityChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Each injected service is stored once by the constructor and then shared by every call to
 * execute, so one instance can serve many requests without keeping any per-request state in
 * fields.
 */
public class WsOpCalculateKanbanVelocity extends BaseWebserviceOperation {

    private final static Logger log = LoggerFactory.getLogger(WsOpCalculateKanbanVelocity.class);

    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private ResultsCacheService resultsCacheService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    public WsOpCalculateKanbanVelocity(
            WsModuleGadgetServices parentModule,
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
            SystemResourcesService systemResourcesService,
            TaskService taskService,
            ResultsCacheService resultsCacheService,
            LicenseService licenseService,
            SystemStatsService systemStatsService
    ) {
        // The base class receives the license and stats services; registerApiCall, used at the end
        // of execute, is inherited from it.
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * These constants are the keys both for the rule table below and for the typed getters on
     * ParamsValidationResult that execute calls, so a key read in execute needs a matching rule to
     * be validated.
     */
    public enum ParamKeys {
        executeSync,
        intervalStartDate,
        interval,
        integerResultCheckboxes,
        displayForLastIntervals,
        calculateForLastIntervals,
        calculationField,
        cacheDeletionThreshold,
        cbIncludeSubTasks,
        cbShowBacklogForecast,
        includeCurrentInterval, // not used
        cbIncludeCurrentInterval,
        specificStatuses,
        timeIntervalType,
        extraFilteringJQL
    };

    /**
     * Each rule gives a key, a display name, a value kind, a flag that is true for required values
     * and false for optional ones, and a size limit, for example 7*256 = 1792 for JQL text and
     * 16*256 = 4096 for the status list. The six data source rules are all optional here, and
     * HelpersWsOp.dataSourceInfoValidation reads them later.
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
                    ParamKeys.calculationField, "calculationField",
                    ParamValidationRule.Kind.StringParam, true, 256
            ),
            new ParamValidationRule(
                    ParamKeys.interval, "interval",
                    ParamValidationRule.Kind.LongParam, true, 120
            ),
            new ParamValidationRule(
                    ParamKeys.intervalStartDate, "intervalStartDate",
                    ParamValidationRule.Kind.StringParam, false, 120
            ),
            new ParamValidationRule(
                    ParamKeys.integerResultCheckboxes, "integerResultCheckboxes",
                    ParamValidationRule.Kind.LongParam, true, 120
            ),
            new ParamValidationRule(
                    ParamKeys.displayForLastIntervals, "displayForLastIntervals",
                    ParamValidationRule.Kind.LongParam, true, 20
            ),
            new ParamValidationRule(
                    ParamKeys.calculateForLastIntervals, "calculateForLastIntervals",
                    ParamValidationRule.Kind.LongParam, true, 20
            ),
            new ParamValidationRule(
                    ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold",
                    ParamValidationRule.Kind.LongParam, false, 20
            ),
            new ParamValidationRule(
                    ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.cbShowBacklogForecast, "cbShowBacklogForecast",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.cbIncludeCurrentInterval, "cbIncludeCurrentInterval",
                    ParamValidationRule.Kind.BooleanParam, false, 10
            ),
            new ParamValidationRule(
                    ParamKeys.specificStatuses, "specificStatuses",
                    ParamValidationRule.Kind.StringParam, false, 16*256
            ),
            new ParamValidationRule(
                    ParamKeys.timeIntervalType, "timeIntervalType",
                    ParamValidationRule.Kind.LongParam, false, 40
            ),
            new ParamValidationRule(
                    ParamKeys.extraFilteringJQL, "extraFilteringJQL",
                    ParamValidationRule.Kind.StringParam, false, 7*256
            )
    };

    /**
     * The returned string is the JSON body of the response, and null means an error response has
     * already been written, either by a validator or by the start-date check below.
     */
    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        // Calculates the kanban velocity chart data for the selected data source.
        String result;

        // The try block spans every step, including task setup and execution, so an unexpected
        // exception is turned into the handleException result instead of escaping from execute.
        try {
            // This check must come first, because its restConnectionParams are handed to the task
            // and are used again by registerApiCall once the task is done.
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            if (restParamsValidationResult == null) {
                // If validation failed REST client would have sent HTTP error to the user's browser.
                return null;
            }

            // Passing true for sendErrorResponse makes the validator write the error itself, which
            // is why a failed result only needs a plain return of null.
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

            // The task is created early so the switch on integerResultCheckboxes can set the
            // selected status ids on it directly.
            TaskGetKanbanVelocityChartData task = new TaskGetKanbanVelocityChartData();
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // The data source bean is built from the six data source parameters, and the sub-task
            // flag defaults to false when cbIncludeSubTasks is absent.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

            // DoneCriteria stays UNDEFINED for any checkbox value outside 1 to 4, including the
            // default 0 used when the parameter is not given.
            DoneCriteria doneCriteria = DoneCriteria.UNDEFINED;
            String statuses = ""; // If statuses aren't blank we set up a specific list to compare.
            switch (validationResults.getintegerParam(ParamKeys.integerResultCheckboxes, 0)) {
                case 1:
                    doneCriteria = DoneCriteria.STATUS_IN_CATEGORY_DONE;
                    break;
                case 2:
                    doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;
                    break;
                // Cases 3 and 4 both read specificStatuses; a blank value still sets the criterion
                // but leaves the task's selected status list unset.
                case 3:
                    doneCriteria = DoneCriteria.SPECIFIC_STATUSES;
                    statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                    if (StringUtils.isNotBlank(statuses)) {
                        task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                    }
                    break;
                case 4:
                    doneCriteria = DoneCriteria.REACHED_STATUSES;
                    statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                    if (StringUtils.isNotBlank(statuses)) {
                        task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                    }
                    break;
                default:
                    break;
            }

            task.setJiraRestService(jiraRestService);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            task.setDoneCriteria(doneCriteria);

            // Both interval counts come from required rules, so they have passed validation before
            // reaching the task.
            task.setNumberOfIntervalsToCalculateVelocity(
                    validationResults.getIntegerParam(ParamKeys.calculateForLastIntervals)
            );
            task.setNumberOfIntervalsToDisplayData(
                    validationResults.getIntegerParam(ParamKeys.displayForLastIntervals)
            );
            // interval is a required rule, which is what lets the start-date check below call
            // equals on this value without testing for null.
            Integer paramIntervalDuration = validationResults.getIntegerParam(ParamKeys.interval);
            task.setIntervalDuration(paramIntervalDuration);

            // When timeIntervalType is absent, UseMostRecentTimeIntervals is used, and the same
            // effective value is passed to the task further down.
            Integer timeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);
            int effectiveTimeIntervalType = (timeIntervalType != null) ?
                    timeIntervalType : TimeIntervalType.UseMostRecentTimeIntervals.getValue();

            // A start date is needed when intervals run since a date, or whenever the interval is
            // anything other than -28. For example, interval 14 with the default type requires it,
            // while interval -28 with the default type skips this block, so any start date that is
            // sent is ignored.
            boolean intervalStartDateIsRequired = (effectiveTimeIntervalType == TimeIntervalType.UsePastIntervalsSinceADate.getValue())
                    || (!paramIntervalDuration.equals(-28));

            if (intervalStartDateIsRequired) {
                String paramStartDate = validationResults.getStringParam(ParamKeys.intervalStartDate);
                // A missing or blank start date ends the request here with status 400, before any
                // task is run.
                if (StringUtils.isBlank(paramStartDate)) {
                    final String errorMsg = "intervalStartDate is required";
                    log.error(errorMsg);
                    response.sendError(400, errorMsg);
                    return null;
                }
                task.setIntervalStartDate(paramStartDate);
            }

            task.setCalculationField(validationResults.getStringParam(ParamKeys.calculationField));

            task.setShowBacklogForecast(validationResults.getbooleanParam(ParamKeys.cbShowBacklogForecast, false));

            // An absent threshold is passed to the task as -1.
            Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            if (paramCacheDeletionThreshold == null) {
                paramCacheDeletionThreshold = -1L; // -1 when not provided
            }
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

            task.setIncludeCurrentInterval(validationResults.getbooleanParam(ParamKeys.cbIncludeCurrentInterval, false));
            task.setTimeIntervalType(effectiveTimeIntervalType);

            task.setResultsCacheService(resultsCacheService);
            task.setDataSourceInfo(dataSourceInfoBean);

            // executeSync defaults to false, and the choice between the two ways of running the
            // task is left to TaskOpHelper.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
            // Only a result that reports done is registered as an API call, so a result that is
            // not yet done is not counted.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // The message from the parent module becomes the response string, so a failure still
            // returns a value instead of throwing.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }
}
