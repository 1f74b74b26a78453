/*
 * Handles a web-service request for cycle-time trend chart data. It first checks the remote
 * connection parameters, then checks the request parameters against a static rule table. It turns
 * the string parameters into enums, ids and defaults, and loads them all into a
 * TaskGetCycleTimeTrendChartData. The task then runs synchronously or through the task service,
 * and the TaskResult comes back as a JSON string. The services stored at construction are the only
 * shared state, and the task must be fully configured before TaskOpHelper.execute is called.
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
import com.teltetro.great.gadgets.common.tasks.TaskGetCycleTimeTrendChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.BehaviorInCaseOfMultipleCycles;
import com.teltetro.great.gadgets.common.ws.enums.CycleFinishCriteria;
import com.teltetro.great.gadgets.common.ws.enums.CycleStartCriteria;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * One instance holds the injected services, and execute builds a fresh task on each call, so no
 * request-specific state is kept in fields between calls.
 */
public class WsOpCalculateCycleTimeTrend extends BaseWebserviceOperation {
    /**
     * Handed to the validation helpers and to the exception handler, so their messages are logged
     * under this class.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpCalculateCycleTimeTrend.class);

    
    /**
     * Used twice: to validate the remote connection parameters, and to turn any exception thrown
     * during execute into the returned string.
     */
    private WsModuleGadgetServices parentModule;
    
    /**
     * Only passed to JiraRestOpParamsValidation while the connection parameters are validated.
     */
    private PersistenceService persistenceService;
    
    /**
     * Used here to shift interval end dates into the remote server time zone, and also handed to
     * the task for its own remote calls.
     */
    private JiraRestService jiraRestService;
    
    /**
     * Not used directly by this operation; it is passed to the task so the task can save its
     * results to the cache.
     */
    private ResultsCacheService resultsCacheService;
    
    private SystemResourcesService systemResourcesService;
    
    /**
     * Passed to TaskOpHelper together with the task and the executeSync flag.
     */
    private TaskService taskService;
    
