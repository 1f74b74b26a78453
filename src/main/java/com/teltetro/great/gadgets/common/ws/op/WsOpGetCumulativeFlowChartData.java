/*
 * Handles one web service request for cumulative flow chart data by validating the request,
 * building a configured TaskCumulativeGetFlowDiagramChartData, running it through TaskOpHelper and
 * returning the TaskResult as a JSON string. execute first checks the REST connection parameters,
 * then the request parameters against the static rule list, then resolves the data source, the
 * chart's start and end dates and the band calculation method, in that order. Dates come from one
 * of five interval types (a release, custom dates, a number of days back, an Azure sprint or a
 * Jira sprint), and each of these branches sets a start at the beginning of a day and an end at
 * 23:59:59.999. A bad parameter sends a 400 error and returns null, while any exception becomes
 * the result through the parent module's handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskCumulativeGetFlowDiagramChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.CumulativeFlowBandsGenerationMethod;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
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
 * Holds only the collaborators passed to the constructor, so one instance can serve many requests;
 * every per-request value lives in local variables and in the task built inside execute.
 */
public class WsOpGetCumulativeFlowChartData implements WebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpGetCumulativeFlowChartData.class);

	/**
	 * Gives the task its parent module and turns any exception thrown in execute into the returned
	 * result.
	 */
	private WsModuleGadgetServices parentModule;
	/**
	 * Passed only to the connection validation at the start of execute.
	 */
	private PersistenceService persistenceService;
	/**
	 * Backs every remote lookup here (sprints, versions, the sprint custom field, time zone
	 * conversion) and is also handed to the task.
	 */
	private JiraRestService jiraRestService;
	private JiraServerDataService jiraServerDataService;

	/**
	 * Handed to the task unchanged; this class does not read the cache itself.
	 */
	private ResultsCacheService resultsCacheService;
	
	/**
	 * Given to TaskOpHelper, which runs the finished task either synchronously or not, depending
	 * on executeSync.
	 */
	private TaskService taskService;
	
	/**
	 * Stored by the constructor, but execute never reads it.
	 */
	private SystemResourcesService systemResourcesService;

	/**
	 * Only stores its arguments; nothing is validated or called here, so the services must be
	 * ready before execute runs.
	 */
	public WsOpGetCumulativeFlowChartData(WsModuleGadgetServices parentModule,
			PersistenceService persistenceService,
			JiraRestService jiraRestService,
			ResultsCacheService resultsCacheService,
			JiraServerDataService jiraServerDataService,
			TaskService taskService,
			SystemResourcesService systemResourcesService) {

		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.resultsCacheService = resultsCacheService;
		this.jiraServerDataService = jiraServerDataService;
		this.taskService = taskService;
		this.systemResourcesService = systemResourcesService;

	}
	
	
	/**
	 * Each constant's name matches the string given to its rule in paramValidationRules, and the
	 * enum constants act as the keys for reading validated values back out of
	 * ParamsValidationResult.
	 */
	public enum ParamKeys {
		executeSync, startDate, endDate, intervalsLength, radioBandsCalculation, cacheDeletionThreshold, cbIncludeSubTasks, cbContinueToDisplayDataIfEndDatePassed,
		calculationField, releaseId, numberOfDaysBack, timeIntervalType, fieldForBands, sprintId, sprintBoardId, sprintSelectionTeamId, sprintSelectionId, extraFilteringJQL
	}
	
	/**
	 * Combines the data source keys from HelpersWsOp with this class's own ParamKeys into one list
	 * checked in a single ParamsValidation.validate call; only intervalsLength and
	 * radioBandsCalculation pass true as the fourth argument.
	 */
	static ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {

			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId, "queryId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.teamId, "teamId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterIdOnServer, "filterIdOnServer", ParamValidationRule.Kind.LongParam, false, 20),
			
			new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.sprintBoardId, "sprintBoardId", ParamValidationRule.Kind.LongParam, false, 120),
			new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, false, 120),
			new ParamValidationRule(ParamKeys.startDate, "startDate", ParamValidationRule.Kind.StringParam, false, 120),
			new ParamValidationRule(ParamKeys.endDate, "endDate", ParamValidationRule.Kind.StringParam, false, 120),
			new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, false, 200),
			new ParamValidationRule(ParamKeys.intervalsLength, "intervalsLength", ParamValidationRule.Kind.LongParam, true, 120),
			new ParamValidationRule(ParamKeys.radioBandsCalculation, "radioBandsCalculation", ParamValidationRule.Kind.LongParam, true, 120),
			new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.cbContinueToDisplayDataIfEndDatePassed, "cbContinueToDisplayDataIfEndDatePassed", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.releaseId, "releaseId", ParamValidationRule.Kind.StringParam, false, 200),
			new ParamValidationRule(ParamKeys.numberOfDaysBack, "numberOfDaysBack", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(ParamKeys.timeIntervalType, "timeIntervalType", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(ParamKeys.fieldForBands, "fieldForBands", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(ParamKeys.sprintSelectionTeamId, "sprintSelectionTeamId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(ParamKeys.sprintSelectionId, "sprintSelectionId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
			
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceSprintId, "dataSourceSprintId", ParamValidationRule.Kind.LongParam, false, 20),
		new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics, "epics", ParamValidationRule.Kind.StringParam, false, 4096),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives, "initiatives", ParamValidationRule.Kind.StringParam, false, 4096)
			
	};
	

	/**
	 * The order of steps matters: the connection parameters from the first validation feed every
	 * Jira call, and the task receives its data source only after any sprint id has been resolved.
	 */
	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {

		// Stays null when a validation step returns early, so in those cases the request ends with
		// a null body.
		String result = null;

		try {

			// A null result stops the request at once, before any parameter is read.
			JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
			if (restParamsValidationResult == null) { return null; }
			
			// Checks all rules in one pass; when areValid is false the method returns null without
			// building a task.
			ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			if (!validationResults.areValid) { return null; }
			
			
			// -------- VALIDATE & PROCESS PARAMETERS
			TaskCumulativeGetFlowDiagramChartData task = new TaskCumulativeGetFlowDiagramChartData();
			
			
			// Extra JQL filtering
			task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));
			
			// Data source info
			
			DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidationForCFD(validationResults, log, response);
						
			// Sub-tasks are left out unless the checkbox value is present and true.
			dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));
		
			// Calculation Field
			String calculationField = validationResults.getstringParam(ParamKeys.calculationField, "fieldIssueCount");
		
			// Read before the heavy lookups so that an invalid choice fails fast, before any
			// remote call is made.
			Integer paramRadioBandsCalculation = validationResults.getIntegerParam(ParamKeys.radioBandsCalculation);

			// Accepts only 1 to 6; for example 0, 7 or a missing value all answer 400 and return
			// null.
			if (paramRadioBandsCalculation == null || paramRadioBandsCalculation < 1 || paramRadioBandsCalculation > 6) {
				log.error("Param radioBandsCalculation is required and must be a value between 1 and 6. It was " + paramRadioBandsCalculation);
				response.sendError(400, "Param radioBandsCalculation is required");
				return null;
			}


			// The task gets its services and connection before the data source and dates are
			// worked out, so these calls do not depend on which branch runs later.
			task.setJiraRestService(jiraRestService);
			task.setResultsCacheService(resultsCacheService);
			task.setParentModule(parentModule);
			task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
			task.setCalculationField(calculationField);
			
			
			// If the Data Source type is sprint, make sure we have the Jira Sprint custom field ID and determine the sprint ID to be used based on the selected sprint and the selected GADGET board
			if (dataSourceInfoBean.getType() == DataSourceType.SPRINT) {
				
				// For a sprint data source the bean's board and sprint ids are resolved into the
				// sprint actually used; that id replaces the requested one only after the sprint
				// is found and the Sprint custom field id is known.
				int sprintBoardId = dataSourceInfoBean.getBoardId();
				int dataSourceSprintId = dataSourceInfoBean.getSprintId();
				
				// The resolved id may differ from dataSourceSprintId, since it is worked out from
				// both the board and the selected sprint.
				int resolvedSprintId = JiraUtil.determineTheSprintIdToBeUsed(sprintBoardId, dataSourceSprintId, restParamsValidationResult.restConnectionParams, jiraRestService);
				
				HelpersWsOp.validateSprintId(resolvedSprintId, dataSourceSprintId);

				SprintInfoBean sprint = jiraRestService.getSprintDetails(
						resolvedSprintId,
						restParamsValidationResult.restConnectionParams);

				// Throwing here sends control to the catch block, so the caller gets
				// handleException's result rather than a 400.
				if (sprint == null) {
					throw new Exception("Sprint not found. Make sure the selected board has sprints or that the selected sprint has not been deleted.");
				}

				String sprintCustomFieldId = jiraRestService
						.getSprintCustomFieldId(restParamsValidationResult.restConnectionParams);

				// A blank id also counts as failure, because the task needs a usable field id for
				// a sprint data source.
				if (StringUtils.isBlank(sprintCustomFieldId)) {
					throw new RuntimeException("Could not determine the id of the Sprint custom field");
				}
			
				dataSourceInfoBean.setSprintCustomFieldId(sprintCustomFieldId);
				
				// Written back last, so the bean never carries a resolved id without its matching
				// custom field id.
				dataSourceInfoBean.setSprintId(resolvedSprintId);
				
			}
			
			// Compared in turn with each TimeIntervalType value; if it matches none of them, no
			// start or end date is set on the task here.
			Integer paramTimeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);
			
			// Release dates run from the start of the version's start date to the last millisecond
			// of its release date, so both end days are fully included.
			if (paramTimeIntervalType == TimeIntervalType.UseDatesOfProjectRelease.getValue()) {
				// Get start and end dates from release
				String paramReleaseId = validationResults.getStringParam(ParamKeys.releaseId);
				
				// A blank id, not only a missing one, is answered with 400 before the version
				// lookup.
				if (StringUtils.isBlank(paramReleaseId)) {
					log.error("releaseId is required");
					response.sendError(400, "releaseId is required");
					return null;
				}
				
				VersionBean version = jiraRestService.getVersionById(paramReleaseId,
						restParamsValidationResult.restConnectionParams);

				// The version dates are converted through updateDateToRemoteServerTimeZone before
				// being cut to whole days, so the day boundaries are applied to the converted
				// value.
				task.setStartDate(jiraRestService.updateDateToRemoteServerTimeZone(version.getStartDate(),
						restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay());

				task.setEndDate(jiraRestService.updateDateToRemoteServerTimeZone(version.getReleaseDate(),
						restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999));
				
			} else if (paramTimeIntervalType == TimeIntervalType.UseCustomDates.getValue()) {
								
				// Get start and end dates from the parameters
				String paramIntervalStartDate = validationResults.getStringParam(ParamKeys.startDate);
				// Both dates are needed; if either one is blank, the request fails with 400.
				String paramIntervalEndDate = validationResults.getStringParam(ParamKeys.endDate);
				
				if (StringUtils.isBlank(paramIntervalStartDate) || StringUtils.isBlank(paramIntervalEndDate)) {
					log.error("startDate and endDate are required");
					response.sendError(400, "startDate and endDate are required");
					return null;
				}
				
				// The pattern puts the day first and the month second, and the formatter's zone is
				// the remote server's, so the midnight produced is midnight in that zone rather
				// than in the JVM's default zone.
				DateTimeFormatter customDatesFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
						.withZone(jiraRestService.getRemoteServerTimeZone(
								restParamsValidationResult.restConnectionParams)); // important!
								
				// The start is cut to 00:00 and the end at 233 is pushed to 23:59:59.999, so a
				// request whose two dates are the same day still covers that whole day.
				task.setStartDate(customDatesFormatter.parseDateTime(paramIntervalStartDate).withTimeAtStartOfDay());
				task.setEndDate(customDatesFormatter.parseDateTime(paramIntervalEndDate).withTime(23, 59, 59, 999));
				
			} else if (paramTimeIntervalType == TimeIntervalType.UseANumberOfDaysBack.getValue()) {
				
				// Get start and end dates using a number of days back from today
				Integer numberOfDaysBack = validationResults.getIntegerParam(ParamKeys.numberOfDaysBack);
			
				// A missing count answers 400, because this branch has no other source for the
				// interval length.
				if (numberOfDaysBack == null) {
					log.error("numberOfDaysBack is required");
					response.sendError(400, "numberOfDaysBack is required");
					return null;
				}

				// Example: numberOfDaysBack 7 becomes 6, giving an end at 23:59:59.999 today and a
				// start at 00:00 six days earlier, seven calendar days including today.
				numberOfDaysBack = numberOfDaysBack - 1; // Today counts as one of the days
				
				// The current time is moved into the remote server's zone before the time is set,
				// so "today" means the remote server's date.
				DateTime intervalEndDate = new DateTime()
				.withZone(jiraRestService.getRemoteServerTimeZone(
						restParamsValidationResult.restConnectionParams)).withTime(23, 59, 59, 999);
				
				// minusDays is applied to the end instant before withTimeAtStartOfDay, so the
				// start falls on a whole day boundary in the same zone as the end.
				DateTime intervalStartDate = intervalEndDate.minusDays(numberOfDaysBack).withTimeAtStartOfDay();
				
				task.setStartDate(intervalStartDate);
				task.setEndDate(intervalEndDate);	
				
			} else if (paramTimeIntervalType == TimeIntervalType.UseDatesOfAnAzureSprint.getValue()) {
				
				// Both the team and the sprint selection are required for an Azure sprint, and
				// each missing one gets its own 400 message.
				String teamId = validationResults.getStringParam(ParamKeys.sprintSelectionTeamId);
				String SprintId = validationResults.getStringParam(ParamKeys.sprintSelectionId);

				if (teamId == null) {
					log.error("sprintSelectionTeamId is required");
					response.sendError(400, "teamId is required");
					return null;
				}
				
				if (SprintId == null) {
					log.error("sprintSelectionId is required");
					response.sendError(400, "sprintId is required");
					return null;
				}
				
				
				// The returned bean carries the sprint's dates as strings, which are parsed below.
				SprintInfoBean sprint = AzureUtil.determineTheSprintIdToBeUsed(teamId, SprintId, restParamsValidationResult.restConnectionParams, jiraRestService);
				
				
				// As in the Jira sprint branches, a missing sprint becomes an exception handled by
				// the catch block, not a 400.
				if (sprint == null) {
					throw new Exception("Sprint not found. Make sure the selected team has sprints or that the selected sprint has not been deleted.");
				}

				// The start and end dates of the sprint info object come in MM/dd/yyyy format
				DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy")
						.withZone(jiraRestService.getRemoteServerTimeZone(
								restParamsValidationResult.restConnectionParams));
				
				// Parsing uses the month-first pattern in the remote zone; a string in any other
				// format makes parseDateTime throw, which also ends in handleException.
				DateTime startTime = fmt.parseDateTime(sprint.getStartDate());
				DateTime endTime = fmt.parseDateTime(sprint.getEndDate());
				
				// The conversion happens before the day is trimmed, so the start is 00:00 and the
				// end 23:59:59.999 of the converted days.
				DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(startTime,
						restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
	
				DateTime sprintEndDate = jiraRestService.updateDateToRemoteServerTimeZone(endTime,
						restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);
	
				task.setStartDate(sprintStartDate);
				task.setEndDate(sprintEndDate);
				
			} else if (paramTimeIntervalType == TimeIntervalType.UseDatesOfASprint.getValue()) {

				// Dates based on a Jira sprint:
				
				Integer paramSprintBoardId = validationResults.getIntegerParam(ParamKeys.sprintBoardId);
				// Only the sprint id is required here; the board id may be null and is passed on
				// as it is to the resolver.
				Integer paramSprintId = validationResults.getIntegerParam(ParamKeys.sprintId);
				
				if (paramSprintId == null) {
					log.error("sprintId is required");
					response.sendError(400, "sprintId is required");
					return null;
				}
				
				// Uses the same resolve-then-validate sequence as the sprint data source above,
				// but with the interval's own board and sprint parameters.
				int sprintId = JiraUtil.determineTheSprintIdToBeUsed(paramSprintBoardId, paramSprintId, restParamsValidationResult.restConnectionParams, jiraRestService);
				
				HelpersWsOp.validateSprintId(sprintId, paramSprintId);
				
				SprintInfoBean sprint = jiraRestService.getSprintDetails(sprintId, restParamsValidationResult.restConnectionParams);
					
				if (sprint == null) {
					throw new Exception("Sprint not found. Make sure the selected board has sprints or that the selected sprint has not been deleted.");
				}

				// The sprint's start and end values are wrapped in DateTime and converted before
				// being expanded to whole days.
				DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprint.getStartDate()),
						restParamsValidationResult.restConnectionParams).withTimeAtStartOfDay();
	
				DateTime sprintEndDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprint.getEndDate()),
						restParamsValidationResult.restConnectionParams).withTime(23, 59, 59, 999);
	
				task.setStartDate(sprintStartDate);
				task.setEndDate(sprintEndDate);
			}
				
			// Passed to the task without a range check here; the rule list is the only validation
			// this value gets.
			Integer intervalsLength = validationResults.getIntegerParam(ParamKeys.intervalsLength);
			task.setIntervalsLength(intervalsLength);
			
			Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);

			// An absent threshold is stored as -1, so the task always receives a value rather than
			// null.
			if (paramCacheDeletionThreshold == null) {
				paramCacheDeletionThreshold = -1L;
			}
			
			task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

			CumulativeFlowBandsGenerationMethod paramBandCalculationMethod = null;

			// Maps the number from the earlier 1 to 6 check onto an enum constant by comparing
			// with each constant's getValue(); if none equals it, the method stays null.
			if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMN_CATEGORIES.getValue())) {
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMN_CATEGORIES;	
			} else if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMNS.getValue())) {
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMNS;
			} else if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_STATUS_CATEGORY.getValue())) {
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_STATUS_CATEGORY;
			} else if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES.getValue())) {
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES;
			} else if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE.getValue())) {
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE;
			} else if (paramRadioBandsCalculation.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD.getValue())) {

				// Only this method needs an extra parameter, which names the field whose values
				// make the bands.
				paramBandCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD;
				
				String paramFieldForBands = validationResults.getStringParam(ParamKeys.fieldForBands);

				if (StringUtils.isBlank(paramFieldForBands)) {
					log.error("Param fieldForBands is required");
					response.sendError(400, "Param fieldForBands is required");
					return null;
				}

				// The value must hold exactly one "~_~" separator: "id~_~type" gives two parts,
				// the first taken as field id and the second as field type, while "a~_~b~_~c" or a
				// value with no separator fails with 400.
				String values[] = paramFieldForBands.split("~_~");

				if (values.length != 2) {
					log.error("Param fieldForBands must contains both field ID and field type");
					response.sendError(400, "Param fieldForBands must contains both field ID and field type");
					return null;
				} else {

					// The first value is the field ID, the second one the field type

					task.setFieldForBands(values[0]);
					task.setFieldForBandsType(values[1]);

				}

			} 

			// Set after the branches, so for any method other than BY_EXTRA_FIELD the
			// field-for-bands setters are never called.
			task.setBandsCalculationMethod(paramBandCalculationMethod);
			
			
			// Defaults to false when the checkbox parameter is absent.
			task.setContinueToDisplayDataIfEndDatePassed(validationResults.getbooleanParam(ParamKeys.cbContinueToDisplayDataIfEndDatePassed, false));

			// Set last, after the sprint branch may have changed the bean's sprint id and custom
			// field id.
			task.setDataSourceInfo(dataSourceInfoBean);
			
			
			// --------- END OF PARAMS VALIDATION AND PROCESSING
			
			boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
			// executeSync defaults to false; the flag tells TaskOpHelper how to run the task, and
			// in both cases its TaskResult becomes the response.
			TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
			
			// Only reached when every step above has succeeded, so result holds either this JSON
			// or the exception handler's output.
			result = Util.webServiceResultToJSONString(taskResult);
			
		} catch (Exception ex) {
			// Catches everything thrown above, including the sprint-not-found exceptions, date
			// parsing failures and errors from remote calls, and returns whatever handleException
			// builds.
			result = parentModule.handleException("Unhandled exception", ex, log);
		}

		// Null only when a validation step has returned early; otherwise it holds either the JSON
		// of the task result or the handled exception text.
		return result;
	}


}
