package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueCycleTimeBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SerieBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintVelocityBean;
import com.teltetro.great.gadgets.common.ws.beans.WipAgingControlChartBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;
import com.teltetro.great.gadgets.common.ws.enums.WipAgingChartAgeCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.WipAgingChartBandsGenerationMethod;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetWipAgingChartData extends TaskBase {

	private static final Logger log = LoggerFactory.getLogger(TaskGetWipAgingChartData.class);
	private JiraRestService jiraRestService;
	
	private UnitMeasure unitMeasure;
	
	/**
	 * An AtomicReference is used so that a result set by doWork is visible to whichever thread
	 * calls getResult. Until then it holds null.
	 */
	private AtomicReference<WipAgingControlChartBean> finalResult = new AtomicReference<>();
	
	private SprintInfoBean sprintInfoBean;

	private boolean showDataTable = false;
	
	private boolean excludeWeekends = false;

	private boolean includeToDo = false;

	private WipAgingChartBandsGenerationMethod bandsCalculationMethod = WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES;
	private WipAgingChartAgeCalculationMethod ageCalculationMethod = null;
	
	private LinkedHashMap<String, AgileBoardColumnBean> mapWipColumnsOfBoardWithTheirMappedStatuses;
	private Map<Integer, JiraStatusBean> mapWithWipStatusesForWhichIssuesWereFound = new HashMap<>();

	private DataSourceInfoBean dataSourceInfo;
	
	private String extraFilteringJQL = "";
	
	@Override
	public String getTaskKey() {
		String key = null;
		try {
			// The key covers every setting that changes the result, so different configurations
			// never share a key. The free-text inputs are folded into a single MD5 hash.
			key = (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|TaskGetWipAgingChartData" + "|" + getForgeInstallationScopeKey() + "|" + dataSourceInfo.getType().toString() + "|" + dataSourceInfo.getBoardId() + "|" + dataSourceInfo.getFilterId() + "|" + dataSourceInfo.getIncludeSubTasks() + "|" + bandsCalculationMethod.getValue() + "|" + (ageCalculationMethod == null ? "null" : ageCalculationMethod.getValue()) + "|" + unitMeasure + "|" + excludeWeekends + "|" + includeToDo + "|" + 
					Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), dataSourceInfo.getQueryId(), dataSourceInfo.getTeamId(), extraFilteringJQL, dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys());
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the method returns null instead of a key.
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
		result.setExecutionResult(finalResult.get());
		return result;
	}

	@Override
	protected void execute() throws Throwable {

		long start = System.currentTimeMillis();

		doWork();
		
		long end = System.currentTimeMillis();
		
		// The key is rebuilt here, which hashes the inputs a second time.
		String completionMessage = String.format("%d ms for key %s", end - start, getTaskKey());
		log.info(completionMessage);
	}
	
	private WipAgingControlChartBean getChartData(RestConnectionParams connectionParameters) throws Exception {
		long start = System.currentTimeMillis();

		String taskKey = getTaskKey();
		
		WipAgingControlChartBean result = new WipAgingControlChartBean();
		
		List<JiraStatusBean> listAllStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
		List<JiraStatusBean> listSelectedStatuses = new ArrayList<>();
		List<JiraStatusBean> listToDoStatuses = new ArrayList<>();
		List<JiraStatusBean> listInProgressStatuses = new ArrayList<>();
		List<AgileBoardColumnBean> listBoardColumnsWithWIPLimits = new ArrayList<>();
		
		log.debug("Executing WIP aging chart for task key: " + taskKey);

		// Next-gen boards use their own statuses, so for those the full status list is replaced
		// before any id lookup.
		if (dataSourceInfo.getType().equals(DataSourceType.BOARD) && jiraRestService.getTypeOfAgileBoard(dataSourceInfo.getBoardId(), connectionParameters) == JiraBoardType.NEXT_GENERATION) {
			listAllStatuses = jiraRestService.getAllStatusesOfNextGenBoard(dataSourceInfo.getBoardId(), connectionParameters);
		}
		
		// Filter, JQL and other non-board sources build the WIP set from status categories. Boards
		// and Azure teams build it from their column configuration instead.
		if (!(dataSourceInfo.getType().equals(DataSourceType.BOARD) || dataSourceInfo.getType().equals(DataSourceType.AZURE_TEAM))) {
			// step #1 - having list of relevant issue statuses
			if (includeToDo) {
				listToDoStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.NEW, listAllStatuses);
				listSelectedStatuses.addAll(listToDoStatuses);
			}
			listInProgressStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.IN_PROGRESS, listAllStatuses);
			listSelectedStatuses.addAll(listInProgressStatuses);
		} else {
			mapWipColumnsOfBoardWithTheirMappedStatuses = jiraRestService.getColumnsOfBoardWithFullConfiguration(dataSourceInfo, includeToDo, false, connectionParameters);
			
			// adding TO DO column, if any
			if (includeToDo) {
				for(AgileBoardColumnBean column : mapWipColumnsOfBoardWithTheirMappedStatuses.values()) {
					for(Integer statusId : column.getMappedStatusIds()) {
						JiraStatusBean status = JiraUtil.getStatusById(statusId, listAllStatuses);
						// Ids that are unknown or not positive are dropped, so every selected
						// status is resolvable by id later on.
						if (status != null && status.getId() > 0) {
							listToDoStatuses.add(status);
						}
					}
					// only first column could be a TO DO
					break; // no sense to go on
				}	
				listSelectedStatuses.addAll(listToDoStatuses);
			}

			// adding all columns other than TO DO & DONE
			int elemNumber = 0;
			for(AgileBoardColumnBean column : mapWipColumnsOfBoardWithTheirMappedStatuses.values()) {
				if (bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_DATA_BOARD_COLUMNS)) { // only when needed
					// Every column, including the first and last, is recorded with its WIP min and
					// max, but only when bands follow board columns.
					listBoardColumnsWithWIPLimits.add(new AgileBoardColumnBean(column.getName(), column.getMin(), column.getMax(), null));
				}
				List<Integer> listStatuses = column.getMappedStatusIds();
				// The counter is incremented before the test. With 4 columns, only columns 2 and 3
				// count as in progress.
				if (++elemNumber > 1 && elemNumber < mapWipColumnsOfBoardWithTheirMappedStatuses.size()) { // first (TO DO) and last (DONE) columns excluded 
					for(Integer statusId : listStatuses) {
						JiraStatusBean status = JiraUtil.getStatusById(statusId, listAllStatuses);
						if (status != null && status.getId() > 0) {
							listInProgressStatuses.add(status);
						}
					}
				}
			}
			listSelectedStatuses.addAll(listInProgressStatuses);

		}
		
		setLocalizedMessageForUser("backend-computing-results-msg");

		// step #2 - calculating cycle times for issues, calculating statistics
		sprintInfoBean = determineWipAgingData(listToDoStatuses, listInProgressStatuses, listSelectedStatuses, listAllStatuses, connectionParameters);
		result.setInfoBean(new SprintVelocityBean(sprintInfoBean, 0d));
		result.setValid(true);
		result.setUnitMeasure(unitMeasure.toString());
		
		// since we have all the states of the board for the chart bands, we transform it into list - this is needed because HashMap gets messy
		List<SerieBean> listBandsInDisplayOrderWithMappedStatusIds = new ArrayList<>();
		if (bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES)) {
			if (dataSourceInfo.getType().equals(DataSourceType.BOARD) || dataSourceInfo.getType().equals(DataSourceType.AZURE_TEAM)) {
				for(JiraStatusBean status : listSelectedStatuses) {
					ArrayList<String> listBandMappedStatusesIds = new ArrayList<String>();
				    listBandMappedStatusesIds.add(String.valueOf(status.getId()));
					SerieBean band = new SerieBean(status.getName(), listBandMappedStatusesIds);
					listBandsInDisplayOrderWithMappedStatusIds.add(band);
				}				
			} else {
				for(JiraStatusBean status : mapWithWipStatusesForWhichIssuesWereFound.values()) {
					ArrayList<String> listBandMappedStatusesIds = new ArrayList<String>();
				    listBandMappedStatusesIds.add(String.valueOf(status.getId()));
					SerieBean band = new SerieBean(status.getName(), listBandMappedStatusesIds);
					// Prepending keeps TO DO bands ahead of in-progress bands. Beyond that, the
					// order follows the iteration order of the map.
					if (status.getCategory().equals(JiraStatusCategory.NEW.toString())) { // if status in "TO DO" category, putting it at the first place
						listBandsInDisplayOrderWithMappedStatusIds.add(0, band);
					} else {
						listBandsInDisplayOrderWithMappedStatusIds.add(band);
					}
				}
			}
		} else if (bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_DATA_BOARD_COLUMNS)) {

			int elemNumber = 0;
			for(String elemKey : mapWipColumnsOfBoardWithTheirMappedStatuses.keySet()) {
				++elemNumber;
				// The last column is always skipped, and the first is kept only when TO DO is
				// included. With 4 columns and includeToDo set, columns 1 to 3 become bands.
				if (elemNumber > (includeToDo ? 0 : 1) && elemNumber < mapWipColumnsOfBoardWithTheirMappedStatuses.size()) { // taking first column into account if it's a TO DO				 
					ArrayList<String> listBandMappedStatusesIds = new ArrayList<String>();
					for(Integer status : mapWipColumnsOfBoardWithTheirMappedStatuses.get(elemKey).getMappedStatusIds()) {
					    listBandMappedStatusesIds.add(String.valueOf(status));
					}
					SerieBean band = new SerieBean(elemKey, listBandMappedStatusesIds);
					listBandsInDisplayOrderWithMappedStatusIds.add(band);
				}
			}
			
		}
		
		result.setListBandsInDisplayOrderWithMappedStatusIds(listBandsInDisplayOrderWithMappedStatusIds);
		result.setListBoardColumnsWithWIPLimits(listBoardColumnsWithWIPLimits);
		
		long end = System.currentTimeMillis();
		log.info(taskKey + " - WIP Aging Chart data computed in " + (end - start) + " ms");
		
		return result;
	}
	
	private ArrayList<IssueCycleTimeBean> determineTimeInWIPStatusesByAllTimeOccurrencesInCurrentStatusOrColumn(final IssueInfoBean issueInfo, final List<JiraStatusBean> listSelectedStatuses, List<JiraStatusBean> listAllStatuses) {

		// resulting array
		ArrayList<IssueCycleTimeBean> arrayCycleTimesForIssue = new ArrayList<>();
		// Starts as true so that the interval still open when walking back from the newest event
		// is closed at "now" in the issue's current status. It turns false after an interval is
		// recorded, and the loop then waits for an older event that leaves the band to mark the
		// end of the previous stay.
		boolean wasCycleTimeFinishDetected = true;
		int currentFinishStatus = issueInfo.getStatusCurrent();
		DateTime currentCycleTimeFinishDate = DateTime.now();
		
		// few statuses from different board columns could be mapped to one band. if so, they should not be broken into several records
		List<Integer> listIdsBandStatuses = new ArrayList<>();
		if (bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES)) {
			listIdsBandStatuses.add(issueInfo.getStatusCurrent());
		} else {
			int elemNumber = 0;
			for(AgileBoardColumnBean column : mapWipColumnsOfBoardWithTheirMappedStatuses.values()) {
				List<Integer> listStatuses = column.getMappedStatusIds();
				++elemNumber;
				if (elemNumber > (includeToDo ? 0 : 1) && elemNumber < mapWipColumnsOfBoardWithTheirMappedStatuses.size()) { // last (DONE) column and, unless TO DO is included, first column excluded
					 if (listStatuses.contains(issueInfo.getStatusCurrent())) {
						 listIdsBandStatuses.addAll(listStatuses);
					 }
				}
			}			
		}
		
		ArrayList<IssueChangeInfoBean> changeLogEvents = issueInfo.getChangeLogEvents();
		// prepending the creation event to the list of change log events
		// the goal with doing this: avoid the situations when the last event not in the TO DO category - 
		// in this case the last time spent interval will be forgotten = excluded from the resulting list
		// which will lead to incorrect averages
		changeLogEvents.add(0, new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "", String.valueOf(issueInfo.getStatusAtCreation()), IssueChangeType.STATUS)); // WARNING: empty value of change log elem leads to empty status object => leads to runtime exception
		
		// let's process change log items starting from the last to the first
		for(int i=changeLogEvents.size() - 1; i>= 0; --i) {
			IssueChangeInfoBean changeLog = changeLogEvents.get(i);
			if (changeLog.getChangeType() == IssueChangeType.STATUS) {
				if (changeLog.getNewValue() != null && !"null".equals(changeLog.getNewValue()) && !changeLog.getNewValue().isEmpty()) {
					Integer changeLogNewStatus = Util.safelyParseInteger(changeLog.getNewValue());
					Integer changeLogOldStatus = Util.safelyParseInteger(changeLog.getOldValue());
					if (!wasCycleTimeFinishDetected) { // has the finish of cycle time not yet determined? - then we need to search for it
						// are we moving out from the statuses of the band?
						if (changeLogOldStatus != null && listIdsBandStatuses.contains(changeLogOldStatus)) { // this is the appropriate finish event
							// register a new change
							currentFinishStatus = changeLogOldStatus;
							currentCycleTimeFinishDate = changeLog.getChangeTime();
							// finish of cycle time detected 
							wasCycleTimeFinishDetected = true;
						}
					} else { // we need to search for beginning of the cycle here
						// are we moving out from a group of statuses belonging to one band?
						if (changeLogNewStatus != null && changeLogOldStatus != null && listIdsBandStatuses.contains(changeLogOldStatus) && listIdsBandStatuses.contains(changeLogNewStatus)) { // this is the case when new status is same band - not appropriate
							// not appropriate - nothing to do
						} else {
							// register a new change
							JiraStatusBean wipStatusToAdd = JiraUtil.getStatusById(currentFinishStatus, listSelectedStatuses);
							// Only statuses found in the selected list with a positive id produce
							// an interval. When none is recorded, the flag stays true and the next
							// older transition is tested with the same finish date and status.
							if (wipStatusToAdd != null && wipStatusToAdd.getId() > 0) { // in cloud version, it could be that IT statuses are returned, which are ignored in forge. so it's fair to ignore them
								arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(), changeLog.getChangeTime(), currentCycleTimeFinishDate, JiraUtil.getStatusById(changeLogNewStatus, listAllStatuses), wipStatusToAdd));
								wasCycleTimeFinishDetected = false;
							}
						}
					}
				}
			}
		}
		
		return arrayCycleTimesForIssue;
	}
		
	private ArrayList<IssueCycleTimeBean> determineTimeInCurrentCategoryStatuses(final IssueInfoBean issueInfo, final List<JiraStatusBean> listWipStatuses, List<JiraStatusBean> listAllStatuses) {

		// resulting array
		ArrayList<IssueCycleTimeBean> arrayCycleTimesForIssue = new ArrayList<>();
		DateTime currentCycleTimeFinishDate = DateTime.now();
		
		ArrayList<IssueChangeInfoBean> changeLogEvents = issueInfo.getChangeLogEvents();
		// prepending the creation event to the list of change log events
		// the goal with doing this: avoid the situations when the last event not in the TO DO category - 
		// in this case the last time spent interval will be forgotten = excluded from the resulting list
		// which will lead to incorrect averages
		changeLogEvents.add(0, new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "", String.valueOf(issueInfo.getStatusAtCreation()), IssueChangeType.STATUS)); // WARNING: empty value of change log elem leads to empty status object => leads to runtime exception
		
		// let's process change log items starting from the last to the first
		for(int i=changeLogEvents.size() - 1; i>= 0; --i) {
			IssueChangeInfoBean changeLog = changeLogEvents.get(i);
			if (changeLog.getChangeType() == IssueChangeType.STATUS) {
				if (changeLog.getNewValue() != null && !"null".equals(changeLog.getNewValue()) && !changeLog.getNewValue().isEmpty()) {
					// The new value may arrive wrapped in square brackets. They are stripped
					// before parsing, and a value that is still not numeric throws
					// NumberFormatException.
					int changeLogNewStatus = Integer.valueOf(changeLog.getNewValue().replaceAll("\\[|\\]", ""));
					// register a new change
					JiraStatusBean wipStatusToAdd = JiraUtil.getStatusById(changeLogNewStatus, listWipStatuses);
					if (wipStatusToAdd != null && wipStatusToAdd.getId() > 0) { // in cloud version, it could be that IT statuses are returned, which are ignored in forge. so it's fair to ignore them
						arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(), changeLog.getChangeTime(), currentCycleTimeFinishDate, JiraUtil.getStatusById(changeLogNewStatus, listAllStatuses), wipStatusToAdd));
					}
					// The change time becomes the finish of the next older interval. This happens
					// even when the new status was not a WIP status, so every interval ends where
					// the newer one started.
					currentCycleTimeFinishDate = changeLog.getChangeTime(); // finish of 1 cycle time is the beginning of the next one
				}
			}
		}
		
		return arrayCycleTimesForIssue;
	}
	
	private ArrayList<IssueCycleTimeBean> determineTimeSinceFirstEntranceInCurrentCategoryStatus(final IssueInfoBean issueInfo, final List<JiraStatusBean> listWipStatuses, List<JiraStatusBean> listAllStatuses) {

		// resulting array
		ArrayList<IssueCycleTimeBean> result = new ArrayList<>();

		// let's re-use results of previous method
		ArrayList<IssueCycleTimeBean> arrayCycleTimesForIssue = determineTimeInCurrentCategoryStatuses(issueInfo, listWipStatuses, listAllStatuses);
		if (arrayCycleTimesForIssue != null && !arrayCycleTimesForIssue.isEmpty()) {
			// adding just one issue to the resulting list - a dummy one starting from the first entrance to the current category and taking it until the latest finish
			result.add(new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(), arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartTime(), arrayCycleTimesForIssue.get(0).getFinishTime(), arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartStatus(), arrayCycleTimesForIssue.get(0).getFinishStatus()));
		}
		
		return result;
	
	}

	private ArrayList<IssueCycleTimeBean> determineTimeSinceIssueCreation(final IssueInfoBean issueInfo, DateTime now, List<JiraStatusBean> listAllStatuses) {

		// resulting array
		ArrayList<IssueCycleTimeBean> result = new ArrayList<>();

		// adding just one issue to the resulting list - a dummy one taking it from creation till "now"
		result.add(new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(), DateTime.parse(issueInfo.getCreatedDate()), now, JiraUtil.getStatusById(-1, listAllStatuses), JiraUtil.getStatusById(issueInfo.getStatusCurrent(), listAllStatuses)));
		
		return result;
	}
	
	SprintInfoBean determineWipAgingData(List<JiraStatusBean> listToDoStatuses, List<JiraStatusBean> listInProgressStatuses, List<JiraStatusBean> listSelectedStatuses, List<JiraStatusBean> listAllStatuses, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {

		// determining relevant issue keys
		Map<String, ArrayList<IssueCycleTimeBean>> mapIssueDetails = new HashMap<String, ArrayList<IssueCycleTimeBean>>();
		List<IssueInfoBean> listIssuesToProcess = new ArrayList<IssueInfoBean>();
		
		// ageCalculationMethod starts as null and is dereferenced here without a check, so
		// setAgeCalculationMethod must be called before the task runs. Only
		// TIME_SINCE_ISSUE_CREATION skips fetching the change history, because that method looks
		// at nothing but the created date.
		boolean issueRecalculationFromHistoryNeeded = !ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_ISSUE_CREATION); // the issue history is needed in all cases except the 'time since issue creation' one
		if (!dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
			String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());
			List<String> listSubTaskJQLs = Collections.emptyList();
			// checking whether an epic query contains subtasks to be taken into account
			if (dataSourceInfo.getType() == DataSourceType.EPICS && dataSourceInfo.getIncludeSubTasks()) {
				List<String> listEpicChildrenKeys = jiraRestService.getIssueKeysFromFilter(baseJQL, isCloudEnvironment(), getRestConnectionParameters());
				listSubTaskJQLs = dataSourceInfo.buildJQLsForSubTasksOfEpicChildren(listEpicChildrenKeys, extraFilteringJQL);	
			}
			// The extra JQL is ANDed in parentheses so that an OR inside either part cannot widen
			// the other.
			if (StringUtils.isNotBlank(extraFilteringJQL)) {
				baseJQL = "(" + baseJQL + ")" + " AND (" + extraFilteringJQL + ")";
			}
			listIssuesToProcess = jiraRestService.getIssueDetailsWithSpecificStatuses(baseJQL, listSelectedStatuses, isCloudEnvironment(), issueRecalculationFromHistoryNeeded, connectionParameters);
			if (!listSubTaskJQLs.isEmpty()) {
				// if the user wants to include subtasks of epic children, several additional JQLs are possible, let's process all of them
				// while doing it the main task is to not process subtasks which were already processed
				// already processed issue keys are gathered here:
				Set<String> setKeysAlreadyProcessed = new HashSet<>();
				// putting epic task keys inside
				for (IssueInfoBean issue : listIssuesToProcess) {
					setKeysAlreadyProcessed.add(issue.getKey());
				}
				// running queries to gather subtasks
				for (String subTaskJQL : listSubTaskJQLs) {
					for (IssueInfoBean subTask : jiraRestService.getIssueDetailsWithSpecificStatuses(subTaskJQL, listSelectedStatuses, isCloudEnvironment(), issueRecalculationFromHistoryNeeded, connectionParameters)) {
						// Set.add returns false for a key that is already present, so a subtask is
						// added only once, even if several subtask queries, or the main query,
						// return it.
						if (setKeysAlreadyProcessed.add(subTask.getKey())) {
							listIssuesToProcess.add(subTask);
						}	
					}
				}
			}
		} else {
			List<String> listQuickFilterJQLs = new ArrayList<>();
			if (StringUtils.isNoneBlank(extraFilteringJQL)) {
				listQuickFilterJQLs.add(extraFilteringJQL);
			}
			// proper handling of Scrum and Kanban boards, with extracting their appropriate issue series and returning a single list to the client => will be rendered as a single band
			String boardType = jiraRestService.getTypeOfBoardById(dataSourceInfo.getBoardId(), getRestConnectionParameters());
			// Next-gen boards don't report scrum or kanban directly. A successful sprint lookup
			// marks the board as scrum, while a null result or any exception falls back to kanban.
			if (boardType.equals(JiraBoardType.NEXT_GENERATION.toString())) { // if next-gen boards are in use, we also do our best to figure out whether there are sprints on this board or not
				// on next-gen boards, we try to obtain the list of board sprints via API
				// if it works, the board is treated as a scrum board, otherwise as a kanban one
				try {
					List<SprintInfoBean> listSprints = jiraRestService.getSprintsForBoard(getRestConnectionParameters(), dataSourceInfo.getBoardId());
					if (listSprints == null) {
						boardType = JiraBoardType.KANBAN.toString();
					} else {
						boardType = JiraBoardType.SCRUM.toString(); // it seems that board is scrum -> continuing execution
					}
				} catch (Exception e) {
					boardType = JiraBoardType.KANBAN.toString();
				}			
			}

			if (boardType.equals(JiraBoardType.SCRUM.toString())) {
			
				List<Integer> listActiveSprints = new ArrayList<>();
				int latestSprint = -1;
				// Only sprints in the ACTIVE state contribute issues. Each active sprint is
				// queried separately.
				for(SprintInfoBean sprint : jiraRestService.getSprintsForBoard(getRestConnectionParameters(), dataSourceInfo.getBoardId())) {
					if (sprint.getState().equals(SprintState.ACTIVE.toString())) {
						listActiveSprints.add(sprint.getId());
						if (latestSprint < sprint.getId()) {
							latestSprint = sprint.getId();
						}
					}
				}
				
				// getting the list of issues of every active sprint
				for(Integer sprintId : listActiveSprints) {
					for (IssueInfoBean issue : jiraRestService.getIssueDetailsFromScrumBoard(dataSourceInfo.getBoardId(), sprintId, null, listQuickFilterJQLs, dataSourceInfo.getIncludeSubTasks(), listSelectedStatuses, true, false, false, true, isCloudEnvironment(), getRestConnectionParameters())) {
						listIssuesToProcess.add(issue);
					}
				}
			} else if (boardType.equals(JiraBoardType.KANBAN.toString())) {
				listIssuesToProcess = jiraRestService.getIssueDetailsFromKanbanBoard(dataSourceInfo.getBoardId(), null, listQuickFilterJQLs, dataSourceInfo.getIncludeSubTasks(), listSelectedStatuses, true, false, false, true, isCloudEnvironment(), getRestConnectionParameters());
			}
		}

		// considering current time instant to be constant
		DateTime now = DateTime.now();
		
		for(IssueInfoBean issue : listIssuesToProcess) {
			ArrayList<IssueCycleTimeBean> dataIssues = null;
			if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_LAST_ENTRY)) {
				ArrayList<IssueCycleTimeBean> issueCycleTimeBeans = determineTimeInWIPStatusesByAllTimeOccurrencesInCurrentStatusOrColumn(issue, listSelectedStatuses, listAllStatuses);
				// Index 0 is the most recent stay, because the intervals are built from the newest
				// event backwards. Issues without any stay are skipped entirely and never appear
				// in the totals.
				if (!issueCycleTimeBeans.isEmpty()) {
					dataIssues = new ArrayList<>();
					dataIssues.add(issueCycleTimeBeans.get(0));
				} else {
					log.warn("WIP Aging - Found an issue with no age: {}", issue.getKey());
					continue; // ignore issues with an empty array with results
				}
			} else if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_STATUS_OR_COLUMN)) {
				dataIssues = determineTimeInWIPStatusesByAllTimeOccurrencesInCurrentStatusOrColumn(issue, listSelectedStatuses, listAllStatuses);				
			} else if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN)) {
				// The category list passed in is TO DO when the current status belongs to it, and
				// in-progress otherwise. Only intervals in that category are measured.
				dataIssues = determineTimeInCurrentCategoryStatuses(issue, isStatusInList(issue.getStatusCurrent(), listToDoStatuses) ? listToDoStatuses : listInProgressStatuses, listAllStatuses);				
			} else if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_ISSUE_CREATION)) {
				dataIssues = determineTimeSinceIssueCreation(issue, now, listAllStatuses);				
			} else if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_FIRST_ENTRANCE_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN)) {
				dataIssues = determineTimeSinceFirstEntranceInCurrentCategoryStatus(issue, isStatusInList(issue.getStatusCurrent(), listToDoStatuses) ? listToDoStatuses : listInProgressStatuses, listAllStatuses);
			} 
			mapIssueDetails.put(issue.getKey(), dataIssues);
			if (!dataIssues.isEmpty()) {
				// The map is keyed by status id, so each finish status is registered once. It
				// feeds the status bands for non-board sources, and its iteration order is not
				// fixed.
				mapWithWipStatusesForWhichIssuesWereFound.put(dataIssues.get(0).getFinishStatus().getId(), dataIssues.get(0).getFinishStatus());
			}
		}
		
		// calculating statistics and preparing data for stacked bar chart
		long totalSumCycleTimeInSeconds = 0L;
		long totalCycleTimes = 0;
		JSONArray dataTableArray = new JSONArray();
		for (Map.Entry<String, ArrayList<IssueCycleTimeBean>> mapEntry : mapIssueDetails.entrySet()) {
			ArrayList<IssueCycleTimeBean> issueCycleTimes = mapEntry.getValue();
			// Issues with an empty interval list add nothing to the sum and are left out of the
			// denominator, so they don't pull the average down.
			if (!issueCycleTimes.isEmpty()) { // if cycle time is not empty, then we count this issue to take it into account while calculating statistics
				++totalCycleTimes;
			}
			long totalSumIssueCycleTimeInSeconds = 0L;
			// doing the calculations of the total time spent per issue in WIP
			for(int i = 0; i < issueCycleTimes.size(); ++i) {
				IssueCycleTimeBean cycleTime = issueCycleTimes.get(i);
				totalSumIssueCycleTimeInSeconds +=  cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
			}
			// calculating statistics for the issue
			for(int i = 0; i < issueCycleTimes.size(); ++i) {
				IssueCycleTimeBean cycleTime = issueCycleTimes.get(i);
				totalSumCycleTimeInSeconds += cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
				String bandName;
				if (ageCalculationMethod.equals(WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_STATUS_OR_COLUMN)) {
					bandName = bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES) ? cycleTime.getFinishStatus().getName() : getBandNameByStatusId(cycleTime.getFinishStatus().getId());
				} else {
					// In every other method, all of an issue's rows are labelled with the band of
					// its most recent interval. Under ALL_TIME_OCCURRENCES each row keeps the band
					// of its own status.
					bandName = bandsCalculationMethod.equals(WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES) ? issueCycleTimes.get(0).getFinishStatus().getName() : getBandNameByStatusId(issueCycleTimes.get(0).getFinishStatus().getId()); // all issues will have the same name for the last band name (i.e. the name of a status where the issue stays
				}
				dataTableArray.put(JiraUtil.prepareStatusAgeDataTableEntry(cycleTime, bandName, issueCycleTimes.size(), i == 0, totalSumIssueCycleTimeInSeconds, excludeWeekends));
			}
		}
				
		// since we're returning the velocity value, we first have to prepare a SprintInfoBean object
		SprintInfoBean result = new SprintInfoBean(0, "", "", "", "", "");
		double averageCycleTimeForTheTimeIntervalInSeconds = 0.0;
		double averageCycleTimeForTheTimeIntervalInUnitMeasure = 0.0;
		if (totalCycleTimes > 0) {
			// For example, 3 counted issues with a sum of 259200 s give an average of 86400 s,
			// which is 24 hours or 1 day. Any other unit leaves the converted value at 0.
			averageCycleTimeForTheTimeIntervalInSeconds = totalSumCycleTimeInSeconds / (double) totalCycleTimes;
			if (unitMeasure.equals(UnitMeasure.HOURS)) {
				averageCycleTimeForTheTimeIntervalInUnitMeasure = averageCycleTimeForTheTimeIntervalInSeconds / 3600.0;
			} else if (unitMeasure.equals(UnitMeasure.DAYS)) {
				averageCycleTimeForTheTimeIntervalInUnitMeasure = averageCycleTimeForTheTimeIntervalInSeconds / 86400.0;
			} else if (unitMeasure.equals(UnitMeasure.MINUTES)) {
				averageCycleTimeForTheTimeIntervalInUnitMeasure = averageCycleTimeForTheTimeIntervalInSeconds / 60.0;
			}
			averageCycleTimeForTheTimeIntervalInSeconds = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds);
			averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure);
		}
		// The velocity field is used to carry the average age in the chosen unit, because the info
		// bean is wrapped in a SprintVelocityBean.
		result.setStoryPointsBurned(averageCycleTimeForTheTimeIntervalInUnitMeasure);
		
		// Preparing JSON Object for the Stacked Bar Chart for the client side
		JSONObject chartDataForDataTable = new JSONObject();
		chartDataForDataTable.put("totalIssues", String.valueOf(totalCycleTimes));
		chartDataForDataTable.put("totalSumCycleTimeInSeconds", String.valueOf(totalSumCycleTimeInSeconds));
		chartDataForDataTable.put("averageCycleTimeInSeconds", JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds));
		chartDataForDataTable.put("averageCycleTimeInUnitMeasure", JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure));
		chartDataForDataTable.put("cycle_times_array", dataTableArray);
		result.setChartDataForDataTable(chartDataForDataTable);
		
		return result;
	}
	
	private String getBandNameByStatusId(int statusId) {
		String bandName = "";
		int elemNumber = 0;
		for(String elemKey : mapWipColumnsOfBoardWithTheirMappedStatuses.keySet()) {
			++elemNumber;
			// This uses the same column window as the band list, so a status outside it gets the
			// empty name.
			if (elemNumber > (includeToDo ? 0 : 1) && elemNumber < mapWipColumnsOfBoardWithTheirMappedStatuses.size()) { // taking first column into account if it's a TO DO				 
				 for(Integer status : mapWipColumnsOfBoardWithTheirMappedStatuses.get(elemKey).getMappedStatusIds()) {
					 if (status == statusId) {
						 return elemKey;
					 }
				 }
			}
		}
		 
		 // Returns the empty string when no counted column maps the status.
		 return bandName;
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}

	public UnitMeasure getUnitMeasure() {
		return unitMeasure;
	}

	public void setUnitMeasure(UnitMeasure unitMeasure) {
		this.unitMeasure = unitMeasure;
	}
	
	public void setExcludeWeekends(boolean excludeWeekends) {
		this.excludeWeekends = excludeWeekends;
	}

	void doWork() throws Exception {
		setLocalizedMessageForUser("processing-msg");
		 
		WipAgingControlChartBean result = getChartData(getRestConnectionParameters());
		finalResult.set(result);
		// The message is cleared only after the result is stored. An exception leaves the
		// processing message in place.
		setMessageForUser("");
	}

	public void setShowDataTable(boolean showDataTable) {
		this.showDataTable = showDataTable;
	}

	public boolean getShowDataTable() {
		return showDataTable;
	}
	
	public void setIncludeToDo(boolean includeToDo) {
		this.includeToDo = includeToDo;
	}
	
	public void setBandsCalculationMethod(WipAgingChartBandsGenerationMethod bandsCalculationMethod) {
		this.bandsCalculationMethod = bandsCalculationMethod;
	}
	
	public void setAgeCalculationMethod(WipAgingChartAgeCalculationMethod ageCalculationMethod) {
		this.ageCalculationMethod = ageCalculationMethod;
	}
	
	private boolean isStatusInList(final int statusToCheck, final List<JiraStatusBean> listStatuses) {
		// A null or empty list never contains the status.
		if (listStatuses == null || listStatuses.isEmpty()) {
			return false;
		}		
		
		for(JiraStatusBean status : listStatuses) {
			if (status.getId() == statusToCheck) {
				return true;
			} 
		}
		
		return false;
	}

	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}
	
	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}
}
