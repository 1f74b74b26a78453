/*
 * Serves a web-service request for work-in-progress run chart data by checking REST connection and
 * authentication parameters, validating the request against a static rule table, and filling a
 * TaskGetWipRunChartData with services, data source, dates and chart options. The reporting window
 * comes from one of five time-interval modes: a release, custom dates, a number of days back, an
 * Azure sprint or a board sprint. Each mode places its dates in the remote server's time zone and
 * widens them from 00:00 on the first day to 23:59:59.999 on the last. The filled task is run
 * through TaskOpHelper with the task service, and its TaskResult is returned as a JSON string.
 * Failed checks end with a null return, after an HTTP 400 where this code sends one, and any
 * exception is turned into the parent module's error string.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskGetWipRunChartData;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.HelpersWsOp.DataSourceParamKeys;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;
import com.teltetro.great.gadgets.common.ws.enums.WipCriteria;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Keeps the injected services in fields that execute only reads; all per-request state lives in
 * locals of execute.
 */
public class WsOpGetWipRunChartData implements WebserviceOperation
{
    /**
     * Handed to the validators and helpers as well, so their log lines are attributed to this
     * class.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpGetWipRunChartData.class);

    private SystemResourcesService systemResourcesService;
    /**
     * Supplies the exception handler that builds the error result, and is also passed to the REST
     * validator and to the task.
     */
    private WsModuleGadgetServices parentModule;
    /**
     * Only used by the REST and authentication check at the start of execute.
     */
    private PersistenceService persistenceService;
    /**
     * Used in two ways: handed to the task, and called here to fetch release and sprint details
     * and to move dates into the remote server's time zone.
     */
    private JiraRestService jiraRestService;
    private JiraServerDataService jiraServerDataService;
    /**
     * Not used directly here; it is only handed to the task.
     */
    private ResultsCacheService resultsCacheService;
    /**
     * Passed to TaskOpHelper, which runs the task with it.
     */
    private TaskService taskService;
    
    /**
     * Only stores the references, without null checks; execute relies on each of them being set.
     */
    public WsOpGetWipRunChartData(
            WsModuleGadgetServices parentModule, 
            PersistenceService persistenceService,
            JiraRestService jiraRestService,
            ResultsCacheService resultsCacheService,
            JiraServerDataService jiraServerDataService,
            TaskService taskService,
            SystemResourcesService systemResourcesService)
    {
        this.parentModule = parentModule;
        this.persistenceService = persistenceService; 
        this.jiraRestService = jiraRestService;
        this.resultsCacheService = resultsCacheService;  
        this.jiraServerDataService = jiraServerDataService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
    }
    
    /**
     * Keys for this operation's own parameters; the data-source keys come from
     * HelpersWsOp.DataSourceParamKeys. Every constant here has a matching rule in
     * paramValidationRules, and execute reads the values back through these constants.
     */
    public static enum ParamKeys 
    {
        executeSync,                // Optional
        startDate,                  // Required for custom dates
        endDate,                    // Required for custom dates
        intervalsLength,            // Required
        /**
         * Picks the WIP criterion: 1, 2 and 3 map to WipCriteria values in execute, and any other
         * value leaves UNDEFINED.
         */
        integerResultCheckboxes,    // Required
        /**
         * Falls back to fieldStoryPoints when absent.
         */
        calculationField, 
        /**
         * Read only when integerResultCheckboxes is 3.
         */
        specificStatuses, // Optional
        cbIncludeSubTasks, // Optional
        cbDisplayDataAfterEndDate, // Optional
        /**
         * When absent, the task is given -1.
         */
        cacheDeletionThreshold, // Optional
        /**
         * Compared with the TimeIntervalType codes to choose how the start and end dates are
         * derived.
         */
        timeIntervalType,            // Required
        numberOfDaysBack,            // Required for a number of days back
        releaseId,     // Optional
        /**
         * Used only in the UseDatesOfASprint mode, where it may be null and is passed on as is.
         */
        sprintBoardId,               // Optional
        /**
         * Required in the UseDatesOfASprint mode; its absence there gives HTTP 400.
         */
        sprintId, // Optional
        /**
         * Required in the UseDatesOfAnAzureSprint mode, together with sprintSelectionId.
         */
        sprintSelectionTeamId,       // Optional, used for Azure
        sprintSelectionId,           // Optional, used for Azure
        cbSplitWipBy,  // Optional
        fieldForBands,  // Optional
        /**
         * Passed to the task unchanged, before any other task setting.
         */
        extraFilteringJQL  // Optional
    }
    
