/*
 * Handles a web service request for cycle-time control chart data and returns the task result as a
 * JSON string. execute first checks the REST connection parameters, then the request parameters
 * against a static rule table. It maps radio and checkbox strings to enums and flags, and works
 * out the reporting interval from release, custom, days-back or sprint dates in the remote
 * server's time zone. It then fills a TaskGetCycleTimeControlChartData and runs it through
 * TaskOpHelper, either synchronously or through the task service. Any validation failure sends an
 * HTTP 400 (or lets the validator respond) and returns null; any exception is turned into a result
 * by the parent module.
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
import com.teltetro.great.gadgets.common.tasks.TaskGetCycleTimeControlChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.BehaviorInCaseOfMultipleCycles;
import com.teltetro.great.gadgets.common.ws.enums.CycleFinishCriteria;
import com.teltetro.great.gadgets.common.ws.enums.CycleStartCriteria;
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;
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

public class WsOpCalculateCycleTimeControlChart extends BaseWebserviceOperation {

	static final private Logger log = LoggerFactory.getLogger(WsOpCalculateCycleTimeControlChart.class);
	
	private WsModuleGadgetServices parentModule;
	private PersistenceService persistenceService;
	private JiraRestService jiraRestService;
	private SystemResourcesService systemResourcesService;
	private TaskService taskService;
	private ResultsCacheService resultsCacheService;
	
	
	/**
	 * Stores the collaborators used by execute; the license and stats services go only to the base
	 * class, which uses them for registerApiCall. persistenceService is passed on to the REST
	 * parameter validation.
	 */
	public WsOpCalculateCycleTimeControlChart(WsModuleGadgetServices parentModule, PersistenceService persistenceService, JiraRestService jiraRestService, SystemResourcesService systemResourcesService,
			TaskService taskService, ResultsCacheService resultsCacheService, LicenseService licenseService, SystemStatsService systemStatsService) {
		
		super(licenseService, systemStatsService);
		
		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.systemResourcesService = systemResourcesService;
		this.taskService = taskService;
		this.resultsCacheService = resultsCacheService;
		
	}
	
	
	/**
	 * Parameter names read from the request, alongside the data-source keys in
	 * HelpersWsOp.DataSourceParamKeys; each constant here is looked up by name through the
	 * validation result.
	 */
	public static enum ParamKeys {
		radioEndDateCriteria,
		intervalStartDate, 
		intervalEndDate,
		cbShowDataTable, 
		unitMeasure,
		radioCycleStartCriteria, 
		selectedStartStatus, 
		radioCycleFinishCriteria, 
		selectedFinishStatus, 		
		numberOfDaysBack, 
		cbExcludeWeekends, 
		cbIncludeSubTasks,
		occurrenceToUseInCaseOfMultipleStartStatusEntries,
		occurrenceToUseInCaseOfMultipleFinishStatusEntries,
		behaviorInCaseOfMultipleCycles,
		timeIntervalType,
		releaseId,
		executeSync,
		sprintBoardId,
		sprintId,
		sprintSelectionTeamId,
		sprintSelectionId,
		extraFilteringJQL
	}

	
	/**
	 * One rule per accepted parameter: key, request name, value kind, a flag, and a numeric bound.
	 * The flag is true only for unitMeasure and timeIntervalType, and execute reads those two
	 * without null checks. The two JQL strings get the larger bound of 1792; the rest use 10 to
	 * 256.
	 */
	private static final ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {				
			new ParamValidationRule(DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),	
			new ParamValidationRule(DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),	
			new ParamValidationRule(DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
			new ParamValidationRule(DataSourceParamKeys.queryId, "queryId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(DataSourceParamKeys.teamId, "teamId", ParamValidationRule.Kind.StringParam, false, 256),
			
		new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
		new ParamValidationRule(ParamKeys.sprintBoardId, "sprintBoardId", ParamValidationRule.Kind.LongParam, false, 20),
		new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, false, 120),
		new ParamValidationRule(ParamKeys.intervalStartDate, "intervalStartDate", ParamValidationRule.Kind.StringParam, false, 120), 
		new ParamValidationRule(ParamKeys.intervalEndDate, "intervalEndDate", ParamValidationRule.Kind.StringParam, false, 120),
		new ParamValidationRule(ParamKeys.cbShowDataTable, "cbShowDataTable", ParamValidationRule.Kind.BooleanParam, false, 20),
		new ParamValidationRule(ParamKeys.unitMeasure, "unitMeasure", ParamValidationRule.Kind.StringParam, true, 120),
		new ParamValidationRule(ParamKeys.radioCycleStartCriteria, "radioCycleStartCriteria", ParamValidationRule.Kind.StringParam, false, 120), 
		new ParamValidationRule(ParamKeys.radioCycleFinishCriteria, "radioCycleFinishCriteria", ParamValidationRule.Kind.StringParam, false, 120), 
		
		new ParamValidationRule(ParamKeys.selectedStartStatus, "selectedStartStatus", ParamValidationRule.Kind.LongParam, false, 20), 
		new ParamValidationRule(ParamKeys.selectedFinishStatus, "selectedFinishStatus", ParamValidationRule.Kind.LongParam, false, 20), 
		new ParamValidationRule(ParamKeys.cbExcludeWeekends, "cbExcludeWeekends", ParamValidationRule.Kind.BooleanParam, false, 10),
		new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
		new ParamValidationRule(ParamKeys.numberOfDaysBack, "numberOfDaysBack", ParamValidationRule.Kind.LongParam, false, 20), 		
		new ParamValidationRule(ParamKeys.occurrenceToUseInCaseOfMultipleStartStatusEntries, "occurrenceToUseInCaseOfMultipleStartStatusEntries", ParamValidationRule.Kind.StringParam, false, 256),
		new ParamValidationRule(ParamKeys.occurrenceToUseInCaseOfMultipleFinishStatusEntries, "occurrenceToUseInCaseOfMultipleFinishStatusEntries", ParamValidationRule.Kind.StringParam, false, 256),
		new ParamValidationRule(ParamKeys.behaviorInCaseOfMultipleCycles, "behaviorInCaseOfMultipleCycles", ParamValidationRule.Kind.StringParam, false, 256),
		new ParamValidationRule(ParamKeys.timeIntervalType, "timeIntervalType", ParamValidationRule.Kind.LongParam, true, 20),
		new ParamValidationRule(ParamKeys.releaseId, "releaseId", ParamValidationRule.Kind.StringParam, false, 256),
		new ParamValidationRule(ParamKeys.sprintSelectionTeamId, "sprintSelectionTeamId", ParamValidationRule.Kind.StringParam, false, 256),
		new ParamValidationRule(ParamKeys.sprintSelectionId, "sprintSelectionId", ParamValidationRule.Kind.StringParam, false, 256),		
		
		new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792)
	};
	
	
	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {

		String result;

		try {

			// A null result means the connection check has already dealt with the response, so
			// execute just returns null and writes nothing more.
			final JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
			if (restParamsValidationResult == null) {
				return null;
			}

			// The results object is the single source for every parameter read below; when
			// areValid is false the validator has already responded.
			final ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			if (!validationResults.areValid)
				return null;


			final TaskGetCycleTimeControlChartData task = new TaskGetCycleTimeControlChartData();

            // The extra JQL is passed through unchanged and may be null when the parameter is
            // absent.
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));
							
			final DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);

			// Sub-tasks are excluded unless cbIncludeSubTasks is sent as true.
			dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

			// Cycle Start Criteria
			CycleStartCriteria cycleStartCriteria = CycleStartCriteria.ISSUE_CREATION;
			// A blank or unrecognised value keeps ISSUE_CREATION, so "start-status-foo" behaves
			// like no value at all; only the three exact strings switch the criterion.
			final String paramStartCriteria = validationResults.getStringParam(ParamKeys.radioCycleStartCriteria);
			if (StringUtils.isNotBlank(paramStartCriteria)) {

				if (paramStartCriteria.equals("start-status-category-new"))
					cycleStartCriteria = CycleStartCriteria.STATUS_IN_CATEGORY_NEW;
				else if (paramStartCriteria.equals("start-status-category-in-progress"))
					cycleStartCriteria = CycleStartCriteria.STATUS_IN_CATEGORY_IN_PROGRESS;
				else if (paramStartCriteria.equals("start-status-specific-status"))
					cycleStartCriteria = CycleStartCriteria.SPECIFIED_STATUS;
			}

			Integer paramStartStatusId = validationResults.getIntegerParam(ParamKeys.selectedStartStatus);

			// A start status id is needed only for SPECIFIED_STATUS; for other criteria a missing
			// id is allowed and becomes -1 on the task.
			if (cycleStartCriteria.equals(CycleStartCriteria.SPECIFIED_STATUS) && paramStartStatusId == null) {

				log.error("selectedStartStatus is required"); response.sendError(400, "selectedStartStatus is required");
				return null;
			}

			// Cycle Finish Criteria
			CycleFinishCriteria cycleFinishCriteria = CycleFinishCriteria.STATUS_IN_CATEGORY_DONE;
			// A blank or unrecognised value keeps STATUS_IN_CATEGORY_DONE; only the three listed
			// strings change it.
			final String paramFinishCriteria = validationResults.getStringParam(ParamKeys.radioCycleFinishCriteria);
			if (StringUtils.isNotBlank(paramFinishCriteria)) {
				
				if (paramFinishCriteria.equals("finish-status-category-in-progress"))
					cycleFinishCriteria = CycleFinishCriteria.STATUS_IN_CATEGORY_IN_PROGRESS;
				else if (paramFinishCriteria.equals("finish-status-specific-status"))
					cycleFinishCriteria = CycleFinishCriteria.SPECIFIED_STATUS;
				else if (paramFinishCriteria.equals("finish-status-current"))
					cycleFinishCriteria = CycleFinishCriteria.CURRENT_STATUS;
				
			}
			
			Integer paramFinishStatusId = validationResults.getIntegerParam(ParamKeys.selectedFinishStatus);
			
			// As with the start side, the finish status id is required only when a specific status
			// was chosen.
			if (cycleFinishCriteria.equals(CycleFinishCriteria.SPECIFIED_STATUS) && paramFinishStatusId == null) {
				
				log.error("selectedFinishStatus is required"); response.sendError(400, "selectedFinishStatus is required");
				return null;
			}


			// These three strings are read now but only interpreted after the interval is set,
			// where an empty value picks the default behaviour.
			final String paramOccurrenceToUseInCaseOfMultipleStartStatusEntries = validationResults.getStringParam(ParamKeys.occurrenceToUseInCaseOfMultipleStartStatusEntries);
			final String paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries = validationResults.getStringParam(ParamKeys.occurrenceToUseInCaseOfMultipleFinishStatusEntries);
			
			final String paramBehaviorInCaseOfMultipleCycles = validationResults.getStringParam(ParamKeys.behaviorInCaseOfMultipleCycles);

			final String paramUnitMeasure = validationResults.getStringParam(ParamKeys.unitMeasure);
			// The parameter is compared with each enum's toString; anything other than DAYS or
			// MINUTES, including different letter case, gives HOURS.
			UnitMeasure unitMeasure = UnitMeasure.HOURS;
			if (paramUnitMeasure.equals(UnitMeasure.DAYS.toString()))
				unitMeasure = UnitMeasure.DAYS;
			else if (paramUnitMeasure.equals(UnitMeasure.MINUTES.toString()))
				unitMeasure = UnitMeasure.MINUTES;

			// No zone is attached here; the custom-dates branch adds the remote server's zone
			// before parsing, so a given day means that server's local day.
			final DateTimeFormatter customDatesFormatter = DateTimeFormat.forPattern("dd/MM/yyyy");
			
			// The task needs the REST service and connection parameters before it runs; the
			// interval branches below use the same connection.
			task.setJiraRestService(jiraRestService);
			task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);			

			
			// The interval type chooses one of five ways to compute the start and end; a value
			// matching none of them leaves the task's interval dates unset.
			Integer paramTimeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);
			
			if (paramTimeIntervalType.intValue() == TimeIntervalType.UseDatesOfProjectRelease.getValue()) {
				
				final String paramReleaseId = validationResults.getStringParam(ParamKeys.releaseId);
				
				if (StringUtils.isBlank(paramReleaseId)) {

					log.error("releaseId is required"); response.sendError(400, "releaseId is required");
					return null;
				}

				// The release's start and release dates are shifted into the remote zone, then
				// widened to the whole day, from 00:00:00.000 to 23:59:59.999.
				final VersionBean version = jiraRestService.getVersionById(paramReleaseId, restParamsValidationResult.restConnectionParams);

				task.setIntervalStartDate(jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(version.getStartDate()), restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay());
				task.setIntervalEndDate(jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(version.getReleaseDate()), restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999));

			} else if (paramTimeIntervalType.intValue() == TimeIntervalType.UseCustomDates.getValue()) {

				
				final String paramIntervalStartDate = validationResults.getStringParam(ParamKeys.intervalStartDate);
				final String paramIntervalEndDate = validationResults.getStringParam(ParamKeys.intervalEndDate);
				
				// Both dates must be present; either one missing stops the request with a 400
				// before any parsing.
				if (StringUtils.isBlank(paramIntervalStartDate) || StringUtils.isBlank(paramIntervalEndDate)) {
					
					log.error("startDate and endDate are required"); response.sendError(400, "startDate and endDate are required");
					return null;
					
				}
				
				final DateTimeFormatter zonedCustomDatesFormatter;
				
				zonedCustomDatesFormatter = customDatesFormatter.withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams));
				
				// Dates must match dd/MM/yyyy; for example "05/03/2024" parses as 5 March, and the
				// end date is extended to the last millisecond of its day.
				task.setIntervalStartDate(zonedCustomDatesFormatter.parseDateTime(paramIntervalStartDate).withTimeAtStartOfDay());
				task.setIntervalEndDate(zonedCustomDatesFormatter.parseDateTime(paramIntervalEndDate).withTime(23, 59, 59, 999));
				
			} else if (paramTimeIntervalType.intValue() == TimeIntervalType.UseANumberOfDaysBack.getValue()) {
				
				final Integer numberOfDaysBack = validationResults.getIntegerParam(ParamKeys.numberOfDaysBack);
				
				if (numberOfDaysBack == null) {
					
					log.error("numberOfDaysBack is required"); response.sendError(400, "numberOfDaysBack is required");
					return null;
					
				}
				
				// The end is today in the remote zone at 23:59:59.999, and the start is
				// numberOfDaysBack days earlier at midnight. With 7, the range runs from day D-7
				// 00:00 to day D 23:59:59.999, covering eight calendar days.
				final DateTime intervalEndDate = new DateTime().withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams)).withTime(23, 59, 59, 999);
				final DateTime intervalStartDate = intervalEndDate.minusDays(numberOfDaysBack).withTimeAtStartOfDay();
				
				task.setIntervalStartDate(intervalStartDate);
				task.setIntervalEndDate(intervalEndDate);
				
			} else if (paramTimeIntervalType.intValue() == TimeIntervalType.UseDatesOfAnAzureSprint.getValue()) {
				
				// start & end dates from sprint
				String teamId = validationResults.getStringParam(ParamKeys.sprintSelectionTeamId);
				String SprintId = validationResults.getStringParam(ParamKeys.sprintSelectionId);
				
				// These checks test only for null, so an empty string passes through to AzureUtil.
				if (teamId == null) {
					
					log.error("sprintSelectionTeamId is required"); response.sendError(400, "teamId is required");
					return null;
				}
				
				if (SprintId == null) {
					
					log.error("sprintSelectionId is required"); response.sendError(400, "sprintId is required");
					return null;
				}
				
				// AzureUtil resolves the team and sprint selection to a concrete sprint; null
				// results in an exception, which the catch block turns into the response.
				SprintInfoBean sprint = AzureUtil.determineTheSprintIdToBeUsed(teamId, SprintId, restParamsValidationResult.restConnectionParams, jiraRestService);
				
				if (sprint == null)
					throw new Exception("Sprint not found. Make sure the selected team has sprints or that the selected sprint has not been deleted.");
				
				// Azure sprint dates come back as strings in month-first order, unlike the
				// day-first custom dates, and are parsed in the remote zone before the same zone
				// adjustment and whole-day widening.
				DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy")
						.withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams));

				final DateTime startTime = fmt.parseDateTime(sprint.getStartDate());
				final DateTime endTime = fmt.parseDateTime(sprint.getEndDate());
				
				final DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(startTime, restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
				final DateTime sprintEndDate = jiraRestService.updateDateToRemoteServerTimeZone(endTime, restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);
				
				task.setIntervalStartDate(sprintStartDate);
				task.setIntervalEndDate(sprintEndDate);

			} else if (paramTimeIntervalType.intValue() == TimeIntervalType.UseDatesOfASprint.getValue()) {

				// The board id may be null and is handed as-is to JiraUtil, which uses it with the
				// requested sprint id to pick the sprint actually used.
				final Integer paramSprintBoardId = validationResults.getIntegerParam(ParamKeys.sprintBoardId);
				final Integer paramSprintId = validationResults.getIntegerParam(ParamKeys.sprintId);
				
				if (paramSprintId == null) {

					log.error("sprintId is required"); response.sendError(400, "sprintId is required");
					return null;
				}
				
				int sprintId = JiraUtil.determineTheSprintIdToBeUsed(paramSprintBoardId, paramSprintId, restParamsValidationResult.restConnectionParams, jiraRestService);
				// The resolved id is checked against the requested one by HelpersWsOp before the
				// sprint details are fetched.
				HelpersWsOp.validateSprintId(sprintId, paramSprintId);
				SprintInfoBean sprint = jiraRestService.getSprintDetails(sprintId, restParamsValidationResult.restConnectionParams);
				
				if (sprint == null)
					throw new Exception("Sprint not found. Make sure the selected board has sprints or that the selected sprint has not been deleted.");
				
				// Sprint start and end go through the same conversion as release dates: remote
				// zone, then start of day and end of day.
				final DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprint.getStartDate()), restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
				final DateTime sprintEndDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprint.getEndDate()), restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);
				
				task.setIntervalStartDate(sprintStartDate);
				task.setIntervalEndDate(sprintEndDate);

			}

			
			task.setCycleStartCriteria(cycleStartCriteria);
			task.setCycleFinishCriteria(cycleFinishCriteria);

			// -1 marks "no status chosen" for either end of the cycle, which is the case whenever
			// the criterion is not SPECIFIED_STATUS and no id was sent.
			task.setStartStatusId(paramStartStatusId != null ? paramStartStatusId.intValue() : -1);
			task.setFinishStatusId(paramFinishStatusId != null ? paramFinishStatusId.intValue() : -1);
			
			// The last entrance is used unless the value is exactly "first": empty gives true,
			// "last" gives true, "first" gives false. The short-circuit means equals is never
			// called on null.
			task.setConsiderLastEntranceInStartStatus(! StringUtils.isNotEmpty(paramOccurrenceToUseInCaseOfMultipleStartStatusEntries) || ! paramOccurrenceToUseInCaseOfMultipleStartStatusEntries.equals("first"));
			task.setConsiderLastEntranceInFinishStatus(! StringUtils.isNotEmpty(paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries) || ! paramOccurrenceToUseInCaseOfMultipleFinishStatusEntries.equals("first"));

			
			// Defaults to DISPLAY_ALL; the parameter must equal one of the enum keys exactly to
			// pick another behaviour.
			BehaviorInCaseOfMultipleCycles behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_ALL;
			
			if (StringUtils.isNotEmpty(paramBehaviorInCaseOfMultipleCycles)) {

				if (paramBehaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST.getKey()))
					behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST;
				else if (paramBehaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_LAST.getKey()))
					behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_LAST;
				else if (paramBehaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN.getKey()))
					behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN;
				else if (paramBehaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM.getKey()))
					behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_SUM;
				
			}

			task.setBehaviorInCaseOfMultipleCycles(behaviorInCaseOfMultipleCycles);
			
			task.setUnitMeasure(unitMeasure);
			// Both checkboxes default to false when absent.
			task.setShowDataTable(validationResults.getbooleanParam(ParamKeys.cbShowDataTable, false));
			task.setExcludeWeekends(validationResults.getbooleanParam(ParamKeys.cbExcludeWeekends, false));
			task.setDataSourceInfo(dataSourceInfoBean);
			
			final boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);

			// executeSync defaults to false, so unless the caller asks otherwise the task is
			// handed to the task service and the result may not be finished yet.
			final TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
			
			// The API call is registered only once the result is done, so a pending asynchronous
			// result is not counted here.
			if (taskResult.isDone())
				registerApiCall(restParamsValidationResult.restConnectionParams);
			
			// The task result is serialised the same way whether it holds finished data or only a
			// pending state.
			result = Util.webServiceResultToJSONString(taskResult);

		} catch (Exception ex) {
			// Any exception from the steps above, including the sprint-not-found cases, becomes
			// the returned result through the parent module's handler instead of propagating.
			result = parentModule.handleException("Unhandled exception", ex, log);
		}

		return result;
	}

}
