/*
 * Handles a web request for release chart data by turning request parameters into a configured
 * TaskGetReleaseChartData, running it, and returning its result as JSON. First the REST connection
 * parameters are checked, then every chart parameter is checked against paramValidationRules. Next
 * the done criterion, the board or team, the ideal-series method and the chart window are worked
 * out, and all are set on the task. The window comes from one of four time interval types: a
 * release, custom dates, an Azure sprint or a Jira sprint. A missing required value ends the
 * request with a 400 and a null return, while any thrown exception becomes the output of
 * parentModule.handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskGetReleaseChartData;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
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
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.IdealSeriesCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;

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
 * Fetch the data to plot in release charts.
 * <br><br>
 * Input parameters: see the enum below<br>
 * <br><br>
 * Returns: the task result serialized in json format <br>
 * <br><br>
 *
 */
public class WsOpGetReleaseChartData implements WebserviceOperation
{
    /**
     * Passed to both validators and to handleException, so their messages are logged under this
     * operation.
     */
    private static final Logger log = LoggerFactory.getLogger(WsOpGetReleaseChartData.class);

    private SystemResourcesService systemResourcesService;

    /**
     * Reference to the WS module this Op belongs to
     */
    private WsModuleGadgetServices parentModule;

    /**
     * Persistent storage service
     */
    private PersistenceService persistenceService;

    /**
     * Helper Jira service for creating REST connections and getting remote server's time zone
     */
    private JiraRestService jiraRestService;

    /**
     * Helper Jira server data service
     */
    private JiraServerDataService jiraServerDataService;

    /**
     * Cache used to store previous REST calls results
     */
    private ResultsCacheService resultsCacheService;

    /**
     * Utility service in charge of starting asynchronous tasks
     */
    private TaskService taskService;
    
    /**
     * Instantiates a new release op.
     *
     * @param parentModule the parent module
     * @param persistenceService the persistence service
     * @param jiraRestService the jira rest service
     * @param resultsCacheService the results cache service
     * @param jiraServerDataService the jira server data service
     * @param taskService the task service
     * @param systemResourcesService the system resources service
     */
    public WsOpGetReleaseChartData(final WsModuleGadgetServices parentModule, final PersistenceService persistenceService,
                                   final JiraRestService jiraRestService, final ResultsCacheService resultsCacheService,
                                   final JiraServerDataService jiraServerDataService,
                                   final TaskService taskService, SystemResourcesService systemResourcesService)
    {
        // The constructor only stores the dependencies. execute reads them on every request and
        // hands several of them to each new task, so one instance serves all calls.
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.resultsCacheService = resultsCacheService;
        this.jiraServerDataService = jiraServerDataService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
    }

    /**
     * Defines the parameters accepted by the getReleaseChartData WebService operation
     */
    public enum ParamKeys {
        /**
         * Constant names are the keys used to read validated values. Each constant has a matching
         * entry in paramValidationRules, so adding a parameter needs both an enum constant and a
         * rule.
         */
        startDate,
        endDate,
        sprintDuration,
        integerResultCheckboxes,
        calculationField,
        boardId,
        executeSync,
        cacheDeletionThreshold,
        cbIncludeSubTasks,
        forecastVelocityIntervals,
        cbDisplayDataAfterReleaseEndDate,
        isForecastDisplayed,
        idealSeriesCalculationMethod,
        userProvidedScopeValue,
        specificStatuses,
        timeIntervalType,
        releaseId,
        forecastUserProvidedVelocityValue,
        showForecastScope,
        scopeForecastRatio,
        scopeForecastIntervals,
        cbConsiderScopeForecast,
        sprintBoardId,
        sprintId,
        selectedTeamId,
        sprintSelectionTeamId,
        sprintSelectionId,
        extraFilteringJQL,
        versionsToTrack
    }