    /**
     * Shared by every call. Each rule ties a key to its parameter name, a kind that decides how
     * the value is parsed, a flag and a size value (10 for booleans, up to 4096 for list-like
     * strings). The flag is true only for intervalsLength, integerResultCheckboxes and
     * timeIntervalType, the keys ParamKeys marks Required.
     */
    static ParamValidationRule paramValidationRules[] = new ParamValidationRule[] 
    {
            // Data source settings
            new ParamValidationRule(DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(DataSourceParamKeys.queryId, "queryId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(DataSourceParamKeys.teamId, "teamId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(DataSourceParamKeys.epics, "epics", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(DataSourceParamKeys.initiatives, "initiatives", ParamValidationRule.Kind.StringParam, false, 4096),
            
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.sprintBoardId, "sprintBoardId", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, false, 120),
            
            // WIP run chart main settings
            new ParamValidationRule(ParamKeys.startDate, "startDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.endDate, "endDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.intervalsLength, "intervalsLength", ParamValidationRule.Kind.LongParam, true, 120),
            new ParamValidationRule(ParamKeys.integerResultCheckboxes, "integerResultCheckboxes", ParamValidationRule.Kind.LongParam, true, 120),
            new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, false, 200),
            
            new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(ParamKeys.cbDisplayDataAfterEndDate, "cbDisplayDataAfterEndDate", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.specificStatuses, "specificStatuses", ParamValidationRule.Kind.StringParam, false, 4096),
            
            new ParamValidationRule(ParamKeys.numberOfDaysBack, "numberOfDaysBack", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(ParamKeys.timeIntervalType, "timeIntervalType", ParamValidationRule.Kind.LongParam, true, 256),
            new ParamValidationRule(ParamKeys.releaseId, "releaseId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.sprintSelectionTeamId, "sprintSelectionTeamId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.sprintSelectionId, "sprintSelectionId", ParamValidationRule.Kind.StringParam, false, 256),
            
            // WIP band configuration
            new ParamValidationRule(ParamKeys.cbSplitWipBy, "cbSplitWipBy", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.fieldForBands, "fieldForBands", ParamValidationRule.Kind.StringParam, false, 512),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
    };
    
    /**
     * Returns one of three things: the task result as JSON, null when a check fails, or the parent
     * module's error string when an exception escapes. The checks run in a fixed order, REST
     * authentication first, then the general parameters, then the data source and then the date
     * mode, so later steps never run for a request that failed an earlier one.
     */
    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException 
    {
        String result = null;
        
        try
        {
            // Rest parameters/authentication validation
            JiraRestOpParamsValidationResult restParamsValidationResult 
                    = JiraRestOpParamsValidation.validate(this.parentModule, this.persistenceService, request, response, log);
            // A null result means the REST check failed; this method returns null and writes
            // nothing more itself.
            if(restParamsValidationResult == null)
            {
                return null;
            }
            
            // Validating general parameters
            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            // areValid is false when any rule in the table fails; null is returned without a
            // further response from this method.
            if(!validationResults.areValid) return null;
            
            // Validate and map data source data parameters
            TaskGetWipRunChartData task = new TaskGetWipRunChartData();
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));
            
            // Builds the data source description from the DataSourceParamKeys values; this method
            // reports a null bean as a missing dataSourceType with HTTP 400.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);
            if(dataSourceInfoBean == null)
            {
                log.error("dataSourceType is required");
                response.sendError(400, "dataSourceType is required");
                return null;
            }
            // Sub-task inclusion is stored on the data source bean, not on the task, and is false
            // when absent.
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));
            
            String calculationField = validationResults.getstringParam(ParamKeys.calculationField, "fieldStoryPoints");

            // Map integer params
            WipCriteria wipCriteria = WipCriteria.UNDEFINED;
            // A missing parameter reads as 0 here; any value outside 1 to 3 leaves wipCriteria
            // UNDEFINED, which is still passed to the task.
            switch(validationResults.getintegerParam(ParamKeys.integerResultCheckboxes, 0))
            {
                case 1: 
                    wipCriteria = WipCriteria.STATUS_IN_CATEGORY_IN_PROGRESS;
                    break;
                case 2:
                    wipCriteria = WipCriteria.STATUS_IN_MIDDLE_BOARD_COLUMNS;
                    break;
                case 3:
                    wipCriteria = WipCriteria.SPECIFIC_STATUSES;
                    // Only this criterion reads specificStatuses; a string such as 1,4,7 becomes
                    // the status ids 1, 4 and 7.
                    String statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                    // A blank value leaves the task's status list unset rather than setting an
                    // empty list.
                    if (StringUtils.isNotBlank(statuses))
                    {
                        task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                    }
                    break;
                default:
                    break;
            }

            DateTimeFormat.forPattern("dd/MM/yyyy");
            