    /**
     * Constructor
     */
    public WsOpCalculateCycleTimeTrend(WsModuleGadgetServices parentModule, 
            PersistenceService persistenceService, JiraRestService jiraRestService, 
            SystemResourcesService systemResourcesService, TaskService taskService, 
            ResultsCacheService resultsCacheService, LicenseService licenseService, 
            SystemStatsService systemStatsService) {
        
        // The base class receives the license and stats services; registerApiCall, called after a
        // completed task, is inherited from it.
        super(licenseService, systemStatsService);
        
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
        this.resultsCacheService = resultsCacheService;
    }


    
    
    
    /**
     * Keys for this operation's own parameters. Each rule below pairs a key with a request name
     * spelled identically, and execute reads values back with these same keys.
     */
    public enum ParamKeys {
        intervalEndDate,
        interval,
        cbShowDataTable,
        unitMeasure,
        radioCycleStartCriteria,
        selectedStartStatus,
        radioCycleFinishCriteria,
        selectedFinishStatus,
        displayForLastIntervals,
        cacheDeletionThreshold,
        cbExcludeWeekends,
        cbIncludeSubTasks,
        occurrenceToUseInCaseOfMultipleStartStatusEntries,
        occurrenceToUseInCaseOfMultipleFinishStatusEntries,
        behaviorInCaseOfMultipleCycles,
        cbIncludeCurrentInterval,
        executeSync,
        extraFilteringJQL
    }
    
    
    /**
     * Checked by ParamsValidation before any value is read. The fourth argument is true only for
     * intervalEndDate, interval, unitMeasure and displayForLastIntervals, and execute dereferences
     * or unboxes exactly those without null checks. The final number varies by parameter: 1792 for
     * both JQL strings, 256 or 120 for other strings, 20 or 10 for numeric and boolean ones. The
     * data source keys come from HelpersWsOp, so HelpersWsOp.dataSourceInfoValidation can read
     * them from the same validation result.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {
        
        // data source (DataSourceParamKeys)
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType",
                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName",
                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString",
                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId, "queryId",
                ParamValidationRule.Kind.StringParam, false, 256),
        
        // Agile
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.boardId, "boardId",
                ParamValidationRule.Kind.LongParam, false, 20),
        new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.teamId, "teamId",
                ParamValidationRule.Kind.StringParam, false, 256),
        
        // execute sync
        new ParamValidationRule(ParamKeys.executeSync, "executeSync",
                ParamValidationRule.Kind.BooleanParam, false, 10),
        
        new ParamValidationRule(ParamKeys.intervalEndDate, "intervalEndDate",
                ParamValidationRule.Kind.StringParam, true, 120),
        new ParamValidationRule(ParamKeys.interval, "interval",
                ParamValidationRule.Kind.LongParam, true, 120),
        new ParamValidationRule(ParamKeys.cbShowDataTable, "cbShowDataTable",
                ParamValidationRule.Kind.BooleanParam, false, 20),
        new ParamValidationRule(ParamKeys.unitMeasure, "unitMeasure",
                ParamValidationRule.Kind.StringParam, true, 120),
        new ParamValidationRule(ParamKeys.radioCycleStartCriteria, "radioCycleStartCriteria",
                ParamValidationRule.Kind.StringParam, false, 120),
        new ParamValidationRule(ParamKeys.radioCycleFinishCriteria, "radioCycleFinishCriteria",
                ParamValidationRule.Kind.StringParam, false, 120),
        new ParamValidationRule(ParamKeys.selectedStartStatus, "selectedStartStatus",
                ParamValidationRule.Kind.LongParam, false, 20),
        new ParamValidationRule(ParamKeys.selectedFinishStatus, "selectedFinishStatus",
                ParamValidationRule.Kind.LongParam, false, 20),
        new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold",
                ParamValidationRule.Kind.LongParam, false, 20),
        new ParamValidationRule(ParamKeys.cbExcludeWeekends, "cbExcludeWeekends",
                ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks",
                ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.displayForLastIntervals, "displayForLastIntervals",
                ParamValidationRule.Kind.LongParam, true, 20),
        new ParamValidationRule(ParamKeys.occurrenceToUseInCaseOfMultipleStartStatusEntries,
                "occurrenceToUseInCaseOfMultipleStartStatusEntries",
                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.occurrenceToUseInCaseOfMultipleFinishStatusEntries,
                "occurrenceToUseInCaseOfMultipleFinishStatusEntries",
                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.behaviorInCaseOfMultipleCycles,
                "behaviorInCaseOfMultipleCycles",
                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.cbIncludeCurrentInterval, "cbIncludeCurrentInterval",
                ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL",
                ParamValidationRule.Kind.StringParam, false, 1792)
    };


    
    
    /**
     * Returns the JSON string of the task result, the string built by the exception handler, or
     * null when validation stops the request early.
     */
    @Override
    public String execute(ISBHttpServletRequest httpRequest, ISBHttpServletResponse httpResponse) 
            throws IOException 
    {
        // Stays null on the early-return paths; it is set only by JSON conversion or by the catch
        // block.
        String result = null;


        // Everything runs inside one try, so a failure at any step comes back as the handler's
        // string instead of propagating. That covers parse errors, unboxing of a missing value and
        // IOException from sendError.
        try {
            // validate rest connection parameters
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation
                    .validate(parentModule, persistenceService, httpRequest, httpResponse, log);

            // A null result means the connection parameters were rejected, so the request stops
            // here with no JSON body.
            if (restParamsValidationResult == null) {
                return null;
            }

            // validate web service parameters
            ParamsValidationResult validationResults = ParamsValidation.validate(null, httpRequest, 
                    httpResponse, paramValidationRules, true, log);
            
            // When any rule fails, the request stops before a task is built and nothing is
            // returned.
            if (!validationResults.areValid) {
                return null;
            }


            // Get parameters (validation is done with paramValidationRules)
            TaskGetCycleTimeTrendChartData task = new TaskGetCycleTimeTrendChartData();
            
            // Advanced (or raw) JQL filtering
            task.setExtraFilteringJQL(validationResults.getStringParam(
                    ParamKeys.extraFilteringJQL));

            // dataSourceInfo validation
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(
                    validationResults, log, httpResponse);
            // When cbIncludeSubTasks is absent, the flag defaults to false.
            dataSourceInfoBean.setIncludeSubTasks(
                    validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));


            // Optional - CycleStartCriteria
            CycleStartCriteria cycleStartCriteria = CycleStartCriteria.ISSUE_CREATION; // default

            // radioCycleStartCriteria="start-status-category-new"
            // radioCycleStartCriteria="start-status-category-in-progress"
            // radioCycleStartCriteria="start-status-specific-status"

            String paramStartCriteria = validationResults.getStringParam(
                    ParamKeys.radioCycleStartCriteria);

            // Only the three exact, case-sensitive tokens change the criteria. A blank, absent or
            // unknown value, such as "Start-Status-Category-New", keeps ISSUE_CREATION.
            if (StringUtils.isNotBlank(paramStartCriteria)) {
                if (paramStartCriteria.equals("start-status-category-new")) {
                    cycleStartCriteria = CycleStartCriteria.STATUS_IN_CATEGORY_NEW;
                }
                else if (paramStartCriteria.equals("start-status-category-in-progress")) {
                    cycleStartCriteria = CycleStartCriteria.STATUS_IN_CATEGORY_IN_PROGRESS;
                }
                else if (paramStartCriteria.equals("start-status-specific-status")) {
                    cycleStartCriteria = CycleStartCriteria.SPECIFIED_STATUS;
                }
            }

            // startStatusId
            Integer paramStartStatusId = validationResults.getIntegerParam(
                    ParamKeys.selectedStartStatus);

            // A status id is required only when a specific start status is chosen. For other
            // criteria, a supplied id is not rejected and is still passed to the task below.
            if (cycleStartCriteria.equals(CycleStartCriteria.SPECIFIED_STATUS) 
                    && paramStartStatusId == null) {
                log.error("selectedStartStatus is required");
                httpResponse.sendError(400, 
                        "selectedStartStatus is required");
                return null;
            }
            
            
            // Optional - CycleFinishCriteria
            CycleFinishCriteria cycleFinishCriteria = CycleFinishCriteria.STATUS_IN_CATEGORY_DONE; // default

            // radioCycleFinishCriteria="finish-status-category-done"
            // radioCycleFinishCriteria="finish-status-category-in-progress"
            // radioCycleFinishCriteria="finish-status-specific-status"

            String paramFinishCriteria = validationResults.getStringParam(
                    ParamKeys.radioCycleFinishCriteria);

            // "finish-status-category-done" is not tested because it maps to the default. Any
            // other unrecognised or blank value also leaves STATUS_IN_CATEGORY_DONE.
            if (StringUtils.isNotBlank(paramFinishCriteria)) {
                if (paramFinishCriteria.equals("finish-status-category-in-progress")) {
                    cycleFinishCriteria = CycleFinishCriteria.STATUS_IN_CATEGORY_IN_PROGRESS;
                }
                else if (paramFinishCriteria.equals("finish-status-specific-status")) {
                    cycleFinishCriteria = CycleFinishCriteria.SPECIFIED_STATUS;
                }
            }

            // finishStatusId
            Integer paramFinishStatusId = validationResults.getIntegerParam(
                    ParamKeys.selectedFinishStatus);

            // Works like the start check above: a finish status id is required only when
            // SPECIFIED_STATUS is chosen.
            if (cycleFinishCriteria.equals(CycleFinishCriteria.SPECIFIED_STATUS) 
                    && paramFinishStatusId == null) {
                log.error("selectedFinishStatus is required");
                httpResponse.sendError(400, 
                        "selectedFinishStatus is required");
                return null;
            }


            // occurrenceToUseInCaseOfMultipleStartStatusEntries + 
            // occurrenceToUseInCaseOfMultipleFinishStatusEntries + 
            // behaviorInCaseOfMultipleCycles
            String paramOccurrenceToUseInCaseOfMultipleStartStatusEntries = 
                    validationResults.getStringParam(
                    ParamKeys.occurrenceToUseInCaseOfMultipleStartStatusEntries);

            // These three strings are kept raw here. They are turned into the last-entrance flags
            // and the multiple-cycle behavior only after the dates and the unit are set up.
            String paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries = 
                    validationResults.getStringParam(
                    ParamKeys.occurrenceToUseInCaseOfMultipleFinishStatusEntries);

            String paramBehaviorInCaseOfMultipleCycles = validationResults.getStringParam(
                    ParamKeys.behaviorInCaseOfMultipleCycles);


            // Required - unit of measure
            String paramUnitMeasure = validationResults.getStringParam(ParamKeys.unitMeasure);

            // The match is against each enum's toString, and anything that is neither DAYS nor
            // MINUTES gives HOURS. The equals call relies on unitMeasure being flagged true in the
            // rule table.
            UnitMeasure unitMeasure = UnitMeasure.HOURS; // default

            if (paramUnitMeasure.equals(UnitMeasure.DAYS.toString())) {
                unitMeasure = UnitMeasure.DAYS;
            }
            else if (paramUnitMeasure.equals(UnitMeasure.MINUTES.toString())) {
                unitMeasure = UnitMeasure.MINUTES;
            }


            // Required - IntervalEndDate
            // values are set according to JIRA server settings
            
            // parse intervalEndDate
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
            

            // set the JIRA service reference
            task.setJiraRestService(jiraRestService);

            // set task's rest connection parameters
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            // set task's number of intervals to display
            task.setNumberOfIntervalsToDisplayData(
                    validationResults.getIntegerParam(ParamKeys.displayForLastIntervals));

            // set task's internal flag for "Yesterday"
            boolean isPreviousDay = validationResults.getStringParam(ParamKeys.intervalEndDate)
                    .equals("end-date-yestarday");
            
            // isPreviousDay is true only when intervalEndDate equals the literal token exactly as
            // spelled in the line above. Any other value is parsed as a dd/MM/yyyy date below.
            task.setIsPreviousDay(isPreviousDay);

            // configure task's interval end date (in the remote server time zone)
            DateTime intervalEndDate;
            
            // The current time is converted to the remote server's zone and then truncated to the
            // start of that day. For example, at 01:30 local time with the remote zone two hours
            // behind, the remote time is 23:30 the day before, so the end date becomes midnight at
            // the start of that earlier remote day.
            if (isPreviousDay) { // previous day
                intervalEndDate = jiraRestService.updateDateToRemoteServerTimeZone(
                        DateTime.now(), restParamsValidationResult.restConnectionParams)
                        .withTimeAtStartOfDay();
            }
            else {
                // Joda parses the string as midnight in the JVM default zone before the
                // conversion, and the result is not truncated afterwards. A value in any other
                // layout throws IllegalArgumentException, which the catch block handles.
                intervalEndDate = jiraRestService.updateDateToRemoteServerTimeZone(
                        formatter.parseDateTime(validationResults.getStringParam(ParamKeys.intervalEndDate)), 
                        restParamsValidationResult.restConnectionParams);
            }

            // The same DateTime is used whether it came from "yesterday" or from an explicit date;
            // the isPreviousDay flag set earlier is what tells the task which case applies.
            task.setIntervalEndDate(intervalEndDate);

            // set task's interval duration
            task.setIntervalDuration(validationResults.getintegerParam(ParamKeys.interval, 0));

            // set start/finish criteria
            task.setCycleStartCriteria(cycleStartCriteria);
            task.setCycleFinishCriteria(cycleFinishCriteria);

            // -1 is passed when no id was supplied, so the task always receives a primitive value
            // even when the criteria do not use a specific status.
            task.setStartStatusId(paramStartStatusId != null ? 
                    paramStartStatusId.intValue() : -1);
            task.setFinishStatusId(paramFinishStatusId != null ? 
                    paramFinishStatusId.intValue() : -1);

            // set behavior when multiple status entries
            task.setConsiderLastEntranceInStartStatus(
                    StringUtils.isNotEmpty(paramOccurrenceToUseInCaseOfMultipleStartStatusEntries) ? 
                    !paramOccurrenceToUseInCaseOfMultipleStartStatusEntries.equals("first") : true);

            // This rule applies to both the start and the finish flag. Each becomes false only
            // when its parameter is exactly "first". An empty or absent value, "last", or any
            // other text means the last entrance into the status is used.
            task.setConsiderLastEntranceInFinishStatus(
                    StringUtils.isNotEmpty(paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries) ? 
                    !paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries.equals("first") : true);

            // behavior / when multiple cycles

            BehaviorInCaseOfMultipleCycles behaviorInCaseOfMultipleCycles = 
                    BehaviorInCaseOfMultipleCycles.DISPLAY_ALL;

            // Each value is compared with an enum's getKey() rather than its name. An empty or
            // unmatched value keeps DISPLAY_ALL.
            if (StringUtils.isNotEmpty(paramBehaviorInCaseOfMultipleCycles)) {
                if (paramBehaviorInCaseOfMultipleCycles.equals(
                        BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST.getKey())) {
                    
                    behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST;
                }
                else if (paramBehaviorInCaseOfMultipleCycles.equals(
                        BehaviorInCaseOfMultipleCycles.DISPLAY_LAST.getKey())) {
                    
                    behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_LAST;
                }
                else if (paramBehaviorInCaseOfMultipleCycles.equals(
                        BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN.getKey())) {
                    
                    behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN;
                }
                else if (paramBehaviorInCaseOfMultipleCycles.equals(
                        BehaviorInCaseOfMultipleCycles.DISPLAY_SUM.getKey())) {
                    
                    behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_SUM;
                }
            }

            // Set after the unit and dates but before the remaining flags; the order of setters
            // here has no effect, since nothing runs until TaskOpHelper.execute.
            task.setBehaviorInCaseOfMultipleCycles(behaviorInCaseOfMultipleCycles);

            // set task's unit of measure
            task.setUnitMeasure(unitMeasure);
            
            // show data table?
            task.setShowDataTable(validationResults.getbooleanParam(ParamKeys.cbShowDataTable, false));

            Long paramCacheDeletionThreshold = 
                    validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            
            // -1 is the value used when no cache deletion threshold was supplied.
            if (paramCacheDeletionThreshold == null) {
                paramCacheDeletionThreshold = -1L;
            }
            
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

            // weekends?
            task.setExcludeWeekends(validationResults.getbooleanParam(ParamKeys.cbExcludeWeekends, false));

            // Add an object reference so that we are able to save data to the cache
            task.setResultsCacheService(resultsCacheService);

            // Add check box for cbIncludeCurrentInterval
            task.setIncludeCurrentInterval(
                    validationResults.getbooleanParam(ParamKeys.cbIncludeCurrentInterval, false));

            // Add a reference to the datasource data
            task.setDataSourceInfo(dataSourceInfoBean);

            // The default is false, so without executeSync=true the task is not forced to complete
            // within this request.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);

            // The task is fully configured at this point. TaskOpHelper decides from executeSync
            // how to run it through the task service, and the returned TaskResult may or may not
            // be done.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
            
            // registerApiCall runs only for a completed task, so a result that is not yet done is
            // not counted in this call.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }
            
            // convert results to JSON
            result = Util.webServiceResultToJSONString(taskResult);
            
        }
        catch (Exception ex) {
            // Any exception from validation, parsing, configuration or execution ends here, and
            // the handler's return value becomes the response string.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        // This is null after an early validation stop, and otherwise JSON or the handler's output.
        return result;
    }

}
