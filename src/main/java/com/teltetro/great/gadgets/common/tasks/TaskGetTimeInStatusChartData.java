/*
 * Builds per-issue time-in-status chart data from issues fetched through JiraRestService, and lays
 * the rows out as tables keyed by a group-by field value. getTimeInStatusChartData first picks
 * which statuses count according to filterOption. It then runs two issue queries and walks each
 * issue's changelog, adding elapsed time per status name, category or id through addNewStatus.
 * That method also fills the shared usedStatuses set, which later fixes the order of the columns.
 * execute calls doWork, which stores the resulting Response in issuesData for getResult, so every
 * setter must be called before execute.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.Comparators;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CycleTimeControlChartBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueTimeInStatusInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.TimeInStatusIssueInfoResultBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.TimeInStatusFilterOption;
import com.teltetro.great.gadgets.common.ws.enums.TimeInStatusWhatToMeasure;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetTimeInStatusChartData extends TaskBase {
	
	private static final Logger log = LoggerFactory.getLogger(TaskGetTimeInStatusChartData.class);

	private JiraRestService jiraRestService;

	private AtomicReference<CycleTimeControlChartBean> finalResult = new AtomicReference<>();
	
	private boolean showDataTable = false;
	private boolean excludeWeekends = false;
	/**
	 * The literal "none" turns grouping off; any other value is used as a field id whose name is
	 * looked up remotely.
	 */
	private String groupByFieldId;
	/**
	 * Stays null until doWork has run; getResult hands this object back as the execution result.
	 */
	private Response issuesData;
	private TimeInStatusWhatToMeasure whatToMeasure;
	private TimeInStatusFilterOption filterOption;
	/**
	 * Holds numeric status ids for ONLY_THESE_STATUSES and ALL_STATUSES_EXCEPT, and category names
	 * for ONLY_STATUSES_IN_THESE_STATUS_CATEGORIES; under Azure it is replaced by the
	 * AzureUtil-mapped list.
	 */
	private List<String> customStatuses = new ArrayList<String>();
	private DataSourceInfoBean dataSourceInfo;
	/**
	 * ANDed onto the base JQL when not blank, and hashed into the task key so that different
	 * filters get different keys.
	 */
	private String extraFilteringJQL = "";
	
	/**
	 * Collects every status that added time for any issue; after processing, its members become
	 * the header columns, so statuses never reached by any issue get no column.
	 */
	private final Set<JiraStatusBean> usedStatuses = new HashSet<>();
	
	public void setWhatToMeasure(TimeInStatusWhatToMeasure whatToMeasure) {
		this.whatToMeasure = whatToMeasure;
	}
	
	public void setFilterOption(TimeInStatusFilterOption filterOption) {
		this.filterOption = filterOption;
	}

	public void setCustomStatuses(List<String> customStatuses) {
		this.customStatuses = customStatuses;
	}

	public void setGroupByFieldId(String groupByFieldId) {
		this.groupByFieldId = groupByFieldId;
	}

	@Override
	public String getTaskKey() {
		String key = null;
		
		try {
			// Joins every input that affects the result; the Cloud base URL keeps different sites
			// apart, and the user key is appended whenever groupByFieldId is not blank, including
			// "none". Long query inputs are reduced to one MD5 hash, and if MD5 is unavailable the
			// stack trace is printed and null is returned.
			key = (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|TaskGetTimeInStatusChartData|" +
					dataSourceInfo.getType().toString() + "|" +
					dataSourceInfo.getBoardId() + "|" +
					dataSourceInfo.getFilterId() + "|" +
					dataSourceInfo.getIncludeSubTasks() + "|" +
					excludeWeekends + "|" +
					groupByFieldId + (StringUtils.isNotBlank(groupByFieldId) ? "|" + getRestConnectionParameters().getUserKey() : "") + "|" +
					whatToMeasure + "|" +
					filterOption + "|" +
					customStatuses + "|" +
					Util.generateMD5HashForStrings(
							dataSourceInfo.getJqlString(), 
							dataSourceInfo.getQueryId(), 
							dataSourceInfo.getTeamId(), 
							extraFilteringJQL
			);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return key;
	}

	@Override
	public String getJiraBaseUrl() {
		return getRestConnectionParameters().getJiraBaseUrl();
	}

	@Override
	public TaskResult getResult() {
		TaskResult result = getBaseResult();
		result.setExecutionResult(issuesData);
		return result;
	}

	@Override
	protected void execute() throws Throwable {
	
		final long start = System.currentTimeMillis();
		
		// Do task related work
		
		doWork();
		
		final long end = System.currentTimeMillis();
		
		final String completionMessage = String.format("%d ms for key %s", end - start, getTaskKey());
		
		log.info(completionMessage);
		
	}
	
	/**
	 * Each of these issues has kept its current status since creation, so a single interval from
	 * the created date to now is credited to that status.
	 */
	private HashMap<String, IssueTimeInStatusInfoBean> processIssuesWithNoStatusChange(
			List<IssueInfoBean> issues, Map<Integer, JiraStatusBean> allStatuses) {
		
		HashMap<String, IssueTimeInStatusInfoBean> mapIssuesWithNoStatusChange = new HashMap<>();
		
		for (IssueInfoBean issue : issues) {
			
			// computeIfAbsent means a key seen twice reuses the same bean instead of replacing it.
			IssueTimeInStatusInfoBean currentIssue = mapIssuesWithNoStatusChange.computeIfAbsent(
					issue.getKey(), key -> new IssueTimeInStatusInfoBean());
			String createdDate = issue.getCreatedDate();
			addNewStatus(issue.getStatusCurrent(), allStatuses, currentIssue, DateTime.parse(createdDate), DateTime.now());
		}
		
		return mapIssuesWithNoStatusChange;
	}
	
	/**
	 * Replays each changelog: the status at creation holds from the created date until the first
	 * status event, and each event opens a new interval for its new value; the last interval runs
	 * to now. Example: created at day 0 in status 1 and moved to status 3 at day 2, so status 1
	 * gets two days and status 3 gets day 2 until now.
	 */
	private HashMap<String, IssueTimeInStatusInfoBean> processIssuesWithStatusChange(List<IssueInfoBean> issues,
			Map<Integer, JiraStatusBean> allStatuses, final RestConnectionParams connectionParameters)
			throws HttpRequestException, IOException {
		
		HashMap<String, IssueTimeInStatusInfoBean> mapIssuesWithStatusChange = new HashMap<>();
		
		for (IssueInfoBean issue : issues) {
			
			IssueTimeInStatusInfoBean issueStatusInfo = mapIssuesWithStatusChange.computeIfAbsent(
					issue.getKey(), key -> new IssueTimeInStatusInfoBean());
			
			// Off Cloud, an issue whose search response lacked the full changelog is rebuilt from
			// a separate changelog request, so no transition is missed.
			if (!isCloudEnvironment() && !issue.wasAllChangeLogReadWithIssueData()) {

				issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(),
						connectionParameters), null, null);
			}
			
			List<IssueChangeInfoBean> changeLogEvents = issue.getChangeLogEvents();
			
			DateTime startDate = DateTime.parse(issue.getCreatedDate());
			Integer statusId = issue.getStatusAtCreation();
			
			for (IssueChangeInfoBean ev : changeLogEvents) {
				
				if (ev.getChangeType().toString().equals("status")) {
					
					DateTime endDate = ev.getChangeTime();
					
					addNewStatus(statusId, allStatuses, issueStatusInfo, startDate, endDate);

					
					startDate = endDate;
					// A null new value makes the next interval uncounted, because addNewStatus
					// ignores a null id.
					statusId = ev.getNewValue() != null ? Integer.parseInt(ev.getNewValue()) : null;
				}
			}
			addNewStatus(statusId, allStatuses, issueStatusInfo, startDate, DateTime.now());
		}
		
		return mapIssuesWithStatusChange;
	}

	/**
	 * Statuses missing from allStatuses (filtered out or unknown) add nothing and do not enter
	 * usedStatuses. The bucket key is the status name by default, the category in category mode,
	 * and the numeric id as a string in board-column mode, which buildRowUsingColumnBoards parses
	 * back. Durations are milliseconds, or the weekend-excluding difference when excludeWeekends
	 * is set.
	 */
	private void addNewStatus(Integer statusId, Map<Integer, JiraStatusBean> allStatuses, 
			IssueTimeInStatusInfoBean issueStatusInfo, DateTime startDate, DateTime endDate) {
		
		JiraStatusBean status = statusId != null ? allStatuses.get(statusId) : null;
		
		if (status != null) {
			
			String key = status.getName();

			if (whatToMeasure.equals(TimeInStatusWhatToMeasure.TIME_IN_STATUS_CATEGORY))
				key = status.getCategory();
			else if (whatToMeasure.equals(TimeInStatusWhatToMeasure.TIME_IN_COLUMNS_OF_THE_SELECTED_BOARD))
				key = String.valueOf(status.getId());

			issueStatusInfo.addStatusTime(key, excludeWeekends ?
					Util.getDateDiffWithoutWeekends(startDate, endDate)
					: Util.getDateDiff(startDate, endDate, TimeUnit.MILLISECONDS));
			
			usedStatuses.add(status);
		}
	}

	private Response getTimeInStatusChartData(final RestConnectionParams connectionParameters)
			throws Exception {

		List<JiraStatusBean> allStatuses = new ArrayList<JiraStatusBean>();

		if (isAzureEnvironment()) {
			List<String> newStatuses = new ArrayList<String>();
			for (String status : customStatuses) {
				newStatuses.add(AzureUtil.mapJiraToAzureStatus(status));
			}
			customStatuses = newStatuses;
		}
		
		// For a board, the board's filter id is written into dataSourceInfo before the base JQL is
		// built from it; next-gen boards with no custom statuses use the board's own status list.
		if (dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
			dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(dataSourceInfo.getBoardId(), connectionParameters).toString());

			if (customStatuses.isEmpty() && jiraRestService.getTypeOfAgileBoard(dataSourceInfo.getBoardId(), connectionParameters) == JiraBoardType.NEXT_GENERATION) {
				allStatuses = jiraRestService.getAllStatusesOfNextGenBoard(dataSourceInfo.getBoardId(), connectionParameters);
			}
		}
		
		String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());
		
		if (StringUtils.isNotBlank(extraFilteringJQL))
			baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";

		// Falls back to the general status list when no board statuses were loaded or the board
		// returned none.
		if (allStatuses == null || allStatuses.isEmpty())
			allStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());

		List<String> customStatusesNames = new ArrayList<String>();
		// These options carry status ids, which must parse as integers; they are turned into
		// names, so the filters below match by name and keep or drop every status that shares a
		// chosen name.
		if (filterOption.equals(TimeInStatusFilterOption.ONLY_THESE_STATUSES) || filterOption.equals(TimeInStatusFilterOption.ALL_STATUSES_EXCEPT)) {
			Map<Integer, String> statusIdToNameMap = allStatuses.stream().collect(Collectors.toMap(JiraStatusBean::getId, JiraStatusBean::getName));
			for (String status : customStatuses) {
				customStatusesNames.add(statusIdToNameMap.get(Integer.parseInt(status)));
			}
		}

		List<JiraStatusBean> listOfAllStatuses = new ArrayList<JiraStatusBean>();
		
		// Any other option leaves the list empty, so no time is counted at all.
		if (filterOption.equals(TimeInStatusFilterOption.ALL_STATUSES)) {
			listOfAllStatuses = allStatuses;
		} else if (filterOption.equals(TimeInStatusFilterOption.ONLY_THESE_STATUSES)) {
			listOfAllStatuses = allStatuses.stream().filter(status -> customStatusesNames.contains(status.getName())).collect(Collectors.toList());
		} else if (filterOption.equals(TimeInStatusFilterOption.ALL_STATUSES_EXCEPT)) {
			listOfAllStatuses = allStatuses.stream().filter(status -> !customStatusesNames.contains(status.getName())).collect(Collectors.toList());
		} else if (filterOption.equals(TimeInStatusFilterOption.ONLY_STATUSES_IN_THESE_STATUS_CATEGORIES)) {
			listOfAllStatuses = allStatuses.stream().filter(status -> customStatuses.contains(status.getCategory())).collect(Collectors.toList());
		}

		String groupByFieldName;

		// On Jira Cloud the field is fetched and checked against the supported types and custom
		// schemas before its name is used; elsewhere only the name is looked up.
		if (groupByFieldId.equals("none")) {
			groupByFieldName = groupByFieldId;
		} else if (isJiraCloudEnvironment()) {
			JiraFieldBean groupByField = jiraRestService.getFieldById(groupByFieldId, connectionParameters);
			Util.validateGroupByField(groupByField, Constants.supportedFieldTypesInTimeInStatusGadget,
					Constants.supportedFieldCustomSchemaInInTimeInStatusGadget);
			groupByFieldName = groupByField.getName();
		}
		else {
			groupByFieldName = jiraRestService.getFieldNameById(groupByFieldId, connectionParameters);
		}
		
		// Only the filtered statuses go into this map, which is how excluded statuses are kept out
		// of every total.
		Map<Integer, JiraStatusBean> mapOfAllStatuses = createMapOfAllStatuses(listOfAllStatuses);

		TimeInStatusIssueInfoResultBean issuesInfoWithStatusChanged =
				jiraRestService.getIssuesWithUpdatedStatus(baseJQL,
						getRestConnectionParameters(), groupByFieldId, groupByFieldName, isCloudEnvironment());
		HashMap<String, IssueTimeInStatusInfoBean> issuesWithStatusChange = processIssuesWithStatusChange(
				issuesInfoWithStatusChanged.getIssues(), mapOfAllStatuses, connectionParameters);

		TimeInStatusIssueInfoResultBean issuesInfoWithStatusNotChanged = 
				jiraRestService.getIssuesWithNoStatusChange(baseJQL,
				getRestConnectionParameters(), groupByFieldId, groupByFieldName, isCloudEnvironment(), false);
		HashMap<String, IssueTimeInStatusInfoBean> issuesWithNoStatusChange = processIssuesWithNoStatusChange(
				issuesInfoWithStatusNotChanged.getIssues(), mapOfAllStatuses);
		
		// The status-change result is put last, so it wins for any key that appears in both
		// queries; group-by values are merged the same way.
		HashMap<String, IssueTimeInStatusInfoBean> allIssues = new HashMap<>(issuesWithNoStatusChange);
		allIssues.putAll(issuesWithStatusChange);


		HashMap<String, String> groupByFieldValues = new HashMap<>(issuesInfoWithStatusChanged.getGroupByFieldValues());
		groupByFieldValues.putAll(issuesInfoWithStatusNotChanged.getGroupByFieldValues());

		// Board-column mode returns here with columns in board order, and usedStatuses is not
		// consulted.
		if(whatToMeasure.equals(TimeInStatusWhatToMeasure.TIME_IN_COLUMNS_OF_THE_SELECTED_BOARD)) {
			LinkedHashMap<String, List<Integer>> columnsOfBoard = jiraRestService.getColumnsOfBoardWithTheirMappedStatuses(dataSourceInfo, getRestConnectionParameters());
			return buildResponseUsingBoardColumns(columnsOfBoard, allIssues, groupByFieldName, groupByFieldValues);
		}

		// Sorted by the status-category comparator; the LinkedHashSet keeps that order and merges
		// duplicates, so in category mode several statuses of one category give one column.
		List<JiraStatusBean> listOfUsedStatuses = new ArrayList<>(usedStatuses);
		listOfUsedStatuses.sort(Comparators.STATUS_CATEGORY_COMPARATOR);
		Set<String> elementsDisplayOrder = new LinkedHashSet<>();
		for (JiraStatusBean s: listOfUsedStatuses) {
			if (whatToMeasure.equals(TimeInStatusWhatToMeasure.TIME_IN_STATUS_CATEGORY)) {
				elementsDisplayOrder.add(s.getCategory());
			}else{
				elementsDisplayOrder.add(s.getName());
			}
		}
		
		return buildResponse(allIssues, groupByFieldValues, groupByFieldName, elementsDisplayOrder, isAzureEnvironment());
	}
	
	/**
	 * Header is "Key" followed by the board's column names, in the LinkedHashMap's order.
	 */
	private Response buildResponseUsingBoardColumns(LinkedHashMap<String, List<Integer>> columnsBoard,
			HashMap<String, IssueTimeInStatusInfoBean> allIssues, String groupByFieldName,
			HashMap<String, String> groupByFieldValues) {
		
		Response response = new Response();
		response.head.add("Key");
		response.head.addAll(columnsBoard.keySet());

		buildResponseWithoutHeader(response, allIssues, groupByFieldName, groupByFieldValues,
				(issueStatusInfo, row) -> buildRowUsingColumnBoards(columnsBoard, issueStatusInfo, row));

		return response;
	}

	/**
	 * Each row is the issue key followed by the cells from rowBuilderFunction, appended to the
	 * table for its group value. Without grouping all rows go under "", and since tables is a
	 * TreeMap the groups come out sorted by value. The order of rows inside a table follows
	 * HashMap iteration, which is unspecified.
	 */
	private void buildResponseWithoutHeader(Response response,
											HashMap<String, IssueTimeInStatusInfoBean> allIssues,
											String groupByFieldName,
											Map<String, String> groupByFieldValues,
											BiConsumer<IssueTimeInStatusInfoBean, ArrayList<Object>> rowBuilderFunction) {
		boolean groupingEnabled = !groupByFieldName.equals("none");

		if (groupingEnabled) {
			response.groupByFieldName = groupByFieldName;
		}

		for (Map.Entry<String, IssueTimeInStatusInfoBean> entry : allIssues.entrySet()) {
			String key = entry.getKey();

			IssueTimeInStatusInfoBean issueStatusInfo = entry.getValue();
			ArrayList<Object> row = new ArrayList<Object>();

			row.add(key);
			rowBuilderFunction.accept(issueStatusInfo, row);

			// When grouping is on, every issue key needs an entry in groupByFieldValues; an empty
			// value is replaced by the field's empty-value label.
			String groupByFieldValue = groupingEnabled ?
					(groupByFieldValues.get(key).isEmpty() ?
							JiraUtil.getEmptyValueStringForIssueField(groupByFieldId) :
							groupByFieldValues.get(key)
					) : "";

			List<List<Object>> table = response.tables.computeIfAbsent(groupByFieldValue, s -> new ArrayList<>());
			table.add(row);
		}
	}

	/**
	 * Sums, per column, the time of every recorded status whose id is mapped to that column.
	 * Example: a column mapped to [3, 10001], with 5000 ms in status 3 and 2000 ms in 10001, gives
	 * a cell of 7000; time in an unmapped status appears in no cell.
	 */
	private void buildRowUsingColumnBoards(LinkedHashMap<String, List<Integer>> columnsBoard,
			IssueTimeInStatusInfoBean issueStatusInfo, ArrayList<Object> row) {
		for (Map.Entry<String, List<Integer>> column : columnsBoard.entrySet()) {
			List<Integer> columnStatuses = column.getValue();
			long value = 0;
			for (String status : issueStatusInfo.getMapStatusTime().keySet()) {
				Integer statusId = Integer.parseInt(status);
				if(columnStatuses.contains(statusId))
					value += issueStatusInfo.getTimeSpentInStatus(status);
			}
			row.add(value);
		}
	}
	
	private Map<Integer, JiraStatusBean> createMapOfAllStatuses(List<JiraStatusBean> allStatuses) {
	
		Map<Integer, JiraStatusBean> mapAllStatuses = new HashMap<>();
		
		for (JiraStatusBean s : allStatuses)
			mapAllStatuses.put(s.getId(), s);
		
		return mapAllStatuses;
	}
	/**
	 * Maps a raw category to a message key: Azure uses Proposed, In Progress and Completed, Jira
	 * uses new, indeterminate and done. Any unrecognised category falls back to the to-do label.
	 */
	private String getCategoryHeaderLabelKey(String category, boolean isAzure) {
		String labelKey = "text-category-to-do";

		if (isAzure) {
			if (category.equals("Proposed"))
				labelKey = "text-category-to-do";
			else if (category.equals("Completed"))
				labelKey = "text-category-done";
			else if (category.equals("In Progress"))
				labelKey = "text-category-in-progress";
		} else {
			if (category.equals("new"))
				labelKey = "text-category-to-do";
			else if (category.equals("done"))
				labelKey = "text-category-done";
			else if (category.equals("indeterminate"))
				labelKey = "text-category-in-progress";
		}
		return labelKey;
	}

	/**
	 * head holds the column labels starting with "Key", and tables maps a group value to its rows;
	 * groupByFieldName stays null when not grouping.
	 */
	private static class Response {
		public String groupByFieldName = null;
		public List<String> head = new ArrayList<String>();
		public Map<String, List<List<Object>>> tables = new TreeMap<String, List<List<Object>>>();
	}

	private Response buildResponse(HashMap<String, IssueTimeInStatusInfoBean> allIssues,
			Map<String, String> groupByFieldValues, String groupByFieldName, Set<String> elementsDisplayOrder, boolean isAzureEnvironment) {
		
		Response response = new Response();

		response.head.add("Key");

		// In category mode the header shows the localized label key, while the row cells still
		// look up the raw category stored in elementsDisplayOrder.
		for (String status : elementsDisplayOrder) {
			if (whatToMeasure.equals(TimeInStatusWhatToMeasure.TIME_IN_STATUS_CATEGORY)) {
				response.head.add(getCategoryHeaderLabelKey(status, isAzureEnvironment));
			} else {
				response.head.add(status);
			}
		}

		buildResponseWithoutHeader(response, allIssues, groupByFieldName, groupByFieldValues,
				(issueTimeInStatusInfoBean, row) ->
						buildRow(elementsDisplayOrder, issueTimeInStatusInfoBean, row));
		return response;
	}

	/**
	 * Walks the same set used for the header, so the cells line up with the head columns after the
	 * key.
	 */
	private void buildRow(Set<String> elementsDisplayOrder, IssueTimeInStatusInfoBean issueTimeInStatusInfoBean, ArrayList<Object> row) {
		for (String status : elementsDisplayOrder) {
			row.add(issueTimeInStatusInfoBean.getTimeSpentInStatus(status));
		}
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}

	public void setExcludeWeekends(boolean excludeWeekends) {
		this.excludeWeekends = excludeWeekends;
	}
	
	/**
	 * Posts the scheduled message for the user first, then runs the whole computation on the
	 * current connection parameters.
	 */
	void doWork() throws Exception {
		
		setLocalizedMessageForUser("scheduled-for-processing-msg");
		issuesData = getTimeInStatusChartData(getRestConnectionParameters());
	}

	public void setShowDataTable(boolean showDataTable) {
		this.showDataTable = showDataTable;
	}

	public boolean getShowDataTable() {
		return showDataTable;
	}
	
	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}
}