            // Setting common parameters
            task.setJiraRestService(this.jiraRestService);
            // The services and REST connection go onto the task before the date modes run; only
            // the date fields remain to be set.
            task.setResultsCacheService(this.resultsCacheService);
            task.setParentModule(this.parentModule);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            // Each branch below compares this value with one TimeIntervalType code; a value
            // matching none leaves the task's start and end dates unset.
            Integer paramTimeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);
            // Release mode: the window runs from 00:00 on the version's start day to 23:59:59.999
            // on its release day, both in the remote server's time zone, so the whole release day
            // counts.
            if(paramTimeIntervalType == TimeIntervalType.UseDatesOfProjectRelease.getValue())
            {
                String paramReleaseId = validationResults.getStringParam(ParamKeys.releaseId);
                // A blank releaseId gives HTTP 400 before any REST call is made.
                if(StringUtils.isBlank(paramReleaseId))
                {
                    log.error("releaseId is required");
                    response.sendError(400, "releaseId is required");
                    return null;
                }

                // Fetched with the same connection parameters that the REST check produced.
                VersionBean version = this.jiraRestService.getVersionById(paramReleaseId, restParamsValidationResult.restConnectionParams);
                task.setStartDate(this.jiraRestService.updateDateToRemoteServerTimeZone(version.getStartDate(), 
                        restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay());
                task.setEndDate(this.jiraRestService.updateDateToRemoteServerTimeZone(version.getReleaseDate(), 
                        restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999));
            }
            else if(paramTimeIntervalType == TimeIntervalType.UseCustomDates.getValue())
            {
                // Start and end dates
                String paramIntervalStartDate = validationResults.getStringParam(ParamKeys.startDate);
                String paramIntervalEndDate = validationResults.getStringParam(ParamKeys.endDate);
                // Both dates are needed; if either is blank the request is rejected with HTTP 400.
                if(StringUtils.isBlank(paramIntervalStartDate) || StringUtils.isBlank(paramIntervalEndDate))
                {
                    log.error("startDate and endDate are required");
                    response.sendError(400, "startDate and endDate are required");
                    return null;
                }
                
                // Custom dates are day/month/year strings read in the remote server's time zone,
                // so 03/04 with a year means the 3rd of April on the server, whatever the caller's
                // zone.
                DateTimeFormatter customDatesFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
                        .withZone(this.jiraRestService.getRemoteServerTimeZone(
                                restParamsValidationResult.restConnectionParams));
                // A string that does not fit the pattern makes parseDateTime throw, which ends in
                // the catch block's error result.
                task.setStartDate(customDatesFormatter.parseDateTime(paramIntervalStartDate).withTimeAtStartOfDay());
                task.setEndDate(customDatesFormatter.parseDateTime(paramIntervalEndDate).withTime(23, 59, 59, 999));
            }
            else if(paramTimeIntervalType == TimeIntervalType.UseANumberOfDaysBack.getValue())
            {
                // Calculate start and end dates
                Integer numberOfDaysBack = validationResults.getIntegerParam(ParamKeys.numberOfDaysBack);
                // This mode alone needs numberOfDaysBack; without it the response is HTTP 400.
                if(numberOfDaysBack == null)
                {
                    log.error("numberOfDaysBack is required");
                    response.sendError(400, "numberOfDaysBack is required");
                    return null;
                }
                // Decremented because today counts as one of the days. For 7 it becomes 6: the end
                // is today at 23:59:59.999 and the start is 6 days earlier at 00:00, covering 7
                // calendar days.
                numberOfDaysBack--;
                // "Today" is taken in the remote server's time zone, so near midnight it can be a
                // different day from the caller's.
                DateTime intervalEndDate = new DateTime()
                        .withZone(this.jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams))
                        .withTime(23, 59, 59, 999);
                DateTime intervalStartDate = intervalEndDate.minusDays(numberOfDaysBack).withTimeAtStartOfDay();

                task.setStartDate(intervalStartDate);
                task.setEndDate(intervalEndDate);
            }
            else if(paramTimeIntervalType == TimeIntervalType.UseDatesOfAnAzureSprint.getValue())
            {
                String teamId = validationResults.getStringParam(ParamKeys.sprintSelectionTeamId);
                String SprintId = validationResults.getStringParam(ParamKeys.sprintSelectionId);

                // Only null is rejected here, with HTTP 400; the value is then handed to AzureUtil
                // as given.
                if(teamId == null)
                {
                    log.error("sprintSelectionTeamId is required");
                    response.sendError(400, "teamId is required");
                    return null;
                }
                if(SprintId == null)
                {
                    log.error("sprintId is required");
                    response.sendError(400, "sprintId is required");
                    return null;
                }

                // Resolves the sprint from the team and selected id; a null result is raised as an
                // exception, so the parent module's handler reports it instead of a 400.
                SprintInfoBean sprint = AzureUtil.determineTheSprintIdToBeUsed(
                        teamId, SprintId, restParamsValidationResult.restConnectionParams, this.jiraRestService);
                if (sprint == null)
                {
                    throw new Exception("Sprint not found. Make sure the selected team has sprints or that the selected " +
                            "sprint has not been deleted.");
                }

                // Azure sprint dates are month/day/year strings, unlike the day/month/year custom
                // dates, and are read in the remote server's time zone.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy")
                        .withZone(this.jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams));
                DateTime startTime = fmt.parseDateTime(sprint.getStartDate());
                DateTime endTime = fmt.parseDateTime(sprint.getEndDate());
                // The parsed dates then go through the same time-zone update as the other modes,
                // and are widened to 00:00 at the start and 23:59:59.999 at the end.
                DateTime sprintStartDate = this.jiraRestService.updateDateToRemoteServerTimeZone(
                        startTime, restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
                DateTime sprintEndDate = this.jiraRestService.updateDateToRemoteServerTimeZone(
                        endTime, restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);

                task.setStartDate(sprintStartDate);
                task.setEndDate(sprintEndDate);
            }
            else if(paramTimeIntervalType == TimeIntervalType.UseDatesOfASprint.getValue())
            {       
                // Sprint details
                Integer paramSprintBoardId = validationResults.getIntegerParam(ParamKeys.sprintBoardId);
                Integer paramSprintId = validationResults.getIntegerParam(ParamKeys.sprintId);

                // sprintId is required; sprintBoardId may be null and goes to JiraUtil as is.
                if(paramSprintId == null)
                {
                    log.error("sprintId is required");
                    response.sendError(400, "sprintId is required");
                    return null;
                }

                // The id actually used can differ from the requested one; validateSprintId
                // compares the two before any sprint details are fetched.
                int sprintId = JiraUtil.determineTheSprintIdToBeUsed(
                        paramSprintBoardId, paramSprintId, restParamsValidationResult.restConnectionParams, this.jiraRestService);
                HelpersWsOp.validateSprintId(sprintId, paramSprintId);
                SprintInfoBean sprint = this.jiraRestService.getSprintDetails(sprintId, restParamsValidationResult.restConnectionParams);
                // A missing sprint becomes an exception whose message reaches the parent module's
                // handler.
                if (sprint == null)
                {
                    throw new Exception("Sprint not found. Make sure the selected board has sprints or that the selected " +
                            "sprint has not been deleted.");
                }
                // The sprint's dates are wrapped in DateTime, moved to the remote server's time
                // zone and widened to whole days, as in the other modes.
                DateTime sprintStartDate = this.jiraRestService.updateDateToRemoteServerTimeZone(
                        new DateTime(sprint.getStartDate()), restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
                DateTime sprintEndDate = this.jiraRestService.updateDateToRemoteServerTimeZone(
                        new DateTime(sprint.getEndDate()), restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);

                task.setStartDate(sprintStartDate);
                task.setEndDate(sprintEndDate);
            }
            // From here the settings apply whatever date mode ran; intervalsLength is read without
            // a default.
            task.setIntervalsLength(validationResults.getIntegerParam(ParamKeys.intervalsLength));
            task.setWipMeans(wipCriteria);
            task.setCalculationField(calculationField);

            Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            // An absent threshold reaches the task as -1.
            if(paramCacheDeletionThreshold == null) paramCacheDeletionThreshold = -1l;
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

            // Defaults to false, like the other checkbox parameters read with getbooleanParam.
            task.setDisplayDataAfterEndDate(validationResults.getbooleanParam(ParamKeys.cbDisplayDataAfterEndDate, false));
            task.setJiraServerDataService(this.jiraServerDataService);
            task.setDataSourceInfo(dataSourceInfoBean);

            //WIP band configuration
            task.setSplitWipBy(validationResults.getbooleanParam(ParamKeys.cbSplitWipBy, false));
            // Passed even when cbSplitWipBy is false, so the task receives both values as sent.
            task.setFieldForBands(validationResults.getStringParam(ParamKeys.fieldForBands));

            // Defaults to false; TaskOpHelper receives it together with the task service and the
            // task.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            TaskResult taskResult = TaskOpHelper.execute(task, this.taskService, executeSync);
            // The TaskResult, whatever its outcome, is turned into the JSON string this method
            // returns.
            result = Util.webServiceResultToJSONString(taskResult);
        }
        catch (Exception ex)
        {
            // Any exception thrown after the checks above ends up here and is turned into the
            // parent module's error string, which becomes the return value. This covers date parse
            // failures, the sprint-not-found exceptions thrown in this method and IOException from
            // sendError.
            result = this.parentModule.handleException("Unhandled exception", ex, log);
        }
       
        return result;
    }
   
}
