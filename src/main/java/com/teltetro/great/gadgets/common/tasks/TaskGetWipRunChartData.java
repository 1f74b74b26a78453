/*
 * Builds the data for a WIP run chart: for each interval between a start and end date it sums what
 * the issues of a data source contribute while in work-in-progress statuses, optionally split into
 * extra series by a field value. doWork resolves the WIP status IDs and the base JQL. It then
 * reuses a cached WipRunChartCachedBean, subtracting removed issues, adding new ones and appending
 * changes of issues updated after the cached range. Otherwise it computes everything through
 * getMainSeriesForWipRunChart and stores the result in the cache. getMainSeriesForWipRunChart
 * replays each issue's change log into per-interval states and sums them, and
 * buildCompleteChartFromCachedData trims, labels and names the series. jiraRestService and the
 * connection parameters must be set before setStartDate and setEndDate, and the finished bean is
 * published through wipRunChart for getResult.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.BusinessLogic;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.SerieBean;
import com.teltetro.great.gadgets.common.ws.beans.WipRunChartBean;
import com.teltetro.great.gadgets.common.ws.beans.WipRunChartCachedBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.FilteringType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.MergeType;
import com.teltetro.great.gadgets.common.ws.enums.SerieType;
import com.teltetro.great.gadgets.common.ws.enums.WipCriteria;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task used for WIP Run Chart Gadget.
 */
public class TaskGetWipRunChartData extends TaskBase {

	private static final Logger log 
		= LoggerFactory.getLogger(TaskGetWipRunChartData.class);
	
	/**
	 * Collaborators supplied through setters; jiraRestService is called by setStartDate and
	 * setEndDate, so it has to be set before them.
	 */
	private JiraRestService jiraRestService;
	private ResultsCacheService resultsCacheService;
	private JiraServerDataService jiraServerDataService;
	private WsModuleGadgetServices parentModule;
	
	/**
	 * Start of the range, normalized by setStartDate to the start of the chosen day in the remote
	 * server's time zone.
	 */
	private DateTime startDate;
	/**
	 * Exclusive end of the range: setEndDate stores midnight of the day after the chosen end day,
	 * so code that needs the last included day subtracts one day.
	 */
	private DateTime endDate;
	/**
	 * Chooses how doWork builds the WIP status list: specific selected statuses, middle board
	 * columns, system in-progress statuses or the board column mapping.
	 */
	private WipCriteria wipCriteria;
	/**
	 * Length of one interval in days, or Constants.VALUE_INTERVAL_1_CALENDAR_MONTH for
	 * calendar-month intervals; each interval calculation branches on this value.
	 */
	private int intervalsLength;
	/**
	 * Either a keyword such as fieldStoryPoints, fieldOriginalTimeEstimate or allTimeFields, or a
	 * custom field ID; it decides which value the issue states carry.
	 */
	private String calculationField;
	/**
	 * When true and the end date is already past, the calculation is extended up to and including
	 * the current day.
	 */
	private boolean displayDataAfterEndDate = false;
	private boolean useDbCaching = true;
	/**
	 * Epoch milliseconds; a cached entry stored before this instant is deleted and recomputed.
	 * Zero or negative values disable the check.
	 */
	private long cacheDeletionThreshold = -1;	
	private DataSourceInfoBean dataSourceInfo;
	/**
	 * Status IDs selected by the user; the setter sorts them so the task key does not depend on
	 * their order.
	 */
	private List<Integer> listSelectedStatusesIds 
		= new ArrayList<Integer>();
	
	private boolean splitWipBy = false;
	/**
	 * Field whose values split the WIP into bands; setFieldForBands strips a "~_~type" suffix and
	 * stores the type in fieldForBandsType.
	 */
	private String fieldForBands;
	/**
	 * Band field type such as "status", "user", "priority", "option", "project" or "issuetype"; it
	 * selects how band values are read and how series names are resolved.
	 */
	private String fieldForBandsType;
	/**
	 * Display name of the band field; only filled on Server/DC, so it stays null in Cloud.
	 */
	private String fieldForBandsName;
	/**
	 * All field IDs or names whose change log entries count as changes of the band field; rebuilt
	 * on every call of getMainSeriesForWipRunChart when splitting.
	 */
	private List<String> listIdsWithSameNameAsFieldForBands 
		= new ArrayList<String>();
	/**
	 * Extra JQL ANDed onto the data source JQL; it takes part in both the task key and the cache
	 * key.
	 */
	private String extraFilteringJQL = "";
	
	//keys of the epic children, reused when fetching the sub-tasks of updated issues
	private List<String> listEpicChildrenKeys
		= new ArrayList<String>();
	
	/**
	 * Holds the finished chart; null until doWork completes, and getResult reads it from whichever
	 * thread asks.
	 */
	private AtomicReference<WipRunChartBean> wipRunChart 
		= new AtomicReference<WipRunChartBean>();

