/*
 * Computes the data for an agile-board velocity chart: per-sprint committed, added, removed and
 * completed work, a rolling velocity per sprint and an overall average velocity. execute calls
 * getVelocityChartData, which resolves the board filter and done statuses, selects the newest
 * matching sprints, and gets each sprint's SprintInfoBean from the results cache or rebuilds it in
 * determineVelocityDataForSprint by replaying issue changelogs through
 * determineIssueStatesAlongTheTimeInterval. Per-sprint results accumulate in listSprintInfoBeans,
 * and the finished chart is published through finalResult for getResult. getTaskKey fills
 * listQuickFilterJQLs as a side effect, and the issue queries and cache keys read that list, so
 * getTaskKey has to run before them. setStartDate and setEndDate call the REST service, so
 * jiraRestService and the connection parameters must be in place before those setters run.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.IGadgetWithSubtaskFlags;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.BusinessLogic;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintVelocityBean;
import com.teltetro.great.gadgets.common.ws.beans.VelocityChartBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetVelocityChartData extends TaskBase implements IGadgetWithSubtaskFlags {

	private static final Logger log = LoggerFactory.getLogger(TaskGetVelocityChartData.class);

	private JiraRestService jiraRestService;
	private ResultsCacheService resultsCacheService;
	private DataSourceInfoBean dataSourceInfo;
	private SystemResourcesService systemResourcesService;

	/**
	 * boardId and the two sprint counts are unboxed to int in execute, so all three must be set
	 * before the task runs.
	 */
	private Integer boardId;
	private Integer numberOfSprintsToDisplayData;
	private Integer numberOfSprintsToCalculateVelocity;
	private String sprintNameFilter;
	private boolean sprintNameFilterWholeWord = false;

	/**
	 * Always true here; getVelocityDataForSprint checks it before reading from or writing to the
	 * results cache.
	 */
	private final boolean useDbCaching = true;
	private String calculationField;

	/**
	 * Stays null until execute completes, so getResult returns a base result without chart data
	 * before then.
	 */
	private final AtomicReference<VelocityChartBean> finalResult = new AtomicReference<>();
	/**
	 * getVelocityDataForSprint appends one entry per processed sprint; getVelocityChartData then
	 * sorts these entries and reads them to build the velocities.
	 */
	private final List<SprintInfoBean> listSprintInfoBeans = new ArrayList<>();

	private boolean includeSubTasks = false;
	/**
	 * Takes effect only when includeSubTasks is also true; parent issues are then skipped both in
	 * the changelog replay and in the totals.
	 */
	private boolean countOnlySubTasks;

	private boolean includeActiveSprints = false;

	/**
	 * With cbDateRange set, only sprints completed inside the [startDate, endDate] day range are
	 * kept; the setters have already shifted both dates into the remote server time zone.
	 */
	private boolean cbDateRange = false;
	private DateTime startDate;
	private DateTime endDate;

	/**
	 * Cap on loop passes spent on one changelog event during the replay; reaching it logs debug
	 * data and aborts with a RuntimeException.
	 */
	private static final int MAX_ITERATIONS_COUNTER = 1000000;

	private boolean cbIgnoreTheTimeSpentBeforeSprintStart = false;
	/**
	 * When true, shouldIssueBeCounted always answers true and issues already done at sprint start
	 * stay in the initial scope.
	 */
	private boolean cbIncludeIssuesResolvedBeforeSprintStart = false;

	private boolean showDataTable = false;

	/**
	 * SPECIFIC_STATUSES builds the done statuses from listSelectedStatusesIds; any other value
	 * takes them from the board.
	 */
	private DoneCriteria doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;
	private List<Integer> listSelectedStatusesIds = new ArrayList<>();

	/**
	 * Epoch milliseconds. Cached sprint results stored before this time are deleted and
	 * recomputed; the default of -1, or any value not above 0, turns the check off.
	 */
	private long cacheDeletionThreshold = -1L;

	/**
	 * Holds the selected quick filter ids. getTaskKey turns them into JQL texts in
	 * listQuickFilterJQLs, appends extraFilteringJQL to that list, and later calls reuse the
	 * stored list.
	 */
	private List<Integer> listSelectedQuickFilters = new ArrayList<>();
	private String extraFilteringJQL = "";
	private final List<String> listQuickFilterJQLs = new ArrayList<>();

	/**
	 * Joins every setting that changes the result into one pipe-separated string, so tasks with
	 * equal settings get equal keys. On the first call that has selected quick filters, it fetches
	 * the board's quick filters and stores the JQL of those whose id is selected.
	 */
	@Override
	public String getTaskKey() {
		String quickFiltersMD5Hash;

		try {
			// The fetch runs only while the JQL list is still empty. If none of the selected ids
			// match a board filter, the list stays empty and the fetch is repeated on the next
			// call.
			if (!listSelectedQuickFilters.isEmpty() && listQuickFilterJQLs.isEmpty()) {
				for (QuickFilterBean quickFilter: jiraRestService.getQuickFiltersOfBoard(boardId, true, getRestConnectionParameters())) {
					if (listSelectedQuickFilters.contains(quickFilter.getId())) {
						listQuickFilterJQLs.add(quickFilter.getJql());
					}
				}
			}

			// The contains check stops repeated calls from appending the extra JQL a second time.
			if (StringUtils.isNotBlank(extraFilteringJQL) && !listQuickFilterJQLs.contains(extraFilteringJQL)) {
				listQuickFilterJQLs.add(extraFilteringJQL);
			}

			// All the JQL texts enter the key as one MD5 hash, so long queries do not lengthen it.
			quickFiltersMD5Hash = Util.generateMD5HashForString(String.join("|", listQuickFilterJQLs));
		} catch (Exception e) {
			// Any failure, including a REST error while fetching quick filters, is logged, and the
			// comma-separated selected ids take the hash's place in the key.
			log.error("Exception when trying to generate MD5 hash for quickFilters: {}", e.toString());
			quickFiltersMD5Hash = Util.getListOfIntegerElementsSeparatedByComma(listSelectedQuickFilters);
		}

		// The Jira base URL leads the key only on cloud; everywhere else the first segment is
		// empty, so the key starts with "|".
		return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" + doneCriteria + "|" + boardId + "|" +
			   numberOfSprintsToDisplayData + "|" + numberOfSprintsToCalculateVelocity + "|" + sprintNameFilter + "|" +
			   sprintNameFilterWholeWord + "|" + calculationField + "|" + includeSubTasks + "|" + countOnlySubTasks + "|" + cbDateRange + "|" + startDate + "|" + endDate + "|" +
			   cbIgnoreTheTimeSpentBeforeSprintStart + "|" + cbIncludeIssuesResolvedBeforeSprintStart + "|" + includeActiveSprints + "|" +
			   showDataTable + "|" + quickFiltersMD5Hash + "|" + cacheDeletionThreshold + "|" + Util.getListOfIntegerElementsSeparatedByComma(listSelectedStatusesIds);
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

	/**
	 * Unboxing the Integer fields into int parameters happens here, so a null boardId or sprint
	 * count throws a NullPointerException before any REST call is made.
	 */
	@Override
	protected void execute() throws Throwable {
		finalResult.set(getVelocityChartData(doneCriteria, boardId, numberOfSprintsToDisplayData, numberOfSprintsToCalculateVelocity, sprintNameFilter, getRestConnectionParameters()));
	}

    /**
     * Works in the stages reported to the user: board filter, done statuses, sprint selection,
     * per-sprint computation, then velocities. The returned list has one SprintVelocityBean for
     * every processed sprint, oldest first, each paired with its rolling velocity.
     */
    private VelocityChartBean getVelocityChartData(DoneCriteria doneCriteria, int boardId, int numberOfSprintsToDisplayData, int numberOfSprintsToCalculateVelocity, String sprintNameFilter, RestConnectionParams connectionParameters) throws IOException, HttpRequestException, Exception {

		long start = System.currentTimeMillis();
		// Called first so that listQuickFilterJQLs is filled before the per-sprint queries and
		// cache keys read it.
		String taskKey = getTaskKey();

		setLocalizedMessageForUser("backend-getting-data-for-team-velocity-step1-msg");

		// The filter id goes into the sprint issue queries, and the filter's JQL goes into the
		// cache key hash.
		int boardFilterId = jiraRestService.getIdOfFilterForAgileBoard(boardId, connectionParameters);

        String boardFilterJql = jiraRestService.getFilterJql(boardFilterId, getRestConnectionParameters());
        log.debug(boardFilterJql);

		setLocalizedMessageForUser("backend-getting-data-for-team-velocity-step2-msg");

		List<Integer> listDoneStatuses = new ArrayList<>();

		// Each selected id is expanded through
		// extractStatusesThatHaveTheSameNameAsASpecifiedStatus, and the ids of all statuses it
		// returns count as done.
		if (doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES)) {
			List<JiraStatusBean> allStatuses = jiraRestService.getAllStatuses(getRestConnectionParameters());
			for (Integer statusId : listSelectedStatusesIds) {
				for (JiraStatusBean status: jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, false, statusId, connectionParameters)) {
					listDoneStatuses.add(Integer.valueOf(status.getId()));
				}
			}
		} else {
			listDoneStatuses = jiraRestService.getIdOfDoneStatusesForAgileBoard(dataSourceInfo, connectionParameters);
		}

		setLocalizedMessageForUser("backend-getting-data-for-team-velocity-step3-msg");

		// Closed sprints, plus active ones when includeActiveSprints is set. After sorting by
		// completion date, the oldest sprint comes first and the newest last.
		List<SprintInfoBean> sprintsInBoard = jiraRestService.getClosedSprintsForBoard(boardId, includeActiveSprints, connectionParameters);

		sprintsInBoard.sort(Comparator.comparing(SprintInfoBean::getCompleteDateAsDateTime));

		// Both bounds are strict. With 1 March to 31 March, a sprint completed at 31 March
		// 23:59:58 is kept, while sprints completed at 1 March 00:00:00 or at 31 March 23:59:59
		// are dropped. Active sprints skip the date test. If either date is null, the list becomes
		// empty.
		if (cbDateRange) {
			List<SprintInfoBean> listOfSprintsCompletedInSpecifiedDateInterval = new ArrayList<>();
			if (startDate != null && endDate != null) {
				for (SprintInfoBean sprint: sprintsInBoard) {
					if (sprint.getState().equals(SprintState.ACTIVE.toString())) {
						listOfSprintsCompletedInSpecifiedDateInterval.add(sprint);
					} else if (jiraRestService.updateDateToRemoteServerTimeZone(sprint.getCompleteDateAsDateTime(),
																				connectionParameters).isAfter(startDate.withTimeAtStartOfDay()) &&
							   jiraRestService.updateDateToRemoteServerTimeZone(sprint.getCompleteDateAsDateTime(),
																				connectionParameters).isBefore(endDate.plusDays(1).withTimeAtStartOfDay().minusSeconds(1))) {
						listOfSprintsCompletedInSpecifiedDateInterval.add(sprint);
					}
				}
			}

			sprintsInBoard = listOfSprintsCompletedInSpecifiedDateInterval;
		}

		List<SprintInfoBean> listOfSprintsToProcess = new ArrayList<>();

		int sprintsAdded = 0;

		// With a window of N sprints, 2N-1 sprints give each of the N newest sprints a full
		// window. For example, display 6 with window 3 collects 6+3-1 = 8 sprints, and display 2
		// with window 4 collects 2*4-1 = 7.
		int numberOfSprintsToCalculateVelocityForAllPreviousDisplayedSprints = (2 * numberOfSprintsToCalculateVelocity) - 1;

		// collect enough sprints so that the velocity can be calculated for every displayed sprint
		int sprintsToCollect = numberOfSprintsToDisplayData > numberOfSprintsToCalculateVelocity ?
							 numberOfSprintsToDisplayData + numberOfSprintsToCalculateVelocity - 1 :
							 numberOfSprintsToCalculateVelocityForAllPreviousDisplayedSprints;

		// The walk goes from newest to oldest, so listOfSprintsToProcess is ordered newest first.
		// A sprint is taken only if sprintNameFilter is non-null and matches the name, either by
		// contains or as a whole word. With contains, an empty filter matches every name.
		for (int i = sprintsInBoard.size() - 1; i >= 0; i--) {
			if (sprintNameFilter != null &&
					(sprintNameFilterWholeWord ?
					Util.matchWholeWord(sprintsInBoard.get(i).getName(), sprintNameFilter) :
					sprintsInBoard.get(i).getName().contains(sprintNameFilter))) {

				listOfSprintsToProcess.add(sprintsInBoard.get(i));

				// Stops once sprintsToCollect sprints match; a board with fewer matching sprints
				// yields a shorter list.
				if (++sprintsAdded >= sprintsToCollect) {
					break;
				}
			}
		}

		// Each call appends one bean to listSprintInfoBeans. Every call gets its own copy of the
		// done-status list, because getKeyForDoneStatuses sorts the list it is given in place.
		for (int i = 0; i < listOfSprintsToProcess.size(); i++) {
			SprintInfoBean sprint = listOfSprintsToProcess.get(i);
			getVelocityDataForSprint(new ArrayList<>(listDoneStatuses), sprint, boardFilterId, listOfSprintsToProcess.size(), boardFilterJql);
		}

		setLocalizedMessageForUser("backend-computing-results-msg");

		// After this sort the newest sprint comes first; the loop below walks the list backwards,
		// from oldest to newest.
		listSprintInfoBeans.sort(Comparator.comparing(SprintInfoBean::getCompleteDateAsDateTime).reversed());

		List<SprintVelocityBean> listSprintVelocityBeans = new ArrayList<>();

		double sumBurnedPerSprint = 0, currentSprintVelocity = 0;

		int count = 0;

		// Computes a rolling average over a window of numberOfSprintsToCalculateVelocity sprints.
		// Until the window is full, it averages all sprints seen so far. After that, the newest
		// value is added and the one at index i+N, N sprints older, is removed. With burned values
		// 4, 6, 8, 10 (oldest first) and N=2, the velocities are 4, 5, 7 and 9.
		for (int i = listSprintInfoBeans.size() - 1; i >= 0; i--) {
			if (++count <= numberOfSprintsToCalculateVelocity) { // the first sprints average over the sprints available so far
				sumBurnedPerSprint += listSprintInfoBeans.get(i).getStoryPointsBurned();
				currentSprintVelocity = sumBurnedPerSprint / count;
			} else {
				sumBurnedPerSprint += listSprintInfoBeans.get(i).getStoryPointsBurned();
				sumBurnedPerSprint -= listSprintInfoBeans.get(i + numberOfSprintsToCalculateVelocity).getStoryPointsBurned();
				currentSprintVelocity = sumBurnedPerSprint / numberOfSprintsToCalculateVelocity;
			}

			// Only the stored value is rounded to one decimal; the running sum stays unrounded, so
			// rounding errors do not build up.
			currentSprintVelocity = JiraUtil.transformToDoubleWithOneDecimal(currentSprintVelocity);

			listSprintVelocityBeans.add(new SprintVelocityBean(listSprintInfoBeans.get(i), currentSprintVelocity));

		}

		double totalStoryPointsBurned = 0.0, sprintsToCalculateVelocity = 0;

		// The overall average covers the N newest sprints, or every processed sprint if there are
		// fewer than N; with no sprints it is 0.0. For example, N=3 with only two sprints burning
		// 5 and 7 gives 6.0.
		numberOfSprintsToCalculateVelocity = Math.min(numberOfSprintsToCalculateVelocity, listSprintInfoBeans.size());

		for (int i = 0; i < numberOfSprintsToCalculateVelocity; i++) {

			totalStoryPointsBurned += listSprintInfoBeans.get(i).getStoryPointsBurned();
			sprintsToCalculateVelocity++;
		}

		VelocityChartBean result = new VelocityChartBean();

		result.setListInfoSprints(listSprintVelocityBeans);
		result.setValid(true);
		result.setAverageVelocity(sprintsToCalculateVelocity > 0 ? totalStoryPointsBurned / sprintsToCalculateVelocity : 0.0);

		long end = System.currentTimeMillis();

		log.info(taskKey + " - Velocity chart data computed in " + (end - start) + " ms");

		return result;
	}

	/**
	 * Replays an issue's changelog, starting from its values at creation, and records snapshots of
	 * sprint membership, calculation value, remaining estimate, time spent and status. The window
	 * from startDate to endDate is split into steps of daysInterval days. A snapshot is taken for
	 * interval 0 and for each later interval in which something changed. The first state is
	 * therefore the issue at startDate and the last one reflects every event before endDate. If
	 * nothing changes after the start, the list holds a single state.
	 */
	private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo, DateTime startDate, DateTime endDate, int sprintId, int daysInterval) throws HttpRequestException, IOException {

		String taskKey = getTaskKey();

		ArrayList<IssueStateBean> arrayStatesForEachInterval = new ArrayList<>();
		ArrayList<IssueChangeInfoBean> currentChangelog;

		// Creation values that are null count as zero.
		double storyPoints = issueInfo.getStoryPointsAtCreationBasedOnCalculationField() == null ? 0 : issueInfo.getStoryPointsAtCreationBasedOnCalculationField();
		double originalTimeEstimate = issueInfo.getOriginalTimeEstimateAtCreation() == null ? 0 : issueInfo.getOriginalTimeEstimateAtCreation();
		double remainingTimeEstimate = issueInfo.getRemainingTimeEstimateAtCreation() == null ? 0 : issueInfo.getRemainingTimeEstimateAtCreation();
		double timeSpent = issueInfo.getTimeSpentAtCreation() == null ? 0 : issueInfo.getTimeSpentAtCreation();
		int status = issueInfo.getStatusAtCreation();
		DateTime creationDate = jiraRestService.updateDateToRemoteServerTimeZone(DateTime.parse(issueInfo.getCreatedDate()),
																				 getRestConnectionParameters());

		// Initial membership depends only on the sprint the issue had at creation.
		boolean isInSprint = issueInfo.getSprintAtCreation() == sprintId;

		// An issue created after sprint start was not in the sprint at the start. Membership is
		// reset, and a synthetic SPRINT event at the creation time, carrying the creation sprint
		// as its new value, is put at the front of the changelog so the replay restores membership
		// at that moment. The issue bean is updated with the longer changelog.
		if (creationDate.isAfter(startDate)) {
			isInSprint = false;
			IssueChangeInfoBean issueCreationEvent = new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "", Integer.valueOf(issueInfo.getSprintAtCreation()).toString(), IssueChangeType.SPRINT);

			currentChangelog = issueInfo.getChangeLogEvents();
			currentChangelog.add(0, issueCreationEvent);
			issueInfo.setChangeLogEvents(currentChangelog);
		}

		int intervalWhenItHappened = 0;
		boolean wasSomethingChanged = false;
		boolean wasProcessed;

		// The first interval ends at startDate, so events before sprint start are applied before
		// the interval-0 snapshot is taken.
		DateTime currentIntervalEndDateTime = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(startDate),
																							   getRestConnectionParameters());

		for (IssueChangeInfoBean changeLog : issueInfo.getChangeLogEvents()) {
			wasProcessed = false;

			int iterationsCounter = 0;

			// An event is applied once it lies before the current interval end. Until then, the
			// state so far is snapshotted and the interval moves forward toward endDate. After the
			// interval end reaches endDate, any event at or after endDate triggers the break below
			// and is never applied.
			while (!wasProcessed && ((currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate)))) {

				// A single event can never need this many passes within a finite window, so
				// reaching the cap stops the whole task instead of looping without end.
				if (iterationsCounter >= MAX_ITERATIONS_COUNTER) {
					String errorMessage = taskKey + " - hitting max iterations counter, breaking execution. Debug data:";
					errorMessage += " changeLog=" + changeLog.toString();
					errorMessage += " endDate:" + endDate.toString();
					errorMessage += " currentIntervalEndDateTime:" + currentIntervalEndDateTime;

					log.error(errorMessage);

					throw new RuntimeException("Could not compute results. The error has been logged and it will be investigated as soon as possible");
				}

				// The comparison is strict: an event exactly at the interval end belongs to the
				// next interval.
				if (jiraRestService.updateDateToRemoteServerTimeZone(changeLog.getChangeTime(),
																	 getRestConnectionParameters()).isBefore(currentIntervalEndDateTime)) {
					// only the before and new values are important at this point, if they were not important, values are null
					switch (changeLog.getChangeType()) {
						case SPRINT:
							String newValue = changeLog.getNewValue();

							// A null new value is parsed as an empty string, which yields no
							// sprint ids.
							if (newValue == null) {
								newValue = "";
							}

							List<String> listSprintIDsNewValue = JiraUtil.getSprintIDsAsStringArray(newValue);
							List<String> listSprintIDsOldValue = JiraUtil.getSprintIDsAsStringArray(changeLog.getOldValue());

							// If one event both adds and removes this sprint, adding wins, because
							// this break leaves the switch before the old value is checked.
							if (listSprintIDsNewValue.contains(Integer.toString(sprintId))) {
								isInSprint = true;
								wasSomethingChanged = true;
								break;
							}

							if (listSprintIDsOldValue.contains(Integer.toString(sprintId))) {
								isInSprint = false;
								wasSomethingChanged = true;
							}

							break;
						case STORY_POINTS:
							// Story point changes apply only when the calculation field is story
							// points or a custom field; for any other calculation field the value
							// from creation is kept.
							if (calculationField.equals("fieldStoryPoints") || JiraUtil.isCustomField(calculationField)) { // only if it was changed and is the calculation field
								storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
								wasSomethingChanged = true;
							}

							break;

						case STORY_POINT_ESTIMATE:
							if (calculationField.equals("fieldStoryPointEstimateNextGen")) {
								storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
								wasSomethingChanged = true;
							}

							break;

						case ORIGINAL_TIME_ESTIMATE:
							// Time field changes update the state whatever the calculation field
							// is, because every snapshot records remaining estimate and time
							// spent.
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
							status = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
							wasSomethingChanged = true;
							break;

						default:

					}

					// Events of any other type also count as processed, so the loop moves on to
					// the next event without changing the state.
					wasProcessed = true;
				} else {
					// calculates state so far
					if (wasSomethingChanged || intervalWhenItHappened == 0) {
						// The original estimate supplies the value for the two time-based
						// calculation fields; every other field, issue count included, uses the
						// story point value.
						Double calculationFieldValue = (!calculationField.equals("fieldOriginalTimeEstimate")) && (!calculationField.equals("allTimeFields")) ? storyPoints : originalTimeEstimate;

						arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, calculationFieldValue, remainingTimeEstimate, timeSpent, isInSprint, status));

						wasSomethingChanged = false;
					}

					// the interval was processed;
					if (currentIntervalEndDateTime.isEqual(endDate)) {
						break;
					} else {
						intervalWhenItHappened++;

						// A zero-day interval, from a sprint shorter than one day, jumps straight
						// to endDate, and any step past endDate is clamped to it, so the loop
						// always meets endDate exactly and can break.
						currentIntervalEndDateTime = currentIntervalEndDateTime.plusDays(daysInterval);

						if (daysInterval == 0) {
							currentIntervalEndDateTime = endDate;
						}

						if (currentIntervalEndDateTime.isAfter(endDate)) {
							currentIntervalEndDateTime = endDate;
						}
					}
				}

				iterationsCounter++;
			} // end of while cycle
		} // end of for cycle

		// add the ultimate result
		if (wasSomethingChanged || intervalWhenItHappened == 0) {
			// Records changes that were applied after the last snapshot. It also records the
			// single interval-0 state when no snapshot was taken during the loop, for example when
			// every event came before the start.
			Double calculationFieldValue = (!calculationField.equals("fieldOriginalTimeEstimate")) && (!calculationField.equals("allTimeFields")) ? storyPoints : originalTimeEstimate;

			arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, calculationFieldValue, remainingTimeEstimate, timeSpent, isInSprint, status));
		}

		return arrayStatesForEachInterval;
	}

	/**
	 * Rebuilds one sprint's totals from Jira. It fixes the sprint window and resolves the
	 * calculation field, then gathers the issues in scope, including issues that left the sprint
	 * and, if enabled, subtasks. It replays each issue's changelog and sums initially committed,
	 * finally committed, burned, added and removed work into the returned SprintInfoBean, along
	 * with a per-issue data table. If the sprint details can't be found, it logs the problem and
	 * returns null.
	 */
	SprintInfoBean determineVelocityDataForSprint(int sprintId, List<Integer> listDoneStatuses, int boardFilterId, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {

		String taskKey = getTaskKey();

		SprintInfoBean sprintInfo = jiraRestService.getSprintDetails(sprintId, connectionParameters);

		if (sprintInfo == null) {
			log.error(taskKey + " - could not find the sprint with id " + sprintId);
			return sprintInfo;
		}

		log.debug(taskKey + " - " + sprintInfo);

		Map<String, ArrayList<IssueStateBean>> mapIssueDetails = new HashMap<>();
		Map<String, IssueInfoBean> mapDoneIssuesInfo = new HashMap<>();
		Map<String, Boolean> mapIssueToIsSubTask = new HashMap<>();

		DateTime startDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getStartDate()), connectionParameters);
		// For an active sprint the window ends now; otherwise it ends at the planned end date.
		DateTime endDate = sprintInfo.getState().equals(SprintState.ACTIVE.toString()) ? jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters) :
						   jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getEndDate()), connectionParameters);

		// if completed date != null use it; otherwise, use end date
		if (sprintInfo.getCompleteDate() != null && (startDate.isBefore(jiraRestService.updateDateToRemoteServerTimeZone(sprintInfo.getCompleteDateAsDateTime(), connectionParameters)))) {
			// The completion date replaces the end only if it falls after the start; otherwise the
			// planned or current end is kept.
			endDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getCompleteDate()), connectionParameters);
		}

		// The number of whole days between start and end becomes the replay step length, so the
		// window is covered in one or two steps after the start snapshot. A window shorter than
		// one day gives 0.
		int intervalDays = Days.daysBetween(startDate, endDate).getDays();
		String sprintCustomFieldId = jiraRestService.getSprintCustomFieldId(connectionParameters);

		if (StringUtils.isBlank(sprintCustomFieldId)) {
			throw new RuntimeException(taskKey + " - could not determine the id of the sprintCustomField ");
		}

		String calculationFieldId = null;
		CalculationFieldType calculationFieldType = null;

		// Maps the calculationField setting to the field ids requested from Jira and the matching
		// CalculationFieldType. Issue count requests the original estimate field, but that value
		// is not used for the count, where each done issue adds 1.0.
		switch (calculationField) {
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
		case "allTimeFields":
			calculationFieldId = "timeoriginalestimate,timeestimate,timespent";
			calculationFieldType = CalculationFieldType.ALL_TIME_FIELDS;
			break;
		case "fieldIssueCount":
			calculationFieldId = "timeoriginalestimate";
			calculationFieldType = CalculationFieldType.ISSUE_COUNT;
			break;
		default:
			if (JiraUtil.isCustomField(calculationField)) {
				calculationFieldId = calculationField;
				calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
			}
			break;
		}

		CalculationFieldBean calculationFieldInfo = new CalculationFieldBean(calculationFieldId, calculationFieldType);

		// The display name of a custom field is looked up only on non-cloud deployments.
		if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) && !isCloudEnvironment()) {
			calculationFieldInfo.setCalculationFieldName(jiraRestService.getFieldNameById(calculationFieldId, getRestConnectionParameters()));
		}

		if (StringUtils.isBlank(calculationFieldId)) {
			throw new RuntimeException(taskKey + " - could not determine the id of the calculationFieldId");
		}

		// internal issues
		List<IssueInfoBean> issues;

		// Issues fetched with the board filter, the quick filter JQLs and the calculation field.
		issues = jiraRestService.getParentIssueDetailsFromSprint(sprintInfo, boardFilterId, sprintCustomFieldId,
                                                                 calculationFieldInfo, listQuickFilterJQLs,
                                                                 isCloudEnvironment(),
                                                                 connectionParameters);

		// Issues that left the sprint are gathered per deployment type: on cloud with the sprint's
		// date window, elsewhere by the keys that the GreenHopper call reports as removed since
		// sprint start.
		if (jiraRestService.getJiraDeploymentType(connectionParameters) == JiraDeploymentType.CLOUD) {
			issues.addAll(jiraRestService.getOutsideParentIssueDetailsFromSprint(sprintInfo, listQuickFilterJQLs, startDate, endDate,
																				 boardFilterId, sprintCustomFieldId,
																				 calculationFieldInfo,
																				 connectionParameters));
		} else {
			List<String> issueKeysRemovedFromSprint = jiraRestService.getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(sprintInfo.getId(), boardId, startDate.toInstant().getMillis(),
																										connectionParameters);

			issues.addAll(jiraRestService.getParentIssueDetailsRemovedFromSprintWithSpecificKeys(issueKeysRemovedFromSprint, sprintCustomFieldId, calculationFieldInfo, connectionParameters));
		}

		boolean isExtraFilteringUsed = StringUtils.isNotBlank(extraFilteringJQL);

		// subtasks
		if (includeSubTasks) {
			// Subtasks are looked up by the keys of the parent issues gathered above.
			ArrayList<String> listParentKeys = new ArrayList<>();

			for (IssueInfoBean issue : issues) {
				listParentKeys.add(issue.getKey());
			}

			if (isExtraFilteringUsed) {
				// in order to get the subtasks properly, we're going to use their parent keys, fetched
				// without using the extra filtering JQL
				// (extra filtering acts only on children issues)

				listParentKeys = (ArrayList<String>) jiraRestService.getParentIssueKeysFromSprint(sprintInfo.getId(), boardFilterId, new ArrayList<>(), sprintCustomFieldId, connectionParameters);

				listParentKeys.addAll(jiraRestService.getOutsideParentIssueKeysFromSprint(sprintInfo, startDate, endDate,
																							  boardFilterId, sprintCustomFieldId,
																							  connectionParameters));
			}

			issues.addAll(jiraRestService.getIssueDetailsForSubTasksByParentList(sprintCustomFieldId, listQuickFilterJQLs,
																				 calculationFieldInfo, listParentKeys,
																				 isCloudEnvironment(), connectionParameters));
		}

		// separate parent and child issues
		Map<String, IssueInfoBean> mapParentIssues = new HashMap<>();
		List<IssueInfoBean> childIssues = new ArrayList<>();
		List<IssueInfoBean> issuesWithCompleteChangeLog = new ArrayList<>();

		// Distributes the issues into the three empty collections created just above; only the
		// issues in issuesWithCompleteChangeLog are replayed below.
		HelpersWsOp.separateParentAndChildIssues(issues, childIssues, mapParentIssues, issuesWithCompleteChangeLog,
                                                 isCloudEnvironment(), jiraRestService, connectionParameters);

		if (includeSubTasks) {

			// if a subtask has been added to the current sprint before its parent, then the parent will not be included in parentissuedetails
			// this will fetch the parent from JIRA in this case

			if (isExtraFilteringUsed) {
				// The same missing parent key is added once for each of its subtasks, so the list
				// can hold duplicates.
				List<String> parentKeysNotFound = new ArrayList<>();

				for (IssueInfoBean issue : childIssues) {
					if (!mapParentIssues.containsKey(issue.getParentKey())) {
						parentKeysNotFound.add(issue.getParentKey());
					}
				}

				for (IssueInfoBean issue : jiraRestService.getParentIssueDetailsRemovedFromSprintWithSpecificKeys(parentKeysNotFound, sprintCustomFieldId, calculationFieldInfo, connectionParameters)) {
					mapParentIssues.put(issue.getKey(), issue);
				}
			}

			// Runs after any missing parents have been added, because it reads mapParentIssues.
			HelpersWsOp.copyParentSprintChangelogsToSubtasks(childIssues, mapParentIssues, issuesWithCompleteChangeLog);
		}

		// Each issue is replayed over the sprint window. It is recorded as done if its last state
		// is in the sprint and has a done status. Parents are skipped when countOnlySubTasks is in
		// effect.
		for (IssueInfoBean issue : issuesWithCompleteChangeLog) {
			if (includeSubTasks && countOnlySubTasks) {
				if (!issue.isSubTask()) {
					continue;
				}
			}
			ArrayList<IssueStateBean> dataIssues = determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, sprintInfo.getId(), intervalDays);

			issue.setIssueStates(dataIssues);

			mapIssueDetails.put(issue.getKey(), dataIssues);
			mapIssueToIsSubTask.put(issue.getKey(), issue.isSubTask());

			// The replay always returns at least one state, so the last element exists.
			IssueStateBean lastState = dataIssues.get(dataIssues.size() - 1);
			if (lastState.isInSprint() && listDoneStatuses.contains(lastState.getStatus())) {
				mapDoneIssuesInfo.put(issue.getKey(), issue);
			}
		}

		// Totals use the calculation field's unit: points or counts, or seconds for the time
		// fields until they are converted after the loop.
		double workInitiallyCommitted = 0, workFinallyCommitted = 0, workBurned = 0, workAdded = 0, workRemoved = 0;

		Boolean isSubTask;
		double doneContribution, contribution;
		double initiallyContribution, finallyContribution;

		JSONArray dataTableArray = new JSONArray();

		// The row order in the data table follows the HashMap's iteration order.
		for (Map.Entry<String, ArrayList<IssueStateBean>> mapEntry : mapIssueDetails.entrySet()) {
			isSubTask = mapIssueToIsSubTask.get(mapEntry.getKey());

			if (isSubTask == null) {
				isSubTask = false;
			}

			// if "count only subtasks" setting is used then the parent issues are skipped
			if (includeSubTasks && countOnlySubTasks) {
				if (!isSubTask) {
					continue; // non-subtask issues won't be displayed
				}
			}

			ArrayList<IssueStateBean> states = mapEntry.getValue();

			// initially committed

			initiallyContribution = 0;

			// An issue whose first state already has a done status is kept out of the initial
			// scope, unless cbIncludeIssuesResolvedBeforeSprintStart is set or the field is
			// allTimeFields. Otherwise it counts only if it was in the sprint at the start and,
			// except for allTimeFields, shouldIssueBeCounted agrees.
			if (!cbIncludeIssuesResolvedBeforeSprintStart && !calculationField.equals("allTimeFields") &&
					listDoneStatuses.contains(states.get(0).getStatus())) {
				log.debug("Skipping issue " + mapEntry.getKey() + " from committed calculation because was resolved before sprint start");
			} else 	if (states.get(0).isInSprint()) {

				if (!calculationField.equals("allTimeFields") &&
						!shouldIssueBeCounted(states, mapDoneIssuesInfo, listDoneStatuses, startDate, endDate)) {
					log.debug("Skipping issue " + mapEntry.getKey() + "in Initial Scope calculation of velocity chart because was resolved before sprint start");
				} else {
					initiallyContribution = BusinessLogic.getContributionToSprintVelocityInitiallyCommitted(states, calculationField, cbIgnoreTheTimeSpentBeforeSprintStart);

					workInitiallyCommitted += initiallyContribution;
				}
			}

			// finally committed
			IssueStateBean lastState = states.get(states.size() - 1);

			finallyContribution = 0;

			// The final scope uses the last replayed state. The issue counts if it was in the
			// sprint at the end, under the same shouldIssueBeCounted rule.
			if (lastState.isInSprint()) {
				if (!calculationField.equals("allTimeFields") &&
						!shouldIssueBeCounted(states, mapDoneIssuesInfo, listDoneStatuses, startDate, endDate)) {
					log.debug("Skipping issue " + mapEntry.getKey() + "in Final Scope calculation of velocity chart because was resolved before sprint start");
				} else {
					finallyContribution = BusinessLogic.getContributionToSprintVelocityFinallyCommitted(states, calculationField, cbIgnoreTheTimeSpentBeforeSprintStart);

					workFinallyCommitted += finallyContribution;
				}
			}

			// done

			doneContribution = 0;

			// For allTimeFields, any issue in the sprint at the end adds its time spent, plus its
			// remaining time if it is done. With the ignore option, time spent at the start is
			// subtracted. Example: spent 3600 s at start and 10800 s at end, remaining 1800 s,
			// done, ignore on: 10800 - 3600 + 1800 = 9000 s.
			if (calculationField.equals("allTimeFields")) {
				if (lastState.isInSprint()) {
					if (listDoneStatuses.contains(lastState.getStatus())) {
						if (cbIgnoreTheTimeSpentBeforeSprintStart) {
							doneContribution = lastState.getTimeSpent() - states.get(0).getTimeSpent() + lastState.getTimeRemaining();
						} else {
							doneContribution = lastState.getTimeSpent() + lastState.getTimeRemaining();
						}
					} else {
						if (cbIgnoreTheTimeSpentBeforeSprintStart) {
							doneContribution = lastState.getTimeSpent() - states.get(0).getTimeSpent();
						} else {
							doneContribution = lastState.getTimeSpent();
						}
					}

					workBurned += doneContribution;
				}
			} else {
				// Other fields credit done work only for issues that are in the sprint and in a
				// done status at the end: 1.0 each for issue count, otherwise the estimate held in
				// the last state.
				if (lastState.isInSprint() && listDoneStatuses.contains(lastState.getStatus())) {
					if (shouldIssueBeCounted(states, mapDoneIssuesInfo, listDoneStatuses, startDate, endDate)) {
						doneContribution = calculationField.equals("fieldIssueCount") ? 1.0 : lastState.getPrimaryEstimationField();

						workBurned += doneContribution;
					} else {
						log.debug("Skipping issue " + mapEntry.getKey() + "in Done calculation of velocity chart because was resolved before sprint start");
					}
				}
			}

			// time fields are in seconds, convert them to hours by dividing by 3600
			if (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields")) {
				// Each value is rounded to two decimals per issue, so 9000 s becomes 2.5. These
				// hour values feed the added/removed split and the data table.
				initiallyContribution = JiraUtil.transformToDoubleWithTwoDecimals(initiallyContribution / 3600);
				finallyContribution = JiraUtil.transformToDoubleWithTwoDecimals(finallyContribution / 3600);
				doneContribution = JiraUtil.transformToDoubleWithTwoDecimals(doneContribution / 3600);
			}

			double addedContribution = 0.0, removedContribution = 0.0;

			// Compares final scope with initial scope. Initial 5 and final 8 give 3 added; initial
			// 5 and final 2 give 3 removed; a difference of zero adds 0 to removed. workAdded and
			// workRemoved therefore build up in hours already and are left out of the conversion
			// after the loop.
			contribution = JiraUtil.transformToDoubleWithTwoDecimals(finallyContribution - initiallyContribution);

			if (contribution > 0) {
				addedContribution = contribution;
				workAdded += addedContribution;
			} else {
				removedContribution = -1 * contribution;
				workRemoved += removedContribution;
			}

			// create current issue entry for dataTableArray
			if (showDataTable) {
				// filter out issues that do not belong to the sprint AND have no contributions

				if (shouldIssueBeAddedToDataTable(lastState.isInSprint(), initiallyContribution, finallyContribution, doneContribution, addedContribution, removedContribution)) {
					// Only issues that pass the filter above become rows, each built by
					// prepareDataTableEntry from the values already converted to hours.
					dataTableArray.put(prepareDataTableEntry(mapEntry.getKey(), initiallyContribution, finallyContribution, doneContribution, addedContribution, removedContribution));
				}
			}

		} // end of for each issue

		// time fields are in seconds, convert them to hours by dividing by 3600
		if (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields")) {
			// These totals were summed in seconds and are converted once here. Rounding the sum,
			// instead of adding per-issue rounded values, keeps per-issue rounding out of the
			// totals.
			workInitiallyCommitted = JiraUtil.transformToDoubleWithTwoDecimals(workInitiallyCommitted / 3600);
			workFinallyCommitted = JiraUtil.transformToDoubleWithTwoDecimals(workFinallyCommitted / 3600);
			workBurned = JiraUtil.transformToDoubleWithTwoDecimals(workBurned / 3600);
		}

		// The story point setters hold whatever unit the calculation field uses; unitMeasure in
		// the table data says which unit that is.
		sprintInfo.setStoryPointsInitiallyCommitted(workInitiallyCommitted);
		sprintInfo.setStoryPointsFinallyCommitted(workFinallyCommitted);
		sprintInfo.setStoryPointsBurned(workBurned);
		sprintInfo.setStoryPointsAdded(workAdded);
		sprintInfo.setStoryPointsRemoved(workRemoved);

		JSONObject chartDataForDataTable = new JSONObject();

		chartDataForDataTable.put("issue_velocity_array", dataTableArray);
		chartDataForDataTable.put("unitMeasure", JiraUtil.determineUnitMeasureByCalculationField(calculationField));

		sprintInfo.setChartDataForDataTable(chartDataForDataTable);

		return sprintInfo;
	}

	public void setResultsCacheService(ResultsCacheService resultsCacheService) {
		this.resultsCacheService = resultsCacheService;
	}

	public void setJiraRestService(JiraRestService jiraRestService) {
		this.jiraRestService = jiraRestService;
	}

	public void setSystemResourcesService(SystemResourcesService systemResourcesService) {
	}

	public void setBoardId(Integer boardId) {
		this.boardId = boardId;
	}

	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

	public void setNumberOfSprintsToDisplayData(Integer numberOfSprintsToDisplayData) {
		this.numberOfSprintsToDisplayData = numberOfSprintsToDisplayData;
	}

	public void setNumberOfSprintsToCalculateVelocity(Integer numberOfSprintsToCalculateVelocity) {
		this.numberOfSprintsToCalculateVelocity = numberOfSprintsToCalculateVelocity;
	}

	public void setSprintNameFilter(String sprintNameFilter) {
		this.sprintNameFilter = sprintNameFilter;
	}

	public void setSprintNameFilterWholeWord(boolean sprintNameFilterWholeWord) {
		this.sprintNameFilterWholeWord = sprintNameFilterWholeWord;
	}

	public void setCalculationField(String calculationField) {
		this.calculationField = calculationField;
	}

	/**
	 * Gives a canonical text for a status set by sorting the given list in place: both [10003, 3]
	 * and [3, 10003] give "3;10003;". An empty list gives an empty string.
	 */
	private String getKeyForDoneStatuses(List<Integer> listDoneStatuses) {
		if (listDoneStatuses.isEmpty()) {
			return "";
		}

		StringBuilder result = new StringBuilder();

		Collections.sort(listDoneStatuses);
		listDoneStatuses.forEach(idStatus -> {result.append(idStatus);result.append(";");});

		return result.toString();
	}

	/**
	 * On cloud and Azure DevOps cloud, the base URL enters the key; the quick filters enter it
	 * everywhere. The countOnlySubTasks marker is appended only when true. The result is limited
	 * to 255 characters.
	 */
	private String generateKeyForCache(Integer boardId, Integer sprintId, String boardFilterJql, JiraDeploymentType deploymentType, List<Integer> listDoneStatuses)
	throws NoSuchAlgorithmException {
		StringBuilder result = new StringBuilder(256);
		String separator = "|";
		String quickFilters = "";

		if (deploymentType == JiraDeploymentType.CLOUD || deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
			result.append(getRestConnectionParameters().getJiraBaseUrl());

			result.append(separator);
		}

		// The quick filter JQLs stored by getTaskKey are used when there are any; otherwise the
		// selected ids go into the key, so it still changes with the selection.
		if (!listQuickFilterJQLs.isEmpty()) {
			quickFilters = String.join("|", listQuickFilterJQLs);
		} else {
			quickFilters = Util.getListOfIntegerElementsSeparatedByComma(listSelectedQuickFilters);
		}

		result.append(TaskGetVelocityChartData.class.getSimpleName());
		result.append(separator);
		result.append(boardId);
		result.append(separator);
		result.append(sprintId);
		result.append(separator);
		result.append(calculationField);
		result.append(separator);

		// Long, variable inputs enter only through an MD5 hash, so the board filter, the done
		// statuses and the quick filters change the key without making it longer.
		result.append(Util.generateMD5HashForString(boardFilterJql + separator + getKeyForDoneStatuses(listDoneStatuses) + separator + quickFilters));
		result.append(separator);
		result.append(includeSubTasks ? "1" : "0");

		result.append(separator);

		if (countOnlySubTasks) {
			result.append("1");
			result.append(separator);
		}

		result.append(showDataTable);
		result.append(separator);
		result.append(cbIgnoreTheTimeSpentBeforeSprintStart);
		result.append(separator);
		result.append(cbIncludeIssuesResolvedBeforeSprintStart);

		if (dataSourceInfo.isAzureDataSource()) {
			result.append("a1"); // azure project, needs to be added to key or cached velocity chart results from azure sprints will collide with results from jira sprints
		}

		return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
	}

	/**
	 * Supplies one sprint's SprintInfoBean, either from the results cache when a usable entry
	 * exists or from determineVelocityDataForSprint, appends it to listSprintInfoBeans and reports
	 * progress. Cache entries are addressed by the cloud region plus the key from
	 * generateKeyForCache.
	 */
	private void getVelocityDataForSprint(List<Integer> listDoneStatuses, SprintInfoBean sprintDetails, int boardFilterId,
			int totalNumberOfSprints, String boardFilterJql) throws HttpRequestException, IOException, NoSuchAlgorithmException {

		long start = System.currentTimeMillis();
		String taskKey = getTaskKey();

		int sprintId = sprintDetails.getId();
		RestConnectionParams restConnectionParameters = getRestConnectionParameters();

		String resultsKey = generateKeyForCache(boardId, sprintId, boardFilterJql, jiraRestService.getJiraDeploymentType(restConnectionParameters), listDoneStatuses);

		SprintInfoBean sprintInfo = null;

		if (useDbCaching) {
			//get the cache
			try {
				// An exception anywhere in the lookup is logged and does not stop the task; the
				// sprint is recomputed only if sprintInfo is still null at that point.
				Optional<Object> optResult = resultsCacheService.getResult(restConnectionParameters.getCloudRegion(), resultsKey);

				if (optResult.isPresent()) {
					sprintInfo = (SprintInfoBean) optResult.get();

					log.debug("Found data in cache: " + sprintInfo.toString());

					setMessageForUser("Cached data found for sprint id " + sprintId);

					long cacheCreationDate = sprintInfo.getDateWhenCacheDataWasStoredInMilliseconds();

					// A cached entry is deleted and recomputed if it was stored before a positive
					// cacheDeletionThreshold, or if the sprint is active. If the delete fails, the
					// cached data is kept and used.
					if ((cacheDeletionThreshold > 0L && cacheCreationDate < cacheDeletionThreshold) || sprintDetails.getState().equals(SprintState.ACTIVE.toString())) {
						try {
							setLocalizedMessageForUser("backend-clearing-cached-data-for-sprint-msg", String.valueOf(sprintId));

							log.debug("Cleared " + resultsCacheService.deleteResult(restConnectionParameters.getCloudRegion(), resultsKey) + " cached entries for key: " + resultsKey);

							sprintInfo = null;
						} catch (Exception e) {
							log.error("Unable to delete cache result entry for key: " + resultsKey, e);
						}
					}
				}

			} catch (Exception e) {

				log.error("Error retrieving cache results for key:" + resultsKey, e);
			}
		}

		if (sprintInfo == null) {
			setLocalizedMessageForUser("backend-processing-data-for-sprint-msg", String.valueOf(sprintId));

			sprintInfo = determineVelocityDataForSprint(sprintId, listDoneStatuses, boardFilterId, restConnectionParameters);

			log.debug(taskKey + " - successfully retrieved data for sprint " + sprintId);

			// Every fresh result is stamped with the time it was stored; later runs compare this
			// time against cacheDeletionThreshold.
			sprintInfo.setDateWhenCacheDataWasStoredInMilliseconds(DateTime.now().getMillis());

			log.debug("cacheDeletionThreshold = " + cacheDeletionThreshold + " useDbCaching = " + useDbCaching);

			// Only sprints in the CLOSED state are written to the cache; a failed write is logged
			// and the computed result is still used.
			if (useDbCaching && sprintInfo != null && sprintInfo.getState() != null && sprintInfo.getState().equals(SprintState.CLOSED.toString())) {
				try {
					resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, sprintInfo);
				} catch (Exception e) {
					log.error("Error caching results for key:" + taskKey, e);
				}
			}
		}

		// listSprintInfoBeans grows by one on each call, so its size serves as the progress count
		// measured against totalNumberOfSprints.
		listSprintInfoBeans.add(sprintInfo);

		int numberOfResultsObtained = listSprintInfoBeans.size();
		int percentageDone = computePercentage(numberOfResultsObtained, totalNumberOfSprints);

		setLocalizedMessageForUser("backend-processing-percent-completion-msg", String.valueOf(percentageDone));

		long end = System.currentTimeMillis();
		log.debug(String.format(taskKey + " - time to get velocity chard data for sprint %d is %d", sprintId, (end - start)));
	}

	/**
	 * Builds one table row with short keys: k for the issue key, then i, f, c, a and r for
	 * initially committed, finally committed, completed, added and removed.
	 */
	private JSONObject prepareDataTableEntry(String issueKey, double initiallyCommitted, double finallyCommitted, double completed,
			double added, double removed) {
		JSONObject dataTableEntry = new JSONObject();

		dataTableEntry.put("k", issueKey);
		dataTableEntry.put("i", initiallyCommitted);
		dataTableEntry.put("f", finallyCommitted);
		dataTableEntry.put("c", completed);
		dataTableEntry.put("a", added);
		dataTableEntry.put("r", removed);

		return dataTableEntry;
	}

	@Override
	public void setIncludeSubTasks(boolean includeSubTasks) {
		this.includeSubTasks = includeSubTasks;
	}

	public void setCbIgnoreTheTimeSpentBeforeSprintStart(boolean cbIgnoreTheTimeSpentBeforeSprintStart) {
		this.cbIgnoreTheTimeSpentBeforeSprintStart = cbIgnoreTheTimeSpentBeforeSprintStart;
	}

	public void setCbIncludeIssuesResolvedBeforeSprintStart(boolean cbIncludeIssuesResolvedBeforeSprintStart) {
		this.cbIncludeIssuesResolvedBeforeSprintStart = cbIncludeIssuesResolvedBeforeSprintStart;
	}

	public void setCbDateRange(boolean cbDateRange) {
		this.cbDateRange = cbDateRange;
	}

	/**
	 * The date is converted to the remote server time zone immediately, so jiraRestService and the
	 * connection parameters must be set before this setter is called.
	 */
	public void setStartDate(DateTime startDate) throws HttpRequestException, IOException {
		this.startDate = jiraRestService.updateDateToRemoteServerTimeZone(startDate, getRestConnectionParameters());
	}

	public void setEndDate(DateTime endDate) throws HttpRequestException, IOException {
		this.endDate = jiraRestService.updateDateToRemoteServerTimeZone(endDate, getRestConnectionParameters());
	}

	public void setIncludeActiveSprints(boolean includeActiveSprints) {
		this.includeActiveSprints = includeActiveSprints;
	}

	public void setShowDataTable(boolean showDataTable) {
		this.showDataTable = showDataTable;
	}

	/**
	 * Decides whether an issue that was already done at sprint start still contributes. The checks
	 * run in order. The include option wins outright. Outside SPECIFIC_STATUSES, an issue that
	 * moved through done statuses during the sprint counts. An issue done at the start that never
	 * moved to a non-done status during the sprint is excluded. Every other issue counts.
	 */
	private boolean shouldIssueBeCounted(ArrayList<IssueStateBean> issueStates, Map<String, IssueInfoBean> mapDoneIssuesInfo, List<Integer> listDoneStatuses, DateTime sprintStartDate, DateTime sprintEndDate) {
		if (cbIncludeIssuesResolvedBeforeSprintStart) {
			return true;
		}

		if (!doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES)) {
			if (wasResolvedBeforeSprintStartAndStillResolvedAtTheEndOfSprintButWasMovedThroughDoneStatusesDuringSprint(issueStates, mapDoneIssuesInfo, listDoneStatuses, sprintStartDate, sprintEndDate)) {
				return true;
			}
		}

		if (wasIssueResolvedLastTimeBeforeBeingAddedInSprint(issueStates, mapDoneIssuesInfo, listDoneStatuses, sprintStartDate, sprintEndDate)) {
			return false;
		}

		return true;
	}

	/**
	 * A row is kept if the issue was in the sprint at the end or has any non-zero contribution.
	 */
	private boolean shouldIssueBeAddedToDataTable(boolean wasInSprintWhenSprintWasClosed, double initiallyContribution, double finallyContribution, double doneContribution, double addedContribution, double removedContribution) {
		return wasInSprintWhenSprintWasClosed ||
			   initiallyContribution != 0 ||
			   finallyContribution != 0 ||
			   doneContribution != 0 ||
			   addedContribution != 0 ||
			   removedContribution != 0;
	}

	/**
	 * Returns true only if the first state has a done status, the issue is in mapDoneIssuesInfo
	 * (done and in the sprint at the end), and no status change strictly inside the sprint moved
	 * it to a non-done status. Any exception, such as a non-numeric new value, is logged and gives
	 * false.
	 */
	private boolean wasIssueResolvedLastTimeBeforeBeingAddedInSprint(ArrayList<IssueStateBean> issueStates,
			Map<String, IssueInfoBean> mapDoneIssuesInfo,
			List<Integer> listDoneStatuses,
			DateTime sprintStartDate, DateTime sprintEndDate) {

		try {
			// check if it was resolved before start of sprint
			IssueStateBean stateBeforeSprintStart = issueStates.get(0);

			if (!listDoneStatuses.contains(stateBeforeSprintStart.getStatus())) {
				return false;
			}

			IssueInfoBean issueInfo = mapDoneIssuesInfo.get(issueStates.get(0).getIssueKey());

			if (issueInfo == null) {
				return false;
			}

			for (IssueChangeInfoBean change : issueInfo.getChangeLogEvents()) {
				// if it was moved into a status other than a done status during the sprint, return false
				if (change.getChangeType() == IssueChangeType.STATUS && jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(),
																														 getRestConnectionParameters()).isAfter(jiraRestService.updateDateToRemoteServerTimeZone(sprintStartDate,
																																																				 getRestConnectionParameters()))
						&& jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(),
																			getRestConnectionParameters()).isBefore(jiraRestService.updateDateToRemoteServerTimeZone(sprintEndDate,
																																									 getRestConnectionParameters()))) {
					// The new value of a status change is parsed as a numeric status id.
					if (!listDoneStatuses.contains(Integer.valueOf(change.getNewValue()))) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception in wasIssueResolvedLastTimeBeforeBeingAddedInSprint: " + e);
			return false;
		}

		return true;
	}

	/**
	 * Returns true if the issue was done at sprint start, is in mapDoneIssuesInfo, and has at
	 * least two states, and also either the status in the second state differs from the first, or
	 * some status change strictly inside the sprint went to a done status. With a single state,
	 * meaning nothing changed after the start, it returns false. Exceptions are logged and give
	 * false.
	 */
	private boolean wasResolvedBeforeSprintStartAndStillResolvedAtTheEndOfSprintButWasMovedThroughDoneStatusesDuringSprint(
			ArrayList<IssueStateBean> issueStates,
			Map<String, IssueInfoBean> mapDoneIssuesInfo,
			List<Integer> listDoneStatuses,
			DateTime sprintStartDate, DateTime sprintEndDate) {

		try {
			IssueInfoBean issueInfo = mapDoneIssuesInfo.get(issueStates.get(0).getIssueKey());

			if (issueInfo == null || (issueStates == null) || issueStates.size() < 2) {
				return false;
			}

			IssueStateBean stateBeforeSprintStart = issueStates.get(0);
			IssueStateBean stateAtTheEndOfSprint = issueStates.get(1);

			// check if it was resolved before start of sprint
			if (listDoneStatuses.contains(stateBeforeSprintStart.getStatus())) {

				if (stateBeforeSprintStart.getStatus() != stateAtTheEndOfSprint.getStatus()) {
					return true;
				}

				// if it was moved into a done status during the sprint, return true
				for (IssueChangeInfoBean change : issueInfo.getChangeLogEvents()) {
					if (change.getChangeType() == IssueChangeType.STATUS && jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(),
																															  getRestConnectionParameters()).isAfter(jiraRestService.updateDateToRemoteServerTimeZone(sprintStartDate,
																																																					  getRestConnectionParameters()))
							&& jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(),
																				getRestConnectionParameters()).isBefore(jiraRestService.updateDateToRemoteServerTimeZone(sprintEndDate,
																																										getRestConnectionParameters()))) {
						if (listDoneStatuses.contains(Integer.valueOf(change.getNewValue()))) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception in wasIssueInSprintAndResolvedBeforeSprintStartAndStillResolvedAtTheEndOfSprintButWasMovedThroughDoneStatusesDuringSprint: " + e);
		}

		return false;
	}

	public void setCacheDeletionThreshold(long cacheDeletionThreshold) {
		this.cacheDeletionThreshold = cacheDeletionThreshold;
	}

	public void setListSelectedStatusesIds(List<Integer> listSelectedStatusesIds) {
		this.listSelectedStatusesIds = listSelectedStatusesIds;
	}

	public void setDoneCriteria(DoneCriteria doneCriteria) {
		this.doneCriteria = doneCriteria;
	}

	public void setListSelectedQuickFilters(List<Integer> listSelectedQuickFilters) {
		this.listSelectedQuickFilters = listSelectedQuickFilters;
	}

	@Override
	public void setCountOnlySubTasks(boolean countOnlySubTasks) {
		this.countOnlySubTasks = countOnlySubTasks;
	}

	public void setExtraFilteringJQL(String extraFilteringJQL) {
		this.extraFilteringJQL = extraFilteringJQL;
	}
}