    /**
     * This static table is shared by every request and validated in one pass in execute. It mixes
     * the data-source keys from HelpersWsOp with this operation's own keys, and a rule's kind
     * decides which typed getter can read that value later.
     */
    static ParamValidationRule [] paramValidationRules =
        {
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType,"dataSourceType",ParamValidationRule.Kind.StringParam,false,256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName,"filterName",ParamValidationRule.Kind.StringParam,false,256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString,"jqlString",ParamValidationRule.Kind.StringParam,false,1792),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics,"epics",ParamValidationRule.Kind.StringParam,false,4096),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives,"initiatives",ParamValidationRule.Kind.StringParam,false,4096),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId,"queryId",ParamValidationRule.Kind.StringParam,false,256),
            new ParamValidationRule(ParamKeys.executeSync,"executeSync", ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.startDate, "startDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.endDate, "endDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.sprintDuration, "sprintDuration", ParamValidationRule.Kind.LongParam, true, 120),
            new ParamValidationRule(ParamKeys.integerResultCheckboxes, "integerResultCheckboxes", ParamValidationRule.Kind.LongParam, true, 120),
            new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, false, 200),
            new ParamValidationRule(ParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.sprintBoardId, "sprintBoardId", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(ParamKeys.cbDisplayDataAfterReleaseEndDate,"cbDisplayDataAfterReleaseEndDate",ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks,"cbIncludeSubTasks",ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.isForecastDisplayed,"isForecastDisplayed",ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.forecastVelocityIntervals, "forecastVelocityIntervals", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.forecastUserProvidedVelocityValue, "forecastUserProvidedVelocityValue", ParamValidationRule.Kind.FloatParam, false, 9999999),
            new ParamValidationRule(ParamKeys.scopeForecastIntervals, "scopeForecastIntervals", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.scopeForecastRatio, "scopeForecastRatio", ParamValidationRule.Kind.FloatParam, false, 9999999),
            new ParamValidationRule(ParamKeys.cbConsiderScopeForecast,"cbConsiderScopeForecast",ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.userProvidedScopeValue,"userProvidedScopeValue", ParamValidationRule.Kind.FloatParam, false, 9999999),
            new ParamValidationRule(ParamKeys.idealSeriesCalculationMethod, "idealSeriesCalculationMethod", ParamValidationRule.Kind.StringParam, false, 20),
            new ParamValidationRule(ParamKeys.specificStatuses, "specificStatuses", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.timeIntervalType, "timeIntervalType", ParamValidationRule.Kind.LongParam, true, 256),
            new ParamValidationRule(ParamKeys.releaseId, "releaseId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.specificStatuses, "specificStatuses", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.showForecastScope,"showForecastScope",ParamValidationRule.Kind.BooleanParam,false,10),
            new ParamValidationRule(ParamKeys.selectedTeamId, "selectedTeamId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.sprintSelectionTeamId, "sprintSelectionTeamId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.sprintSelectionId, "sprintSelectionId", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(ParamKeys.versionsToTrack, "versionsToTrack", ParamValidationRule.Kind.StringParam, false, 1024)
        };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response)
            throws IOException {
        // Holds either the serialized task result or the handleException output. Validation exits
        // return null directly and never set it.
        String result;

        // Everything sits in one try, so unparseable dates, missing sprints and service failures
        // all end in handleException instead of escaping as raw exceptions.
        try {
            // validate REST connection parameters
            final JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            // A null result ends the request with no body, and nothing more is written to the
            // response here.
            if (restParamsValidationResult == null) {
                return null;
            }

            // validate diagram parameters
            final ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            if (!validationResults.areValid) {
                return null;
            }

            // The task is configured only through the setters below and is run once at the end,
            // after every value has been set.
            TaskGetReleaseChartData task = new TaskGetReleaseChartData();

            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // Builds the data source description from the data-source parameters. Sub-task
            // inclusion defaults to false when the checkbox is absent.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidationForFilters(validationResults, log, response);
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));


            // Defaults to story points when absent. The value is compared against the
            // time-estimate field names when a custom scope is scaled further down.
            String calculationField = validationResults.getstringParam(ParamKeys.calculationField, "fieldStoryPoints");

            // Maps the checkbox code to a criterion: 1 is the done status category, 2 is a board
            // column and 3 is specific statuses. The default of 0, or any other number, leaves
            // UNDEFINED.
            DoneCriteria doneCriteria = DoneCriteria.UNDEFINED;
            switch (validationResults.getintegerParam(ParamKeys.integerResultCheckboxes, 0)) {
                case 1:
                    doneCriteria = DoneCriteria.STATUS_IN_CATEGORY_DONE;
                    break;
                case 2:
                    doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;
                    break;
                case 3:
                    doneCriteria = DoneCriteria.SPECIFIC_STATUSES;
                    String statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                    // With code 3, a list such as "3,7" becomes the integers 3 and 7. A blank list
                    // leaves the task's status list unset, although the criterion stays
                    // SPECIFIC_STATUSES.
                    if (StringUtils.isNotBlank(statuses))
                        task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                    break;
                default:
                    // do nothing
                    break;
            }

            // ClassicJira
            Integer boardId = null;

            // Azure
            String teamId = null;

            // Only the board-column criterion needs a board or team. Azure sources must supply
            // selectedTeamId and other sources must supply boardId, and either one missing ends
            // the request with a 400.
            if (doneCriteria.equals(DoneCriteria.STATUS_IN_BOARD_COLUMN)) {
                if (dataSourceInfoBean.isAzureDataSource()) {
                    teamId = validationResults.getStringParam(ParamKeys.selectedTeamId);
                    if (teamId == null) {
                        response.sendError(400, "selectedTeamId is required");
                        return null;
                    }

                    // A source that is itself an Azure team keeps its own team id. The requested
                    // teamId is still passed to the task later on.
                    if (dataSourceInfoBean.getType() != DataSourceType.AZURE_TEAM) {
                        dataSourceInfoBean.setTeamId(teamId);
                    }
                } else {

                    boardId = validationResults.getIntegerParam(ParamKeys.boardId);
                    if (boardId == null) {
                        response.sendError(400, "boardId is required");
                        return null;
                    }

                    // In the same way, a source that is already a board keeps its own board id,
                    // while boardId still reaches the task.
                    if (dataSourceInfoBean.getType() != DataSourceType.BOARD){
                        dataSourceInfoBean.setBoardId(boardId);
                    }
                }
            }

            // Defaults to current scope, and any key matching neither initial nor custom scope
            // also stays at current scope.
            String paramIdealSeriesCalculationMethod = validationResults.getStringParam(ParamKeys.idealSeriesCalculationMethod);
            IdealSeriesCalculationMethod idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CURRENT_SCOPE;
            if(paramIdealSeriesCalculationMethod != null)
            {
                if (paramIdealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_INITIAL_SCOPE.getKey()))
                {
                    idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_INITIAL_SCOPE;
                }
                else if(paramIdealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE.getKey()))
                {
                    // An absent custom scope value is read as 0.
                    Float userProvidedScopeValueParam = validationResults.getfloatParam(ParamKeys.userProvidedScopeValue,0F);
                    idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE;
                    // For the three time-estimate fields on non-Azure sources, the user's value is
                    // taken as hours and scaled to seconds, so 2.5 becomes 9000. Azure sources and
                    // other fields pass the value unchanged.
                    if ((calculationField.equals("fieldOriginalTimeEstimate") ||
                         calculationField.equals("allTimeFields") ||
                         calculationField.equals("fieldRemainingTimeEstimate"))
                        && !dataSourceInfoBean.isAzureDataSource()) {
                        userProvidedScopeValueParam = userProvidedScopeValueParam * 3600; // Conversion of the value to seconds
                    }
                    task.setUserProvidedScopeValue(userProvidedScopeValueParam);
                }
            }

            // The task gets its own service references and connection parameters for its Jira
            // calls. The date steps below call jiraRestService directly.
            task.setJiraRestService(jiraRestService);
            task.setResultsCacheService(resultsCacheService);
            task.setParentModule(parentModule);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            // The interval type chooses where the chart window comes from. If it matches none of
            // the four branches, no start or end date is set on the task.
            Integer paramTimeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);

            // Release mode uses the version's start date and release date, so releaseId must be
            // non-blank.
            if (paramTimeIntervalType == TimeIntervalType.UseDatesOfProjectRelease.getValue()) {
                String paramReleaseId = validationResults.getStringParam(ParamKeys.releaseId);

                if (StringUtils.isBlank(paramReleaseId)) {
                    log.error("releaseId is required");
                    response.sendError(400, "releaseId is required");
                    return null;
                }

                VersionBean version = jiraRestService.getVersionById(paramReleaseId,
                        restParamsValidationResult.restConnectionParams);
                // The window starts at midnight, in the remote server's zone, of the version's
                // start date.
                task.setStartDate(
                        jiraRestService
                                .updateDateToRemoteServerTimeZone(
                                        version.getStartDate(), restParamsValidationResult.restConnectionParams)
                                .withTimeAtStartOfDay()
                );
                // The end is pushed one whole day past the release date and set to 23:59:59.999,
                // so a release on day N gives an end of day N+1 at its last millisecond.
                task.setEndDate(
                        jiraRestService
                                .updateDateToRemoteServerTimeZone(
                                        version.getReleaseDate(), restParamsValidationResult.restConnectionParams)
                                .plusDays(1)
                                .withTime(23, 59, 59, 999)
                );

            } else if (paramTimeIntervalType == TimeIntervalType.UseCustomDates.getValue()) {
                String paramIntervalStartDate = validationResults.getStringParam(ParamKeys.startDate);
                String paramIntervalEndDate = validationResults.getStringParam(ParamKeys.endDate);

                if (StringUtils.isBlank(paramIntervalStartDate) || StringUtils.isBlank(paramIntervalEndDate)) {
                    log.error("startDate and endDate are required");
                    response.sendError(400, "startDate and endDate are required");
                    return null;
                }

                // Custom dates are day-first (dd/MM/yyyy) and read in the remote server's zone.
                // Text that does not fit the pattern makes parseDateTime throw, which is handled
                // by the catch below.
                DateTimeFormatter customDatesFormatter =
                        DateTimeFormat.forPattern("dd/MM/yyyy").withZone(
                                jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams));

                // Same rounding as the release branch: midnight of the start day, and the end day
                // plus one at 23:59:59.999.
                task.setStartDate(
                        jiraRestService
                                .updateDateToRemoteServerTimeZone(
                                        customDatesFormatter.parseDateTime(paramIntervalStartDate), restParamsValidationResult.restConnectionParams
                                ).withTimeAtStartOfDay()
                );
                task.setEndDate(
                        jiraRestService
                                .updateDateToRemoteServerTimeZone(
                                        customDatesFormatter.parseDateTime(paramIntervalEndDate), restParamsValidationResult.restConnectionParams
                                ).plusDays(1)
                                .withTime(23, 59, 59, 999)
                );

            } else if (paramTimeIntervalType == TimeIntervalType.UseDatesOfAnAzureSprint.getValue()) {
                // Azure sprint mode needs both the team and the sprint id. The 400 messages use
                // the shorter names sprintTeamId and sprintId.
                String sprintTeamId = validationResults.getStringParam(ParamKeys.sprintSelectionTeamId);
                String SprintId = validationResults.getStringParam(ParamKeys.sprintSelectionId);

                if (sprintTeamId == null) {
                    log.error("sprintSelectionTeamId is required");
                    response.sendError(400, "sprintTeamId is required");
                    return null;
                }

                if (SprintId == null)
                {
                    log.error("sprintSelectionId is required");
                    response.sendError(400, "sprintId is required");
                    return null;
                }

                // AzureUtil picks the sprint from the team and the requested id. A null sprint
                // throws, which the catch passes to handleException.
                SprintInfoBean sprint = AzureUtil.determineTheSprintIdToBeUsed(sprintTeamId,SprintId,
                        restParamsValidationResult.restConnectionParams, jiraRestService);

                if (sprint == null) {
                    throw new IOException("Sprint not found. Make sure the selected team has sprints or that the selected sprint has not been deleted.");
                }

                // Azure sprint dates are parsed month-first (MM/dd/yyyy), unlike the day-first
                // custom dates, and are also read in the remote server's zone.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy")
                        .withZone(jiraRestService.getRemoteServerTimeZone(
                                restParamsValidationResult.restConnectionParams));

                DateTime startTime = fmt.parseDateTime(sprint.getStartDate());
                DateTime endTime = fmt.parseDateTime(sprint.getEndDate());

                DateTime sprintStartDate =  jiraRestService
                        .updateDateToRemoteServerTimeZone(
                                startTime, restParamsValidationResult.restConnectionParams
                        ).withTimeAtStartOfDay();

                // The sprint end gets the same one-day extension to 23:59:59.999 as the other
                // modes.
                DateTime sprintEndDate =  jiraRestService
                        .updateDateToRemoteServerTimeZone(
                                endTime, restParamsValidationResult.restConnectionParams
                        ).plusDays(1).withTime(23, 59, 59, 999);

                task.setStartDate(sprintStartDate);
                task.setEndDate(sprintEndDate);

            } else if (paramTimeIntervalType == TimeIntervalType.UseDatesOfASprint.getValue()) {
                // Only sprintId is required. sprintBoardId may be null and is passed on as is to
                // JiraUtil.
                Integer paramSprintBoardId = validationResults.getIntegerParam(ParamKeys.sprintBoardId);
                Integer paramSprintId = validationResults.getIntegerParam(ParamKeys.sprintId);

                if (paramSprintId == null) {
                    log.error("sprintId is required");
                    response.sendError(400, "sprintId is required");
                    return null;
                }

                // JiraUtil works out the sprint id to use from the board and the requested id, and
                // HelpersWsOp then checks that result against the requested id before any details
                // are fetched.
                int sprintId = JiraUtil.determineTheSprintIdToBeUsed(paramSprintBoardId, paramSprintId,
                        restParamsValidationResult.restConnectionParams, jiraRestService);

                HelpersWsOp.validateSprintId(sprintId, paramSprintId);

                // A null sprint throws a generic Exception, which still ends in handleException
                // through the catch.
                SprintInfoBean sprint =  jiraRestService.getSprintDetails(sprintId, restParamsValidationResult.restConnectionParams);

                if (sprint == null) {
                    throw new Exception("Sprint not found. Make sure the selected board has sprints or that the selected sprint has not been deleted.");
                }

                // Jira sprint dates are wrapped straight in a DateTime rather than parsed with a
                // pattern, then rounded like every other branch.
                DateTime sprintStartDate = jiraRestService
                        .updateDateToRemoteServerTimeZone(
                                new DateTime(sprint.getStartDate()), restParamsValidationResult.restConnectionParams
                        ).withTimeAtStartOfDay();

                DateTime sprintEndDate = jiraRestService
                        .updateDateToRemoteServerTimeZone(
                                new DateTime(sprint.getEndDate()), restParamsValidationResult.restConnectionParams
                        )
                        .plusDays(1)
                        .withTime(23, 59, 59, 999);

                task.setStartDate(sprintStartDate);
                task.setEndDate(sprintEndDate);
            }

            // Both stay null unless the board-column criterion set one of them, and only one of
            // the two can be set per request.
            task.setBoardId(boardId);
            task.setTeamId(teamId);
            task.setSprintDuration(validationResults.getIntegerParam(ParamKeys.sprintDuration));
            task.setDoneMeans(doneCriteria);
            task.setCalculationField(calculationField);

            // An absent threshold is sent to the task as -1.
            Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            if (paramCacheDeletionThreshold == null)
            {
                paramCacheDeletionThreshold = -1L;
            }
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

            // Display and forecast flags default to false, and the forecast counts and velocity
            // default to 0 when absent.
            task.setDisplayDataAfterReleaseEndDate(validationResults.getbooleanParam(ParamKeys.cbDisplayDataAfterReleaseEndDate,false));

            task.setDisplayForecast(validationResults.getbooleanParam(ParamKeys.isForecastDisplayed,false));
            task.setForecastVelocityIntervals(validationResults.getintegerParam(ParamKeys.forecastVelocityIntervals,0));
            task.setForecastUserProvidedVelocityValue(validationResults.getfloatParam(ParamKeys.forecastUserProvidedVelocityValue,0f));

            task.setShowForecastScope(validationResults.getbooleanParam(ParamKeys.showForecastScope,false));
            task.setScopeForecastIntervals(validationResults.getintegerParam(ParamKeys.scopeForecastIntervals, 0));
            // Float.MAX_VALUE marks an absent ratio and is turned into null for the task. A caller
            // sending exactly that value is also treated as absent.
            Float paramScopeForecastRatio = validationResults.getfloatParam(ParamKeys.scopeForecastRatio,Float.MAX_VALUE);
            task.setScopeForecastUserProvidedVelocityValue(paramScopeForecastRatio.equals(Float.MAX_VALUE) ? null : paramScopeForecastRatio);
            task.setCbConsiderScopeForecast(validationResults.getbooleanParam(ParamKeys.cbConsiderScopeForecast,false));

            task.setIdealSeriesCalculationMethod(idealSeriesCalculationMethod);
            task.setDataSourceInfo(dataSourceInfoBean);

            // Versions to track are set only when non-blank, so otherwise the task keeps its own
            // default.
            String paramVersionsToTrack = validationResults.getStringParam(ParamKeys.versionsToTrack);
            if(StringUtils.isNotBlank(paramVersionsToTrack)){
                task.setFixVersionsToTrack(paramVersionsToTrack);
            }

            // all set, try to execute the task
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            // Runs asynchronously unless executeSync is true. TaskOpHelper returns the TaskResult
            // in both cases.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // The TaskResult is serialized to JSON as the operation's response text.
            result = Util.webServiceResultToJSONString(taskResult);
        }
        catch(Exception ex) {
            // Any failure becomes the parent module's error output, logged with this operation's
            // logger.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }
}