	/**
	 * Identifies the task by joining its settings with "|". The long JQL-like values are hashed
	 * together with MD5 so the key stays short, and in Cloud the Jira base URL is prepended so
	 * instances do not share keys. Two tasks with identical settings get the same key.
	 */
	@Override
	public String getTaskKey() {
		try {			
			// A null status list is written as the text "null" so the key is still built.
			return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") 
					+ "|" + getForgeInstallationScopeKey() + "|" + dataSourceInfo.getType().toString()
					+ "|" + dataSourceInfo.getBoardId() + "|" + dataSourceInfo.getFilterId() 
					+ "|" + dataSourceInfo.getIncludeSubTasks() + "|"
					+ startDate + "|" + endDate + "|" + calculationField + "|" 
					+ intervalsLength + "|" + displayDataAfterEndDate 
					+ "|" + wipCriteria
					+ "|" + (listSelectedStatusesIds != null ? Util.getListOfIntegerElementsSeparatedByComma(listSelectedStatusesIds) : "null")
					+ "|" + cacheDeletionThreshold + "|" + splitWipBy
					+ "|" + Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), dataSourceInfo.getQueryId(), dataSourceInfo.getTeamId(), 
							fieldForBands, extraFilteringJQL, dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys());				
		} catch (NoSuchAlgorithmException e) {			
			// The hashing call declares a checked exception that getTaskKey cannot throw, so it is
			// rethrown unchecked.
			throw new RuntimeException(e);				
		}				
	}

	@Override
	public String getJiraBaseUrl() {
		return getRestConnectionParameters().getJiraBaseUrl();
	}

	/**
	 * Combines the base task result with the chart bean; the chart part is null if doWork has not
	 * finished.
	 */
	@Override
	public TaskResult getResult() {
		TaskResult result = getBaseResult();
		result.setExecutionResult(wipRunChart.get());
		return result;
	}
	
	/**
	 * Runs doWork and logs its duration in milliseconds together with the task key.
	 */
	@Override
	protected void execute() throws Throwable {
		long start = System.currentTimeMillis();
		doWork();
		long end = System.currentTimeMillis();
		String completionMessage = String.format("%d ms for key %s", (end - start), getTaskKey());
		log.info(completionMessage);
	}

	/**
	 * Computes one cached-format bean: it fetches issues according to filteringType, turns each
	 * issue's change log into per-interval states, sums the contributions into the burned series
	 * and the optional split series, and encodes the processed issue IDs. doWork calls it for the
	 * full filter, for explicit lists of added or removed issue IDs, and for issues updated after
	 * the end of the cached data, with startDate set to that date in the last case.
	 */
	private WipRunChartCachedBean getMainSeriesForWipRunChart(FilteringType filteringType, 
																DateTime startDate, DateTime endDate, 
																int intervalDays, String calculationField,
																List<Integer> issueIDsToProcess, List<Integer> listWipStatuses,
																RestConnectionParams connectionParameters) 
																		throws IOException, HttpRequestException {
	
		WipRunChartCachedBean result = new WipRunChartCachedBean();

		// Issue key to its per-interval states; an issue met twice keeps only the list computed
		// last.
		Map <String, ArrayList<IssueStateBean>> mapIssueDetails
			= new HashMap <String, ArrayList<IssueStateBean>>();
		
		// Current time in the remote server's time zone, used to cut off intervals that lie in the
		// future.
		DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());
			
		String calculationFieldId = null;
		CalculationFieldType calculationFieldType = null;
		
		//determine calculation field
		switch (calculationField) {					
		// Story points and the next-gen estimate use custom field IDs that the service looks up on
		// the instance.
		case "fieldStoryPoints":
			calculationFieldId = jiraRestService.getStoryPointsCustomFieldId(connectionParameters); 
			calculationFieldType = CalculationFieldType.STORY_POINTS;
			break;
		case "fieldStoryPointEstimateNextGen":
			calculationFieldId = jiraRestService.getStoryPointsCustomFieldIdForNextGenProjects(connectionParameters);
			calculationFieldType = CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN;
			break;	
		case "fieldOriginalTimeEstimate":
			calculationFieldId = "timeoriginalestimate";
			calculationFieldType = CalculationFieldType.ORIGINAL_TIME_ESTIMATE;
			break;
		// Issue count still asks for timeoriginalestimate as the field to fetch; only the
		// calculation type differs from the original-estimate case.
		case "fieldIssueCount":
			calculationFieldId = "timeoriginalestimate";
			calculationFieldType = CalculationFieldType.ISSUE_COUNT;
			break;			
		case "allTimeFields":
			// All three time fields are requested at once as a comma-separated list.
			calculationFieldId = "timeoriginalestimate,timeestimate,timespent";
			calculationFieldType = CalculationFieldType.ALL_TIME_FIELDS;
			break;	
		default:
			// Any other value is used only if JiraUtil recognizes it as a custom field ID;
			// otherwise both the ID and the type stay null.
			if (JiraUtil.isCustomField(calculationField)) {
				calculationFieldId = calculationField;
				calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
			}
		}
		
		// When splitting, collect every field key under which band changes can appear, starting
		// with the band field ID itself.
		if (splitWipBy) {
			// A new list is made on each call so keys from an earlier call do not pile up.
			listIdsWithSameNameAsFieldForBands = new ArrayList<String>();
			listIdsWithSameNameAsFieldForBands.add(fieldForBands);
			
			// On Server/DC the field's display name is added as well, so change log entries
			// recorded under that name are matched too.
			if (!isCloudEnvironment()) {
				//Server/DC
				fieldForBandsName = jiraRestService.getFieldNameById(fieldForBands, getRestConnectionParameters());
				
				listIdsWithSameNameAsFieldForBands.add(fieldForBandsName);
				
				log.debug("Detected fieldForBandsName = " + fieldForBandsName);
			}
			else {
				//Cloud
				String localFieldForBandsName = jiraRestService.getFieldNameById(fieldForBands, getRestConnectionParameters());
				
				// In Cloud, several fields can share a name; every field of a supported type whose
				// name and type equal the band field's is added, skipping IDs already in the list.
				List<JiraFieldBean> allSupportedFieldsByCFDGadget 
								= jiraRestService.getCustomFieldsByTypeOrId(getRestConnectionParameters(), 
																			Constants.supportedFieldTypesInCFDGadget,
																			new HashMap<String, String>(),
																			Constants.supportedFieldCustomSchemaInCFDGadget,
																			false, false, false, false);
				
				//adding fieldIDs that have the same name
				for (JiraFieldBean field : allSupportedFieldsByCFDGadget) {
					if (field.getName().equals(localFieldForBandsName) && field.getType().equals(fieldForBandsType)) {
						if ( !listIdsWithSameNameAsFieldForBands.contains(field.getId()) ) {
							listIdsWithSameNameAsFieldForBands.add(field.getId());
						}
					}
				} 
			}
		}

		CalculationFieldBean calculationFieldInfo
								= new CalculationFieldBean(calculationFieldId, calculationFieldType); 
		
		// On Server/DC a custom calculation field also gets its display name resolved.
		if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) 
				&& !isCloudEnvironment()) {
			calculationFieldInfo.setCalculationFieldName(jiraRestService.getFieldNameById(calculationFieldId, getRestConnectionParameters()));
		}
		
		// IDs of every processed issue, later encoded and compared by doWork against the current
		// filter result.
		List <Integer> issueIDs = new ArrayList <Integer>();
		
		// The extra JQL is combined in parentheses so OR clauses keep their meaning, e.g. "project
		// = A OR project = B" with "assignee = X" becomes "(project = A OR project = B) AND
		// (assignee = X)".
		String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());
		if (StringUtils.isNotBlank(extraFilteringJQL)) {
			baseJQL = "("+baseJQL+") AND ("+extraFilteringJQL+")";
		}
		
		// Nulls are dropped, such as the missing field name in Cloud, along with "status"; a
		// status band takes its value from the state's status instead of a field.
		listIdsWithSameNameAsFieldForBands = listIdsWithSameNameAsFieldForBands
				.stream()
				.filter(Objects::nonNull)
				.filter(id -> !"status".equals(id))
				.collect(Collectors.toList());
		
		// Stays null when filteringType matches none of the three cases below.
		List<IssueInfoBean> issuesToBeProcessed = null;
		
		switch (filteringType) {
		// Every issue matched by the JQL.
		case ISSUE_FILTER:
			issuesToBeProcessed
				= jiraRestService.getIssueDetailsFromFilter(baseJQL, calculationFieldInfo, false, false, 
															listIdsWithSameNameAsFieldForBands, fieldForBandsName,
															isCloudEnvironment(), connectionParameters);
				
			break;
		// Only issues of the JQL created or updated after startDate, which is the end of the
		// reused cache range on the cache path.
		case ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE:
			issuesToBeProcessed
				= jiraRestService.getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(baseJQL, 
																						startDate, 
																						calculationFieldInfo, 
																						false, 
																						false,
																						listIdsWithSameNameAsFieldForBands, fieldForBandsName,
																						isCloudEnvironment(), connectionParameters);	
			break;
		// Exactly the given issue IDs, with sub-tasks included according to the data source
		// setting.
		case LIST_OF_ISSUE_IDs:
			issuesToBeProcessed
				= jiraRestService.getIssueDetailsFromFilterAndWithSpecificIDs(issueIDsToProcess, calculationFieldInfo,	
																				dataSourceInfo.getIncludeSubTasks(), 
																				false, 
																				false,
																				listIdsWithSameNameAsFieldForBands, fieldForBandsName,
																				isCloudEnvironment(), connectionParameters);				
			break;
		default:
			break;
		}
		
		//If this is the Epics data source with sub-tasks included, the sub-tasks of the retrieved issues are added.
		//When getting all issues of the filter, the keys of the retrieved issues are stored, so that
		//when getting the issues updated after the start date, the stored keys are used as parents.
		if (dataSourceInfo.getType() == DataSourceType.EPICS 
				&& dataSourceInfo.getIncludeSubTasks()
				&& filteringType != FilteringType.LIST_OF_ISSUE_IDs
				&& (issuesToBeProcessed != null)) {					
			// Parent keys whose sub-tasks are fetched; subTasksUpdatedOrCreatedAfter stays null
			// for an unrestricted fetch.
			List<String> listParentKeys = new ArrayList<String>();
			DateTime subTasksUpdatedOrCreatedAfter = null;
			
			// The updated-issues path depends on listEpicChildrenKeys having been refilled by
			// getCurrentIssueIDsForDataSource earlier in the same doWork run, and it limits
			// sub-tasks to those changed after startDate.
			if (filteringType == FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE) {
				listParentKeys.addAll(listEpicChildrenKeys);
				subTasksUpdatedOrCreatedAfter = startDate;
			}
			else {
				// On the full-filter path every retrieved issue is a parent, and the keys are
				// saved for later calls.
				for (IssueInfoBean issue : issuesToBeProcessed) {
					listParentKeys.add(issue.getKey());
				}
				
				listEpicChildrenKeys = new ArrayList<>(listParentKeys);					
			}
			
			// Keys already in the result, so a sub-task that the filter returned itself is not
			// added a second time.
			List<String> listKeysAlreadyProcessed = new ArrayList<String>();					
			for (IssueInfoBean issue : issuesToBeProcessed) {
				listKeysAlreadyProcessed.add(issue.getKey());
			}				
			
			for (IssueInfoBean subTask : jiraRestService.getIssueDetailsForSubTasksByParentList(
					listParentKeys, calculationFieldInfo,
					listIdsWithSameNameAsFieldForBands, fieldForBandsName,
					subTasksUpdatedOrCreatedAfter, false, isCloudEnvironment(), connectionParameters)) {
				// Each sub-task key is recorded when added, so a duplicate in the service's answer
				// is also skipped.
				if (!listKeysAlreadyProcessed.contains(subTask.getKey())) {
					issuesToBeProcessed.add(subTask);
					listKeysAlreadyProcessed.add(subTask.getKey());
				}
			}
		}
		
		// In Cloud the issue data is used as fetched, without a separate change log request.
		if (isCloudEnvironment()) {
			for (IssueInfoBean issue : issuesToBeProcessed) {
				// Issue IDs are parsed as integers; a non-numeric ID throws NumberFormatException.
				issueIDs.add(Integer.parseInt(issue.getId()));						
				determineIssueStatesAlongTheTimeInterval(startDate, endDate, issue, intervalDays, mapIssueDetails);				
			}
		}
		else {
			// On Server/DC an issue whose change log was not fully read with its data gets it
			// fetched and replayed before its states are determined.
			for (IssueInfoBean issue : issuesToBeProcessed) {
				issueIDs.add(Integer.parseInt(issue.getId()));	
				
				//fetch the complete change log if it was not read together with the issue data
				if (!issue.wasAllChangeLogReadWithIssueData()) {
					issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), 
																listIdsWithSameNameAsFieldForBands, fieldForBandsName);
				}								
				determineIssueStatesAlongTheTimeInterval(startDate, endDate, issue, intervalDays, mapIssueDetails);
			}
		}

		// Number of values every series has over the full range.
		int totalIntervalsTillTheCompleteDate = getTotalIntervalsTillTheCompleteDate(startDate, endDate, intervalDays);
		
		// Number of leading values kept; by default all of them, for a range that lies fully in
		// the past.
		int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;		

		// If the range contains now, keep values only up to the current interval. Monthly: one
		// plus the months from the start month to the current month, so two months apart keeps 3.
		// Daily: two plus whole intervals elapsed, e.g. 9 days after start with 7-day intervals
		// gives 2 + 1 = 3.
		if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
			if (intervalDays == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
				totalIntervalsTillRelativeDay = 1 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), 
															currentDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
			}
			else {
				totalIntervalsTillRelativeDay = 2 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), 
															currentDate.withTimeAtStartOfDay()).getDays()/intervalDays);
			}
		}
		else if (startDate.isAfter(currentDate)) {
			// A range starting in the future keeps only its first value.
			totalIntervalsTillRelativeDay = 1;
		}
		
		// Total WIP per interval, starting at zero and accumulating every issue's contribution.
		ArrayList<Double> serieDataBurned = new ArrayList<Double>();
		
		for (int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
			serieDataBurned.add(0.0);
		}
		
		// Band value to its per-interval WIP series, created the first time a band value shows up.
		Map<String, ArrayList<Double>> mapSplitSeriesData = new HashMap<String, ArrayList<Double>>();		
		
		// Semicolon-separated status list, used only for the debug log below.
		String strWipStatuses = "";

		for (Integer status : listWipStatuses) {
			strWipStatuses += status + "; ";
		}
		
		//log the details for WIP statuses
		log.debug("##WIP Run Chart");
		log.debug("##Filter: " + dataSourceInfo.getFilterId());
		log.debug("##Start Date: " + startDate);
		log.debug("##End Date: " + endDate);
		log.debug("##Wip Statuses: " + strWipStatuses);
					
		for (Map.Entry <String, ArrayList<IssueStateBean>> mapEntry : mapIssueDetails.entrySet()) {
			
			ArrayList<IssueStateBean> states = mapEntry.getValue();				
			
			// This issue's contribution per interval; null where no state was recorded for that
			// interval.
			ArrayList<Double> currentIssueContributionToBurnedItems 
				= new ArrayList<Double>(Collections.nCopies(totalIntervalsTillTheCompleteDate, (Double)null));
			
			// Band value per interval for this issue; only allocated when splitting.
			ArrayList<String>  splitValuesPerInterval 
				= (splitWipBy ? new ArrayList<String>(Collections.nCopies(totalIntervalsTillTheCompleteDate, (String)null)) : null);
							
			// States whose interval lies outside the range are ignored; if two states share an
			// interval, the one later in the list wins.
			for (int i = 0; i < states.size() && i < totalIntervalsTillTheCompleteDate; i++) {							
				
				IssueStateBean state = states.get(i);
				
				int interval = state.getIntervalWhenItHappened();

				if (interval >= 0 && interval < totalIntervalsTillTheCompleteDate) {
					// The contribution comes from BusinessLogic, given the state, the WIP status
					// list and the calculation field.
					currentIssueContributionToBurnedItems.set(interval, 
							BusinessLogic.getContributionToWipRunItems(state, listWipStatuses,
																			calculationField));					
					
					if (splitWipBy) {
						// A status band uses the status ID as text; any other band uses the value
						// the state stored for the band field.
						if ("status".equals(fieldForBandsType)) {
							splitValuesPerInterval.set(interval, String.valueOf(state.getStatus()));
						}
						else {
							splitValuesPerInterval.set(interval, state.getCustomValue(fieldForBands));
						}							
					}										
				}
			}		
						
			// Forward fill: an interval without a state repeats the last known contribution, e.g.
			// [null, 3, null, 0, null] becomes [0, 3, 3, 0, 0].
			double currentValueContributionToBurned = 0;
			
			String lastSplitValue = null;
			
			for (int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
				
				if (currentIssueContributionToBurnedItems.get(i) != null) {
					currentValueContributionToBurned = currentIssueContributionToBurnedItems.get(i);
				}
				else {
					//the issue did not change its state at this time interval
					//so we consider the contribution that it had from before
					currentIssueContributionToBurnedItems.set(i, currentValueContributionToBurned);
				}		
				
				// Adds this issue's filled contribution to the total for the interval.
				serieDataBurned.set(i, (serieDataBurned.get(i) + currentIssueContributionToBurnedItems.get(i)));
				
				if (splitWipBy) {
					
					// The band value is carried forward the same way; before the first known value
					// the issue adds to no split series.
					if (splitValuesPerInterval.get(i) != null) {
						lastSplitValue = splitValuesPerInterval.get(i);
					}
					
					if (lastSplitValue != null) {						

						final int finalTotalIntervalsTillTheCompleteDate = totalIntervalsTillTheCompleteDate;
						
						// A new band series is filled with zeros over the full range, so later
						// issues can add at any index.
						List<Double> series = mapSplitSeriesData.computeIfAbsent(lastSplitValue,
								k -> new ArrayList<>(Collections.nCopies(finalTotalIntervalsTillTheCompleteDate, 0.0)));
						
						// The amount added is the same filled contribution that went into the
						// total, so the split series sum to the total at each interval.
						series.set(i, series.get(i) + currentValueContributionToBurned);
					}				
				}
			}	
			
			//debug log
			log.debug("Issue Key = " + mapEntry.getKey() + ", WIP = " + currentValueContributionToBurned);
		}

		SerieBean serieBurned = new SerieBean(serieDataBurned, SerieType.BURNED.toString());
		
		//drop the values that are after the current interval
		serieBurned.dropDataAfterIndex(totalIntervalsTillRelativeDay);					

		result.setSerieBurned(serieBurned);
		// The encoded ID list is stored with the series; doWork compares it against the current
		// filter to detect added and removed issues.
		result.setIssuesIDsEncoded(EncoderIntegersList.encodeListOfUniqueIntegers(issueIDs));	
		
		log.debug("The series are:");
		log.debug(serieBurned.toString());
		log.debug("Encoded list if issue IDs is: " + result.getIssuesIDsEncoded());
		
		// Each split series is trimmed to the same current interval as the total.
		if (splitWipBy) {
			List<SerieBean> splitSeries = new ArrayList<SerieBean>();
			
			for (Map.Entry<String, ArrayList<Double>> entry : mapSplitSeriesData.entrySet()) {
				SerieBean serie = new SerieBean(entry.getValue(), entry.getKey());
				
				//drop the values that are after the current interval
				serie.dropDataAfterIndex(totalIntervalsTillRelativeDay);
				
				splitSeries.add(serie);
			}
			
			result.setSplitSeries(splitSeries);
		}			
				
		return result;
	}

	/**
	 * Computes the issue's states and stores them under its key, replacing any earlier list for
	 * that key.
	 */
	private void determineIssueStatesAlongTheTimeInterval(DateTime startDate, DateTime endDate, 
			IssueInfoBean issue, int intervalDays, Map <String, ArrayList<IssueStateBean>> mapIssueDetails) 
																			throws HttpRequestException, IOException {
		
		ArrayList<IssueStateBean> dataIssues 
			= determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, intervalDays);				
		
		mapIssueDetails.put(issue.getKey(), dataIssues);
	}
	
	/**
	 * Makes one MM/dd/yyyy label per interval. For months, the exclusive end minus one day is the
	 * last included day: the first label is the start date, the middle labels are the first day of
	 * each following month, and the last label is that last day. A single-month range gets only
	 * the last day. For day intervals both dates move back one day, because interval 0 ends at the
	 * start of the start day and so shows the state at the end of the previous day.
	 */
	private SerieBean calculateSerieLabels(DateTime startDate, DateTime endDate, int totalIntervals, int daysInterval) {
		ArrayList<String> serieData = new ArrayList<String>();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
		
		if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
			DateTime actualEndDate = endDate.minusDays(1);
			DateTime normalizedStart = startDate.withDayOfMonth(1);
			
			if (totalIntervals == 1) {
				serieData.add(actualEndDate.toString(formatter));
			}
			else {
				serieData.add(startDate.toString(formatter));
				
				for (int i = 1; i < (totalIntervals - 1); i++) {
					serieData.add(normalizedStart.plusMonths(i).toString(formatter));
				}
				
				serieData.add(actualEndDate.toString(formatter));
			}
		}
		else {
			startDate = startDate.minusDays(1);
			endDate = endDate.minusDays(1);
			
			serieData.add(startDate.toString(formatter));
						
			for (int i = 1; i < (totalIntervals - 1); i++) {
				serieData.add(startDate.plusDays(i*daysInterval).toString(formatter));
			}
			
			serieData.add(endDate.toString(formatter));
		}
		
		return new SerieBean(SerieType.LABELS.toString(), serieData);
	}
	
	/*
	 * Method that returns all the states of an issue at a time interval. 
	 * If the issue changed its state more than once in one interval then 
	 * only the requested (last) change state will be stored.
	 */
	private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo,
																DateTime startDate, DateTime endDate, 
																int daysInterval) throws HttpRequestException, IOException {
		// One entry per interval in which something changed, plus a baseline for interval 0; the
		// running values below start from the issue's state at creation, with null treated as 0.
		ArrayList<IssueStateBean> arrayStatesForEachInterval = new ArrayList<IssueStateBean>();
		
		double storyPoints = (issueInfo.getStoryPointsAtCreationBasedOnCalculationField() == null ? 
				0 : issueInfo.getStoryPointsAtCreationBasedOnCalculationField());
		
		double originalTimeEstimate = (issueInfo.getOriginalTimeEstimateAtCreation() == null ? 
				0 : issueInfo.getOriginalTimeEstimateAtCreation());			
		
		double remainingTimeEstimate = (issueInfo.getRemainingTimeEstimateAtCreation() == null ? 
				0 : issueInfo.getRemainingTimeEstimateAtCreation());
		
		double timeSpent = (issueInfo.getTimeSpentAtCreation() == null ? 
				0 : issueInfo.getTimeSpentAtCreation());
		
		// Status at creation; STATUS change entries replace it as they are replayed.
		int status = issueInfo.getStatusAtCreation();				
		
		//init the custom field value
		String customValue = null;
		
		// Project bands come from the issue key prefix and issue type bands from the current type
		// name, neither replayed later; other fields start from their value at creation.
		if ("project".equals(fieldForBandsType)) {
			customValue = JiraUtil.extractProjectKeyFromIssueKey(issueInfo.getKey());
		}
		else if ("issuetype".equals(fieldForBandsType)) {
			customValue = issueInfo.getIssueTypeName();
		}
		else {
			customValue = issueInfo.getExtraFieldAtCreation(fieldForBands);	
		}				
		
		// Index of the interval whose boundary is currentIntervalEndDateTime.
		int intervalWhenItHappened = 0;
		
		// The first boundary is the start of the start day, so interval 0 captures the issue's
		// state when the range begins.
		DateTime currentIntervalEndDateTime = jiraRestService.updateDateToRemoteServerTimeZone(startDate, getRestConnectionParameters()).withTimeAtStartOfDay();
		
		// For months the first boundary moves to the first day of the next month, capped at the
		// exclusive end date.
		if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
			currentIntervalEndDateTime = currentIntervalEndDateTime.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
			
			if (currentIntervalEndDateTime.isAfter(endDate)) {
				currentIntervalEndDateTime = endDate;
			}
		}
		
		// Whether the issue already exists before the current boundary.
		boolean wasCreatedInThisInterval = false;
		wasCreatedInThisInterval = (jiraRestService.updateDateToRemoteServerTimeZone(
									DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
										.isBefore(currentIntervalEndDateTime));
		
		// wasSomethingChanged marks a value change since the last recorded state;
		// wasFullIntervalCovered ensures the boundary is clamped to the end date only once.
		boolean wasSomethingChanged = false;		
		boolean wasFullIntervalCovered = false;
		
		// Change events are taken in list order. Because the boundary only moves forward, each
		// event is applied in the first interval whose boundary lies after it.
		for (IssueChangeInfoBean changeLog : issueInfo.getChangeLogEvents()) {			
			
			boolean wasProcessed = false;
			
			// Moves boundaries forward until the event falls before one; an event after the end
			// date leaves the loop unprocessed and is not applied.
			while (!wasProcessed 
					&& (currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate)) ) {
				
				// When the issue's creation first falls before a boundary, that interval is marked
				// as changed, so a state is recorded even without events.
				if (!wasCreatedInThisInterval ) {
					wasCreatedInThisInterval
				 		= (jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
				 				.isBefore(currentIntervalEndDateTime));
				 	
					if (wasCreatedInThisInterval) {
						wasSomethingChanged = true;
					}
				}
				
				// The event lies inside the current interval: its new value replaces the matching
				// running value.
				if (changeLog.getChangeTime().isBefore(currentIntervalEndDateTime)) {
					
					switch (changeLog.getChangeType()) {
					case STORY_POINT_ESTIMATE:
						// Next-gen estimate changes only count when that is the calculation field;
						// classic story point changes count for fieldStoryPoints and for any
						// custom field.
						if (calculationField.equals("fieldStoryPointEstimateNextGen")) {
							storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
							wasSomethingChanged = true;
						}
						break;
					case STORY_POINTS:
						if (calculationField.equals("fieldStoryPoints") 
								|| JiraUtil.isCustomField(calculationField)) {
							storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
							wasSomethingChanged = true;
						}
						break;
					case ORIGINAL_TIME_ESTIMATE:
						// The time fields are always tracked, whatever the calculation field is.
						originalTimeEstimate = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
						wasSomethingChanged = true;
						break;					
					case REMAINING_TIME_ESTIMATE:
						remainingTimeEstimate = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
						wasSomethingChanged = true;
						break;
					case TIME_SPENT:
						timeSpent = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
						wasSomethingChanged = true;
						break;	
					case STATUS:
						// The new value is turned into a status ID by the inherited helper, which
						// also gets the issue and the logger.
						status  = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
						wasSomethingChanged = true; 
						break;
					case EXTRA_FIELD:						
						if ("project".equals(fieldForBandsType)
								|| "issuetype".equals(fieldForBandsType)) {									
							/*
							 * if this is the project or issue type field that changed, we will not process it since
							 * we rely on the value from the issue creation
							 */
							break;
						}
						else {
							//standard custom field	
							customValue = (StringUtils.isBlank(changeLog.getNewValue()) || "null".equals(changeLog.getNewValue())) ? 
											"" : changeLog.getNewValue();					
							wasSomethingChanged = true; 								
						}
						break;
					default:
						break;
					}

					// Leaves the while loop so the next change event is handled from the same
					// boundary.
					wasProcessed = true;
				}				
				else {
					
					// The event lies after the boundary, so the interval closes: a state is
					// recorded if something changed, and always for interval 0, so every issue has
					// a baseline.
					if (wasSomethingChanged || intervalWhenItHappened == 0) {		
						
						Double calculationFieldValue = null;
						
						// Time-based calculations carry the original estimate; every other
						// calculation carries the story point value.
						if (calculationField.equals("fieldOriginalTimeEstimate") 
								|| calculationField.equals("allTimeFields")) {
							calculationFieldValue = originalTimeEstimate;
						}
						else {
							calculationFieldValue = storyPoints;
						}					
						
						// Whether the issue existed by this boundary, stored with the state.
						boolean wasCreatedAtThatTime = (jiraRestService
								.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
								.isBefore(currentIntervalEndDateTime));
						
						arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(),
													intervalWhenItHappened, calculationFieldValue, 
													remainingTimeEstimate, timeSpent, wasCreatedAtThatTime, 
													status, 0, customValue));
						
						log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size()-1).toString());
										
						wasSomethingChanged = false;
					}
					
					// Next interval: one calendar month, moved to its first day, or intervalDays
					// more days.
					intervalWhenItHappened++;
					
					if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
						currentIntervalEndDateTime = currentIntervalEndDateTime.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
					}
					else {
						currentIntervalEndDateTime = currentIntervalEndDateTime.plusDays(daysInterval);
					}
					
					// An overshooting boundary is pulled back to the end date once, e.g. start day
					// 0, 7-day steps, end day 10: boundaries 0, 7, then 14 clamped to 10; the next
					// step exceeds the end and the loop stops.
					if (currentIntervalEndDateTime.isAfter(endDate) && !wasFullIntervalCovered) {
						wasFullIntervalCovered = true;
						currentIntervalEndDateTime = endDate; 
					}
				}
			} //end while			
		}
		
		// After all events, record the pending change, or a first state when no boundary was ever
		// passed, as for an issue without events.
		if (wasSomethingChanged || (intervalWhenItHappened == 0)) {
			Double calculationFieldValue = null;
			
			if (calculationField.equals("fieldOriginalTimeEstimate") 
					|| calculationField.equals("allTimeFields")) {
				calculationFieldValue = originalTimeEstimate;
			}
			else {
				calculationFieldValue = storyPoints;
			}				
			
			boolean wasCreatedAtThatTime = true;
			int intervalCreated = 0;
			
			// Created before the current boundary: the state belongs to the current interval.
			if (jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
					.isBefore(currentIntervalEndDateTime)) {
				intervalCreated = intervalWhenItHappened;
			}
			else if ((intervalWhenItHappened == 0) 
						&& jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
								.isAfter(currentIntervalEndDateTime)
						&& jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters())
								.isBefore(endDate)) {
				
				// No boundary passed yet and created between the first boundary and the end: the
				// interval is computed from the creation date, minus one for months.
				intervalCreated = Util.getIntervalNumberForDate(jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()), getRestConnectionParameters()), 
																startDate, daysInterval);
				
				if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
					intervalCreated--;
				}				
			}
			else {
				// Otherwise the state is put at interval 0 and marked as not yet created.
				wasCreatedAtThatTime = false;
			}			
			
			arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), 
														intervalCreated, calculationFieldValue, 
														remainingTimeEstimate, timeSpent, wasCreatedAtThatTime, 
														status, 0, customValue));
			
			log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size()-1).toString());
		}	
		
		return arrayStatesForEachInterval;
	}
	
	/**
	 * Sets wipCriteria; the method name differs from the field.
	 */
	public void setWipMeans(WipCriteria wipCriteria) {
		this.wipCriteria = wipCriteria;
	}

	public int getIntervalsLength() {
		return intervalsLength;
	}

	public void setIntervalsLength(int intervalsLength) {
		this.intervalsLength = intervalsLength;
	}

	public JiraRestService getJiraRestService() {
		return jiraRestService;
	}

	public WsModuleGadgetServices getParentModule() {
		return parentModule;
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}
	
	public void setResultsCacheService(ResultsCacheService resultsCacheService) {
		this.resultsCacheService = resultsCacheService;
	}

	public void setJiraServerDataService(JiraServerDataService jiraServerDataService) {
		this.jiraServerDataService = jiraServerDataService;
	}

	public void setParentModule(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	/**
	 * Converts to the remote time zone, then forces back the caller's year, month and day, so the
	 * conversion cannot shift the chosen day, and truncates to midnight.
	 */
	public void setStartDate(DateTime startDate) throws HttpRequestException, IOException {		
		this.startDate = jiraRestService.updateDateToRemoteServerTimeZone(
										startDate, getRestConnectionParameters())
						 				.withDate(startDate.getYear(), startDate.getMonthOfYear(), 
						 							startDate.getDayOfMonth()).withTimeAtStartOfDay();			
	}

	public DateTime getEndDate() {
		return endDate;
	}

	/**
	 * Same normalization as setStartDate, plus one day, making the stored end exclusive: a chosen
	 * end day D becomes midnight of D + 1.
	 */
	public void setEndDate(DateTime endDate) throws HttpRequestException, IOException {
		this.endDate = jiraRestService
						.updateDateToRemoteServerTimeZone(endDate, getRestConnectionParameters())
		 				.withDate(endDate.getYear(), endDate.getMonthOfYear(), 
		 							endDate.getDayOfMonth()).withTimeAtStartOfDay()
		 				.plusDays(1);
	}

	public void setCalculationField(String calculationField) {
		this.calculationField = calculationField;
	}
	
	/**
	 * Main flow: resolve WIP statuses, build the JQL, try the cache and update it incrementally,
	 * fall back to a full calculation, then add the clickable JQL and publish the chart.
	 */
	private void doWork() throws Exception {
		setLocalizedMessageForUser("scheduled-for-processing-msg");
			
		// The task key is captured here, before a board data source gets its filter ID replaced
		// below.
		String taskKey = getTaskKey();
		
		WipRunChartBean resultBean = null;
		
		String resultsKey = null;

		// Current time in the remote server's time zone, used for range extension and as the cache
		// timestamp.
		DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());
		
		RestConnectionParams restConnectionParameters = getRestConnectionParameters();
		
		// With display after end date on and the end already past, calculate up to midnight after
		// today, so today is included.
		DateTime endDateToUseForCalculation =
				(displayDataAfterEndDate
				&& (endDate.isBefore(currentDate))) 
				? currentDate.plusDays(1).withTimeAtStartOfDay() 
				: endDate;
		
		// True for monthly intervals whose start and last included day fall in the same month;
		// such results are never written to the cache.
		boolean isSingleMonthInterval = (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH)
											&& (Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), 
													endDateToUseForCalculation.minusDays(1).withDayOfMonth(1).withTimeAtStartOfDay()).getMonths() == 0);
		
		log.debug("Running task for getting WIP Run Chart data. useDbCaching = " + useDbCaching
				+ "; cacheDeletionThreshold = " + cacheDeletionThreshold);
		
		List<Integer> listWipStatuses;
		
		// Data sources other than boards and Azure teams.
		if (!dataSourceInfo.getType().equals(DataSourceType.BOARD) 
				&& !dataSourceInfo.getType().equals(DataSourceType.AZURE_TEAM)) {
			//data sources other than boards and Azure teams
			
			if (wipCriteria.equals(WipCriteria.SPECIFIC_STATUSES)) {
				// Each selected status is expanded to every status with the same name, so
				// same-named statuses of different projects also count as WIP.
				listWipStatuses = new ArrayList<Integer>();
				
				//include the statuses that have the same name as each selected status
				List<JiraStatusBean> allStatuses
					= jiraRestService.getAllStatuses(dataSourceInfo, restConnectionParameters);
				
				for (Integer statusId : listSelectedStatusesIds) {
					
					for (JiraStatusBean status : jiraRestService
							.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, 
									false, statusId, restConnectionParameters)) {
						listWipStatuses.add(Integer.valueOf(status.getId()));
					}		
				}
			}
			else {
				// Without specific statuses, the system's in-progress statuses are used.
				listWipStatuses = jiraRestService.getIdOfInProgressStatusesFromSystem(dataSourceInfo, restConnectionParameters);				
			}			
		}
		else {
			//board data source			
			if (dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
				// A board's filter ID is written into dataSourceInfo, so the JQL built afterwards
				// and the log lines use the board's filter.
				dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(
												dataSourceInfo.getBoardId(), 
												restConnectionParameters).toString());			
			}					
			
			// WIP means any status mapped to a middle column of the board.
			if (wipCriteria.equals(WipCriteria.STATUS_IN_MIDDLE_BOARD_COLUMNS)) {
				listWipStatuses = 
						jiraRestService.getIdOfInProgressStatusesForAgileBoard(dataSourceInfo, restConnectionParameters);					
			}
			else if (wipCriteria.equals(WipCriteria.SPECIFIC_STATUSES)) {
				listWipStatuses = new ArrayList<Integer>();						
				
				//include the statuses that have the same name as each selected status
				List<JiraStatusBean> allStatuses
					= jiraRestService.getAllStatuses(dataSourceInfo, restConnectionParameters);

				for (Integer statusId : listSelectedStatusesIds) {
					
					for (JiraStatusBean status : jiraRestService
							.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, 
									false, statusId, restConnectionParameters)) {
						listWipStatuses.add(Integer.valueOf(status.getId()));
					}	
				}			
			}
			else {
				/*
				 * the "board/column mapping" case
				 */
				listWipStatuses = new ArrayList<Integer>();	
				
				// Column mapping: keep each status mapped to a board column that the system also
				// reports as in progress; a status mapped to two columns is added twice.
				Map <String, List<Integer>> mapStatusesOfChartBands = null;
				List<Integer> listInProgressStatusesFromSystem = null;
				
				mapStatusesOfChartBands = jiraRestService.getColumnsOfBoardWithTheirMappedStatuses(dataSourceInfo, 
																			restConnectionParameters);
				
				listInProgressStatusesFromSystem = jiraRestService
						.getIdOfInProgressStatusesFromSystem(dataSourceInfo, restConnectionParameters, true);	
				
				for (Map.Entry <String, List<Integer>> entry : mapStatusesOfChartBands.entrySet()) {
					for (Integer status : entry.getValue()) {
						if (listInProgressStatusesFromSystem.contains(status)) {
							listWipStatuses.add(status);
						}
					}
				}
			}
		}
		
		// Rebuilt after the board filter ID was set; the extra JQL is wrapped in parentheses as in
		// getMainSeriesForWipRunChart.
		String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, restConnectionParameters);
		if (StringUtils.isNotBlank(extraFilteringJQL)) {
			baseJQL = "("+baseJQL+") AND ("+extraFilteringJQL+")";
		}
		
		if (useDbCaching) {	
			//get last cached result if there is data available			
			try {				
				log.debug("Trying to get data from cache");
				
				// Encoding the WIP statuses into the key keeps charts with different status sets
				// in separate entries.
				String wipStatusIdsEncoded 
					= EncoderIntegersList.encodeListOfUniqueIntegers(listWipStatuses);
				
				resultsKey = generateKeyForCache(baseJQL, startDate, endDateToUseForCalculation,
						intervalsLength, wipStatusIdsEncoded, calculationField, 
						jiraRestService.getJiraDeploymentType(restConnectionParameters));
				
				log.debug("Cache results key for filter ["+dataSourceInfo.getFilterId()+"] is: " 
							+ resultsKey);
				
				// The cache is looked up by cloud region and results key.
				Optional <Object> optResult 
					= resultsCacheService.getResult(restConnectionParameters.getCloudRegion(),
													resultsKey);
				
				if (optResult.isPresent()) {
					WipRunChartCachedBean cachedBean = (WipRunChartCachedBean) optResult.get();
					
					// Copy of the bean as loaded, compared after the merges to decide whether the
					// entry must be rewritten.
					WipRunChartCachedBean initialCachedBean = new WipRunChartCachedBean(cachedBean);
					
					/*
					 * Set when some issue from the cached data no longer exists in Jira. Its contribution
					 * can no longer be removed from the cached series, so the chart is calculated again
					 * without using the cached data.
					 */
					boolean wasThereAnyIssueRemovedFromJira = false;
					
					log.debug("Found data in cache: " + cachedBean.toString());
					
					long cacheCreationDate = cachedBean.getDateWhenCacheDataWasStoredInMilliseconds();					
					
					// Splitting needs usable split series: a missing list fails, an empty list
					// fails only when the total has non-zero values, and any split series whose
					// length differs from the total fails.
					boolean hasUnusableSplitSeries = false;
					if (splitWipBy) {
					    if (cachedBean.getSplitSeries() == null) {
					        hasUnusableSplitSeries = true;
					    } else if (cachedBean.getSplitSeries().isEmpty()) {
					        hasUnusableSplitSeries = cachedBean.getSerieBurned().hasNonZeroElements();
					    } else {
					        for (SerieBean splitSerie : cachedBean.getSplitSeries()) {
					            if (splitSerie.getData().size() != cachedBean.getSerieBurned().getData().size()) {
					                hasUnusableSplitSeries = true;
					                break;
					            }
					        }
					    }
					}
					
					// Because && binds tighter than ||, this reads (threshold set and entry older
					// than it) or split series unusable.
					if ((cacheDeletionThreshold > 0) 
							&& (cacheCreationDate < cacheDeletionThreshold)
							|| hasUnusableSplitSeries) {
						//we have to clear cache
						setLocalizedMessageForUser("backend-clearing-cache-data-msg");
						
						//delete cached result 
						log.debug("Cleared " 
								+ resultsCacheService.deleteResult(restConnectionParameters.getCloudRegion(), resultsKey) 
									+ " cached entries for key: " + resultsKey);
						
						// A null resultBean makes the full calculation below run.
						resultBean = null;						
					}					
					else {
						setLocalizedMessageForUser("backend-cache-data-found-processing-latest-changes-msg");
						/*
						 *  There is some cache data, so we have to get from Jira the changes from the 
						 *  beginning of the range for the chart to Date Until Cache Data Exists (startDate 
						 *  + intervalsLength * (Data.size() - 2)) and from Date Until Cache Data Exists
						 *  to now (just get issues updated after Date Until Cache Data Exists)
						 */						
						
						DateTime dateUntilCacheDataIsUsed = null;
						
						// The cached data is reused up to the start plus (N − 2) intervals for N
						// cached values, e.g. 10 values with 7-day intervals reach 56 days after
						// the start.
						if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
							dateUntilCacheDataIsUsed = startDate.plusMonths(cachedBean.getSerieBurned().getData().size() - 2);
						}
						else {
							dateUntilCacheDataIsUsed
								= startDate.plusDays( intervalsLength*(cachedBean.getSerieBurned().getData().size() - 2) );
						}
						
						log.debug("Date Until Cache Data Exists = " + dateUntilCacheDataIsUsed);			
						
						long start  = System.currentTimeMillis();
						log.debug("Getting the current list of issue IDs...");
						
						// For epics with sub-tasks this call also refills listEpicChildrenKeys,
						// which the updated-issues query below reads.
						List <Integer> listOfIDsFromCurrentFilterResult = getCurrentIssueIDsForDataSource(baseJQL, restConnectionParameters);						
						
						long end  = System.currentTimeMillis();
						log.debug("Time to get the current list of issue IDs... " + (end - start) + " ms");		
						
						List<Integer> listIssuesAdded = new ArrayList<Integer>();
						
						String issuesIDsEncodedCurrent
							= EncoderIntegersList.encodeListOfUniqueIntegers(listOfIDsFromCurrentFilterResult);
						
						// Differing encodings mean the set of issues matched by the data source
						// has changed since the cache was stored.
						if (!cachedBean.getIssuesIDsEncoded().equals(issuesIDsEncodedCurrent)) {
								log.debug("Detected some issue that were added or removed.");
								
								List <Integer> listOfIDsFromCachedFilterResult 
									= EncoderIntegersList.decodeStringToListOfUniqueIntegers(cachedBean.getIssuesIDsEncoded());
								
								log.debug("Encoded list of IDs from current filter: " + issuesIDsEncodedCurrent);
								log.debug("Encoded list of IDs from cache: " + cachedBean.getIssuesIDsEncoded());
								
								// Removed issues: cached IDs minus current IDs.
								List <Integer>listToProcess = new ArrayList<Integer>();
																
								listToProcess.addAll(listOfIDsFromCachedFilterResult);
								
								listToProcess.removeAll(listOfIDsFromCurrentFilterResult);
								
								if (!listToProcess.isEmpty()) {
									
									// If any of them was deleted from Jira, its contribution
									// cannot be recomputed, so the cache is abandoned and
									// resultBean stays null.
									if (HelpersWsOp.wereAnyIssuesRemovedFromJira(listToProcess, jiraRestService, log, 
																					isCloudEnvironment(), restConnectionParameters)) {
										wasThereAnyIssueRemovedFromJira = true;										
										cachedBean = null;
									}
									
									if (!wasThereAnyIssueRemovedFromJira) {
										// Removed issues' series are computed over the full range
										// and subtracted from the cached series.
										WipRunChartCachedBean beanMainSeriesRemoved = 
												getMainSeriesForWipRunChart(FilteringType.LIST_OF_ISSUE_IDs, startDate, 
																			endDateToUseForCalculation,  
																			intervalsLength, calculationField, listToProcess, 
																			listWipStatuses,
																			restConnectionParameters);
										
										log.debug("Detected issues that were removed: " + listToProcess.toString());
										log.debug("The series for removed issues were:");
										log.debug(beanMainSeriesRemoved.getSerieBurned().toString());
										log.debug("Encoded list if issue IDs is: " + beanMainSeriesRemoved.getIssuesIDsEncoded());
				
										cachedBean.mergeWith(beanMainSeriesRemoved, MergeType.MINUS);
										
										log.debug("Merged issues that were removed.");
										log.debug("The series after merging the removed issues were:");
										log.debug(cachedBean.getSerieBurned().toString());
										log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
									}
								}
								
								// Added issues: current IDs minus cached IDs, computed over the
								// full range and added to the cached series.
								if (!wasThereAnyIssueRemovedFromJira) {
									listToProcess.clear();
									
									listToProcess.addAll(listOfIDsFromCurrentFilterResult);
									
									listToProcess.removeAll(listOfIDsFromCachedFilterResult);		
																												
									listIssuesAdded.addAll(listToProcess);
									
									if (!listToProcess.isEmpty()) {
										WipRunChartCachedBean beanMainSeriesAdded 
											= getMainSeriesForWipRunChart(FilteringType.LIST_OF_ISSUE_IDs, startDate, 
																			endDateToUseForCalculation, 
																			intervalsLength, calculationField, listToProcess, 
																			listWipStatuses,
																			restConnectionParameters);
										
										log.debug("Detected issues that were added: " + listToProcess.toString());
										log.debug("The series for added issues were:");
										log.debug(beanMainSeriesAdded.getSerieBurned().toString());
										log.debug("Encoded list if issue IDs is: " + beanMainSeriesAdded.getIssuesIDsEncoded());				
										
										cachedBean.mergeWith(beanMainSeriesAdded, MergeType.PLUS);
										
										log.debug("Merged issues that were added.");
										log.debug("The series after merging the added issues were:");
										log.debug(cachedBean.getSerieBurned().toString());
										log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());										
									}
								}									
						}
						
						if (!wasThereAnyIssueRemovedFromJira) {
							log.debug("Check to see if there were issues updated after this date: "
									+ dateUntilCacheDataIsUsed.toString());				
							
							// Issues changed after the end of the reused range are recalculated
							// only from that date to the end.
							WipRunChartCachedBean beanMainSeriesForUpdatedIssues 
								= getMainSeriesForWipRunChart(FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE, 
											dateUntilCacheDataIsUsed, endDateToUseForCalculation, 
											intervalsLength, calculationField, null, listWipStatuses,
											restConnectionParameters);					
									
							log.debug("The series for updated issues were:");
							log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
							log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());
							
							//we have to make the updated issues series relative to the first element in series								
							beanMainSeriesForUpdatedIssues.transformDataSeriesInDifferenceRelativeToTheFirstElement();
									
							log.debug("The series for updated issues after relative transformation were:");
							log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
							log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());
							
							cachedBean.concatenateBeanSeries(beanMainSeriesForUpdatedIssues);
							
							log.debug("The series for updated issues were concatenated");
							
							// The cached bean now records the current ID set, so the next run
							// compares against it.
							cachedBean.setIssuesIDsEncoded(issuesIDsEncodedCurrent);
							
							log.debug("The series after concatenation of updated issues were:");							
							log.debug(cachedBean.getSerieBurned().toString());
							log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
							
							resultBean = buildCompleteChartFromCachedData(cachedBean);
							
							// Timestamp compared with cacheDeletionThreshold on later runs.
							cachedBean.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());
				
							//update cache entry in database (only if the bean was changed)
							if (!cachedBean.hasSameContentAs(initialCachedBean, false) 
									&& !isSingleMonthInterval) {
								try {
									resultsCacheService
										.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(),
																			resultsKey, cachedBean);
									
									log.debug("Successfully updated cache entry for key: " + resultsKey);
									log.debug("The series were:");
									log.debug(cachedBean.getSerieBurned().toString());
									log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
								}
								catch (Exception e) {
									log.error("Error updating the cached results for key:" 
												+ taskKey, e);
								}
							}
						}
					}					
				}
				else {
					log.debug("No valid data in cache.");
				}
			}
			catch (Exception e) {
				// Any failure on the cache path is logged; if no chart was built by then, the full
				// calculation below runs.
				log.error("Error retrieving cached results for key: " + resultsKey, e);
			}				
		}
		
		if (resultBean == null) {
			//no cached data, so we have to get everything normally				
			log.debug("No cached data. Trying to get it normally...");

			setLocalizedMessageForUser("backend-processing-data-might-take-long-msg");
			
			// Full calculation over every issue of the filter and the whole range.
			WipRunChartCachedBean beanMainSeries = 
					getMainSeriesForWipRunChart(FilteringType.ISSUE_FILTER, startDate, 
												endDateToUseForCalculation,  
												intervalsLength, calculationField, null, listWipStatuses,
												restConnectionParameters);
			
			resultBean = buildCompleteChartFromCachedData(beanMainSeries);
			
			beanMainSeries.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());

			// The new result is stored under resultsKey; any storage error is logged without
			// failing the task.
			if (useDbCaching 
					/*
					 * we cache if the start date is in the past
					 */
					&& (startDate.withTimeAtStartOfDay().isBefore(DateTime.now())) 
					/*
					 * do not cache if the whole chart interval is limited to a single month
					 */
					&& !isSingleMonthInterval) {			
				try {
					resultsCacheService
							.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), 
															resultsKey, beanMainSeries);
					
					log.debug("Successfully inserted cache result for key: " + resultsKey);
					log.debug("The series were:");
					log.debug(beanMainSeries.getSerieBurned().toString());
					log.debug("Encoded list if issue IDs is: " + beanMainSeries.getIssuesIDsEncoded());
				}
				catch (Exception e) {
					log.error("Error caching results for key:" + taskKey, e);
				}
			}			
		}	
		
		// Start of today in the remote server's time zone.
		DateTime now 
			= jiraRestService.updateDateToRemoteServerTimeZone(DateTime.now(), restConnectionParameters)
				.withTimeAtStartOfDay(); 
		
		// True when the last included day, the exclusive end minus one day, is before today.
		boolean isTimeIntervalInPast	
			= (endDate.minusDays(1).isBefore(now)	);		
		
		boolean isEpicsWithSubTasks
			=  (dataSourceInfo.getType() == DataSourceType.EPICS) 
					&& dataSourceInfo.getIncludeSubTasks();	
		
		String jqlForCurrentClickableLink = null;
		
		// A link JQL is only built when the range reaches today or data after the end date is
		// shown, and not for epics with sub-tasks; status IDs are comma-joined, e.g. [3, 10001]
		// gives "status in (3,10001)". Otherwise the link is null.
		if (!isTimeIntervalInPast || displayDataAfterEndDate) {
			if (!isEpicsWithSubTasks) {
				/*
				 * build the JQL link if and only if:
				 * 	- we show data after end date or end date is not in the past
				 *  - this is not Epics with child tasks data source
				 */
				String wipStatuses = listWipStatuses.stream().map(String::valueOf).collect(Collectors.joining(","));
				jqlForCurrentClickableLink = baseJQL + " AND status in (" + wipStatuses + ")";
			}
		}				
		
		resultBean.setJqlForCurrentClickableLink(jqlForCurrentClickableLink);
		
		// Publishes the chart for getResult as the last step.
		wipRunChart.set(resultBean);
	}

	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}

	/**
	 * Turns cached-format series into the displayed chart: trims to the current interval, converts
	 * hours, adds labels and days off, and resolves split series names to readable values.
	 */
	private WipRunChartBean buildCompleteChartFromCachedData(WipRunChartCachedBean cachedBean) throws HttpRequestException, IOException {
		
		DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());
		
		// Uses the same end date extension as doWork, so the series length matches what was
		// calculated.
		int totalIntervalsTillTheCompleteDate = getTotalIntervalsTillTheCompleteDate(
														startDate, 
														(displayDataAfterEndDate && (endDate.isBefore(currentDate))) ? 
																currentDate.plusDays(1).withTimeAtStartOfDay() : endDate, 
														intervalsLength);
		
		SerieBean serieWip = new SerieBean(cachedBean.getSerieBurned());
		
		int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;	
		
		// Monthly keeps two plus the months from the start month to the current month, e.g. two
		// months apart keeps 4. Daily keeps two plus whole intervals elapsed.
		if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
			if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
				totalIntervalsTillRelativeDay = 2 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), 
															currentDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
			}
			else {
				totalIntervalsTillRelativeDay = 2 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), 
					currentDate.withTimeAtStartOfDay()).getDays()/intervalsLength);
			}
		}
		else if (startDate.isAfter(currentDate)) {
			totalIntervalsTillRelativeDay = 1;
		}
		
		//drop the values that are after the current interval
		serieWip.dropDataAfterIndex(totalIntervalsTillRelativeDay);				
		
		DateTime lastDateInChart = endDate;	
		
		//we have to recalculate in hours if necessary
		SerieBean serieWipHours 
			= new SerieBean(serieWip.getName(), serieWip.getData()); 
		
		// Original estimate series are converted to hours, except in Azure environments.
		if (calculationField.equals("fieldOriginalTimeEstimate") 
				&& !isAzureEnvironment()) { 
			serieWipHours.transformInHours();
		}
		
		// Labels run up to midnight after today when data after the end date is shown and the end
		// has passed.
		if (displayDataAfterEndDate && (lastDateInChart.isBefore(currentDate))) {
			lastDateInChart = currentDate.plusDays(1).withTimeAtStartOfDay(); 
		}
					
		SerieBean serieOxLabels = calculateSerieLabels(startDate, lastDateInChart, 
										totalIntervalsTillTheCompleteDate, intervalsLength);	
		
		WipRunChartBean result = new WipRunChartBean();
		
		//add all needed info to the result bean
		result.setSerieOxLabels(serieOxLabels);
		result.setSerieBurned(serieWipHours);
		result.setStartDate(startDate.toString(DateTimeFormat.forPattern("MM/dd/yyyy")));
		
		// Weekend markers only make sense for one-day intervals; other lengths get an empty
		// days-off series.
		SerieBean serieDaysOff 
			= ((intervalsLength == 1) ? calculateSerieDaysOff(startDate, totalIntervalsTillTheCompleteDate, 1) 
					: new SerieBean(new ArrayList<Double>(), SerieType.DAYS_OFF.toString()) );
		
		result.setSerieDaysOff(serieDaysOff);		
		result.setIssuesIDsEncoded(cachedBean.getIssuesIDsEncoded());
		
		if (cachedBean.getSplitSeries() != null) {
			//we need to process split series and add them to the result bean of the chart
			
			List<SerieBean> splitSeries = new ArrayList<SerieBean>();
			
			//used for resolving the names of the field values
			Map <String, String> mapFieldValuesNotFoundDuringIssueProcessing
				= new HashMap<String, String>();
			
			//used for user splitting using its account id
			List<String> listUserAccountsToRetrieve 
				= new ArrayList<String>();
			
			List<SerieBean> seriesNeedingUserResolution
				= new ArrayList<SerieBean>();
			
			//used for project splitting using its project key
			List<String> listProjectKeysToRetrieve
				= new ArrayList<String>();
			
			List<SerieBean> seriesNeedingProjectResolution
				= new ArrayList<SerieBean>();
			
			for (SerieBean serie : cachedBean.getSplitSeries()) {
				SerieBean newSerie
					= new SerieBean(serie.getName(), serie.getData());
				
				//drop the values that are after the current interval
				newSerie.dropDataAfterIndex(totalIntervalsTillRelativeDay);
				
				// A series with only zeros after trimming is left out of the chart.
				if (!newSerie.hasNonZeroElements()) {
					//we skip if the series only has zeros
					continue;
				}				
						
				//transform to hours if needed
				if (calculationField.equals("fieldOriginalTimeEstimate") 
						&& !isAzureEnvironment()) {
					newSerie.transformInHours();
				} 	
				
				if (splitWipBy) {				
					String serieName = newSerie.getName();				

					if (fieldForBandsType != null) {
						
						switch (fieldForBandsType) {
						// User bands hold account IDs, collected for one batch lookup after the
						// loop; "Unassigned" keeps its name.
						case "user":
							if (!"Unassigned".equals(serieName)) {
								listUserAccountsToRetrieve.add(serieName);
								seriesNeedingUserResolution.add(newSerie);								
							}
							break;
						case "priority":
							// Priority IDs map to names, loaded once on first need; an unknown ID
							// keeps its raw value.
							if (mapFieldValuesNotFoundDuringIssueProcessing.isEmpty()) {
								jiraRestService.getJiraPriorities(getRestConnectionParameters())
								.forEach(jiraPriorityBean 
										-> mapFieldValuesNotFoundDuringIssueProcessing
											.put(String.valueOf(jiraPriorityBean.getId()), 
											jiraPriorityBean.getName()));
							}		
							if (mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
								newSerie.setName(mapFieldValuesNotFoundDuringIssueProcessing.get(serieName));
							}
							break;
						// Resolutions are loaded once into the map and used the same way as
						// priorities.
						case "resolution":
							if (mapFieldValuesNotFoundDuringIssueProcessing.isEmpty()) {
								mapFieldValuesNotFoundDuringIssueProcessing.putAll(jiraRestService.getJiraResolutions(getRestConnectionParameters()));
							}
							
							if (mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
								newSerie.setName(mapFieldValuesNotFoundDuringIssueProcessing.get(serieName));
							}
							break;
						// Status IDs map to names from all statuses of the data source, loaded
						// once.
						case "status":
							if (mapFieldValuesNotFoundDuringIssueProcessing.isEmpty()) {
								jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters())
								.forEach(jiraStatusBean 
										-> mapFieldValuesNotFoundDuringIssueProcessing
											.put(String.valueOf(jiraStatusBean.getId()), 
													jiraStatusBean.getName()));
							}		
							if (mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
								newSerie.setName(mapFieldValuesNotFoundDuringIssueProcessing.get(serieName));
							}
							break;
						// Each option ID is looked up once; a missing option is cached as "N/A",
						// which leaves the name unchanged and avoids repeating the lookup.
						case "option":							
							if (!"N/A".equals(serieName)) {
								if (!mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
									String optionName 
										= jiraRestService.getCustomFieldOptionById(serieName, getRestConnectionParameters());
									//we put the resolved name for the key serieName
									mapFieldValuesNotFoundDuringIssueProcessing
											.put(serieName, (optionName == null ? "N/A" : optionName));
								}
								
								String cachedOptionName
										= mapFieldValuesNotFoundDuringIssueProcessing.get(serieName);
								
								if (!"N/A".equals(cachedOptionName)) {
									newSerie.setName(cachedOptionName);
								}
							}
							break;
						// Three fixed codes get the labels listed below; any other value keeps its
						// raw name.
						case "array": 
							if (!mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
								switch (serieName) {
								case "1000":
									mapFieldValuesNotFoundDuringIssueProcessing.put(serieName, "Negative");
									break;
								case "2000":
									mapFieldValuesNotFoundDuringIssueProcessing.put(serieName, "Neutral");
									break;
								case "3000":
									mapFieldValuesNotFoundDuringIssueProcessing.put(serieName, "Positive");
									break;
								default:
									break;
								}
							}
							
							if (mapFieldValuesNotFoundDuringIssueProcessing.containsKey(serieName)) {
								newSerie.setName(mapFieldValuesNotFoundDuringIssueProcessing.get(serieName));
							}
							break;
						// Non-blank project keys are collected for one batch lookup of project
						// names.
						case "project":
							if (StringUtils.isNotBlank(serieName)) {
								listProjectKeysToRetrieve.add(serieName);
								seriesNeedingProjectResolution.add(newSerie);
							}							
							break;
						case "issuetype":
							//no changes
							break;
						}
					}
				}
				
				splitSeries.add(newSerie);
			} //end for
		
			// One request resolves every collected account ID; a series is only renamed when a
			// non-blank name comes back.
			if (!listUserAccountsToRetrieve.isEmpty()) {	
				
				Map<String, String> mapUserDetails = 
						jiraRestService
						.getUsersById(listUserAccountsToRetrieve, 
								getRestConnectionParameters());
				
				for (SerieBean serie : seriesNeedingUserResolution) {
					String name = mapUserDetails.get(serie.getName());
					
					if (StringUtils.isNotBlank(name)) {
						serie.setName(name);
					} 					
				}
			}
			
			// Projects are fetched by key in one request and mapped key to name; keys without a
			// non-blank name keep the key.
			if (!listProjectKeysToRetrieve.isEmpty()) {	
				
				List<Project> projects = 
						jiraRestService
						.getProjectsByKeys(listProjectKeysToRetrieve, 
								getRestConnectionParameters(), isCloudEnvironment());
				
				Map <String, String> mapProjectDetails = new HashMap<>();
				
				for (Project project : projects) {
					mapProjectDetails.put(project.getKey(), project.getName());
				}
				
				for (SerieBean serie : seriesNeedingProjectResolution) {
					String name = mapProjectDetails.get(serie.getName());
					
					if (StringUtils.isNotBlank(name)) {
						serie.setName(name);
					} 					
				}
			}
			
			result.setSplitSeries(splitSeries);
		}		
		return result;
	}
	
	/**
	 * Monthly: one plus the months from the start month to the month of the last included day,
	 * e.g. mid-month start and exclusive end on the first day three months later gives 3. Daily:
	 * one plus whole intervals, plus one for a remainder, e.g. 10 days with 7-day intervals gives
	 * 1 + 1 + 1 = 3, and 14 days gives 1 + 2 = 3.
	 */
	private int getTotalIntervalsTillTheCompleteDate(DateTime startDate, DateTime endDate, int intervalDays) {
		if (intervalDays == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
			return 1+ Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), 
					endDate.minusDays(1).withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
		}
		
		int totalIntervalsTillTheCompleteDate = 1 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), 
				endDate.withTimeAtStartOfDay()).getDays()/intervalDays);
		
		if ((Days.daysBetween(startDate.withTimeAtStartOfDay(), 
				endDate.withTimeAtStartOfDay()).getDays()) % intervalDays > 0) {
			totalIntervalsTillTheCompleteDate++;
		}
		
		return totalIntervalsTillTheCompleteDate;
	}
		
	/**
	 * For epics with sub-tasks, a fresh listEpicChildrenKeys is handed to the service call, and
	 * getMainSeriesForWipRunChart later reads this same list as the parent keys of sub-tasks.
	 */
	private List<Integer> getCurrentIssueIDsForDataSource(String filterJQL, RestConnectionParams params) throws IOException, HttpRequestException {
		if (dataSourceInfo.getType() == DataSourceType.EPICS 
				&& dataSourceInfo.getIncludeSubTasks() ) {
			listEpicChildrenKeys = new ArrayList<String>();
			return jiraRestService.getIssueIDsFromFilterIncludingSubTasks(filterJQL, isCloudEnvironment(), listEpicChildrenKeys, params);
		}	
		else {
			return jiraRestService.getIssueIDsFromFilter(filterJQL, isCloudEnvironment(), params);
		}
	}
	
	/**
	 * Builds the cache key from the settings that shape the cached series, joined by "|". In Cloud
	 * and Azure DevOps Cloud the base URL comes first so instances never share entries.
	 */
	private String generateKeyForCache(String baseJQL, 
									   DateTime startDate,
									   DateTime endDate,
									   int intervalDuration,
									   String wipStatusesIDsEncoded,
									   String calculationField,
									   JiraDeploymentType deploymentType)
															throws NoSuchAlgorithmException {					
		
		StringBuilder result = new StringBuilder(256);
		
		String separator = "|";
				
		if ((deploymentType == JiraDeploymentType.CLOUD)
				|| (deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD)) {
			//instance dependent key for Cloud
			result.append(getRestConnectionParameters().getJiraBaseUrl());
			result.append(separator);
		}			
		
		//common prefix			
		result.append(TaskGetWipRunChartData.class.getSimpleName());
		result.append(separator);
		
		result.append(startDate.toString());
		result.append(separator);
		
		//add the end date for month intervals
		if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
			// The end date is part of the key only for monthly intervals, so day-interval charts
			// with the same start and settings share one entry.
			result.append(endDate.toString());
			result.append(separator);
		}
		
		result.append(intervalDuration);
		result.append(separator);
		
		result.append(calculationField);
		result.append(separator);
		
		// Long values are hashed together with MD5 to keep the key short.
		result.append(Util.generateMD5HashForStrings(baseJQL, wipStatusesIDsEncoded, extraFilteringJQL));
		result.append(separator);
		
		result.append(dataSourceInfo.getIncludeSubTasks());
		result.append(separator);
		
		result.append(splitWipBy);
		result.append(separator);
		
		result.append(fieldForBands);
				
		result.append(separator);
		
		if (dataSourceInfo.isAzureDataSource()) {
			// Azure data sources get an extra marker so their entries stay apart from Jira ones.
			result.append("a1");
		}
		
		// The key is made safe by JiraUtil and cut to at most 255 characters.
		return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255); //maximum key size
	}

	public void setCacheDeletionThreshold(long cacheDeletionThreshold) {
		this.cacheDeletionThreshold = cacheDeletionThreshold;
	}

	public void setDisplayDataAfterEndDate(boolean displayDataAfterEndDate) {
		this.displayDataAfterEndDate = displayDataAfterEndDate;
	}

	/**
	 * Sorts the caller's list in place, so the task key does not depend on selection order.
	 */
	public void setListSelectedStatusesIds(List<Integer> listSelectedStatusesIds) {
		this.listSelectedStatusesIds = listSelectedStatusesIds;
		
		if (this.listSelectedStatusesIds != null) {
			Collections.sort(listSelectedStatusesIds);
		}
	}

	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

	public void setSplitWipBy(boolean splitWipBy) {
		this.splitWipBy = splitWipBy;
	}

	/**
	 * A value such as "assignee~_~user" is split into the field ID and the band type; anything
	 * else, including more than two parts, stays as the ID and leaves the type unchanged.
	 */
	public void setFieldForBands(String fieldForBands) {
		this.fieldForBands = fieldForBands;
		
		if (fieldForBands != null 
				&& fieldForBands.contains("~_~")) {
			String[] parts = fieldForBands.split("~_~");
			
			if (parts.length == 2) {
				this.fieldForBands = parts[0];
				fieldForBandsType = parts[1];
			}
		}
	}
	
	/**
	 * Returns the indices of intervals whose day, counted from the day before the start in steps
	 * of daysInterval, falls on a weekend. With a Monday start and one-day steps, index 0 is the
	 * preceding Sunday, so the indices are 0, 6, 7, 13 and so on.
	 */
	public static SerieBean calculateSerieDaysOff(DateTime startDate, int totalIntervals, int daysInterval) {
		ArrayList<String> serieData = new ArrayList<String>();	
		
		DateTime dateInChart = startDate.minusDays(1);
		
		for (int i = 0; i < totalIntervals; i++) {
			int dayOfWeek = dateInChart.plusDays(i*daysInterval).getDayOfWeek();
			
			//DateTimeConstants.SATURDAY = 6 and DateTimeConstants.SUNDAY = 7
			if (dayOfWeek == 6 || dayOfWeek == 7) {
				serieData.add(String.valueOf(i));
			}
		}
		
		return new SerieBean(SerieType.DAYS_OFF.toString(), serieData);			
	}
	
}
