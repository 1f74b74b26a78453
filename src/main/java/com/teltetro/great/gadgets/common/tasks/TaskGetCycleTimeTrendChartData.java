/*
 * Computes the per-interval average cycle time of the issues chosen by a board, filter or query,
 * for a trend chart. execute runs doWork, which calls getCycleTimeTrendChartData to resolve the
 * start and finish status sets and then either walk back over fixed-length or calendar-month
 * intervals or hand over to the sprint path. Each interval goes through
 * determineCycleTimeDataForInterval, which reuses cached results for finished intervals or fetches
 * issues and rebuilds their cycles from status changelogs. Interval results gather in
 * listSprintInfoBeans, listIssuesFound carries issue keys between intervals, and finalResult holds
 * the bean that getResult returns.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CycleTimeTrendCachedIntervalBean;
import com.teltetro.great.gadgets.common.ws.beans.CycleTimeTrendChartBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueCycleTimeBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintVelocityBean;
import com.teltetro.great.gadgets.common.ws.enums.BehaviorInCaseOfMultipleCycles;
import com.teltetro.great.gadgets.common.ws.enums.CycleFinishCriteria;
import com.teltetro.great.gadgets.common.ws.enums.CycleStartCriteria;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;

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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration arrives only through the setters before execute runs. jiraRestService,
 * resultsCacheService, dataSourceInfo, intervalEndDate and unitMeasure are dereferenced without
 * null checks, so all of them must be set first.
 */
public class TaskGetCycleTimeTrendChartData extends TaskBase {
    private static final Logger log = LoggerFactory.getLogger(TaskGetCycleTimeTrendChartData.class);
    private JiraRestService jiraRestService;
    /**
     * numberOfIntervalsToDisplayData is the number of intervals walked back and, on the sprint
     * path, the maximum number of sprints kept. It is unboxed when doWork passes it on, so a null
     * value fails there. startStatusId and finishStatusId only matter when the matching criteria
     * is SPECIFIED_STATUS.
     */
    private Integer numberOfIntervalsToDisplayData, startStatusId, finishStatusId;
    /**
     * Reference end of the newest interval. getCycleTimeTrendChartData receives it as a parameter
     * of the same name and only moves that local copy, so the field keeps the configured value,
     * which the sprint path and getTaskKey read.
     */
    private DateTime intervalEndDate;
    /**
     * Interval length in days, or one of the negative selector values handled in
     * getCycleTimeTrendChartData and determineCycleTimeDataForInterval. A value of 0 never moves
     * the end date back, so with an end date after now the backward walk ends in the loop-guard
     * exception.
     */
    private int intervalDuration;
    private UnitMeasure unitMeasure;
    private CycleStartCriteria cycleStartCriteria;
    private CycleFinishCriteria cycleFinishCriteria;
    /**
     * Written by doWork and read by getResult. The AtomicReference lets a reader on another thread
     * see the written bean, and it yields null before doWork has finished.
     */
    private AtomicReference<CycleTimeTrendChartBean> finalResult = new AtomicReference<>();
    /**
     * Receives one SprintInfoBean per processed interval. The fixed-length path adds them newest
     * interval first, and the sprint path adds them in completion-date order.
     */
    private List<SprintInfoBean> listSprintInfoBeans = new ArrayList<>();
    private boolean showDataTable = false;
    private boolean excludeWeekends = false;
    private boolean considerLastEntranceInStartStatus = true;
    private boolean considerLastEntranceInFinishStatus = true;
    /**
     * Decides how several cycles of one issue are reduced to the ones shown. For DISPLAY_BETWEEN,
     * DISPLAY_LAST and DISPLAY_SUM it also makes an issue count only in the newest non-sprint
     * interval it appears in.
     */
    private BehaviorInCaseOfMultipleCycles behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_ALL;
    private ResultsCacheService resultsCacheService;
    /**
     * Epoch-millisecond cutoff. A cached interval stored earlier than a positive value is deleted
     * and recomputed, and the default -1, or 0, disables the check.
     */
    private long cacheDeletionThreshold = -1;
    private DataSourceInfoBean dataSourceInfo;
    /**
     * On the fixed-length and monthly paths it moves the newest interval forward so that it
     * contains now. On the sprint path it is passed to getClosedSprintsForBoard.
     */
    private boolean includeCurrentInterval = false;
    private String extraFilteringJQL = "";
    /**
     * Issue keys already counted by an interval processed earlier in this run. It is never
     * cleared, so the deduplication in determineCycleTimeDataForInterval spans all intervals of
     * the run.
     */
    private List<String> listIssuesFound = new ArrayList<>();
    /**
     * Used only by the sprint path. When true, the sprint cutoff is one day before intervalEndDate
     * with its time of day kept, instead of the start of intervalEndDate's day.
     */
    private boolean isPreviousDay;

    /**
     * Builds a pipe-separated identity of the whole configuration, folding the free-text parts
     * (JQL, query id, team id, extra filter) into one MD5 hash so the key stays short. On cloud
     * the Jira base URL leads the key, so identical settings on two sites do not collide.
     * intervalEndDate contributes only its start of day, so two runs on the same day at different
     * clock times share a key.
     */
    @Override
    public String getTaskKey() {
        String key = null;
        try {
            key = (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" +
                    dataSourceInfo.getType().toString() + "|" +
                    dataSourceInfo.getBoardId() + "|" +
                    dataSourceInfo.getFilterId() + "|" +
                    dataSourceInfo.getIncludeSubTasks() + "|" +
                    String.valueOf(intervalEndDate.withTimeAtStartOfDay()) + "|" +
                    numberOfIntervalsToDisplayData + "|" +
                    cycleStartCriteria + "|" +
                    cycleFinishCriteria + "|" +
                    intervalDuration + "|" +
                    showDataTable + "|" +
                    unitMeasure + "|" +
                    excludeWeekends + "|" +
                    cacheDeletionThreshold + "|" +
                    considerLastEntranceInStartStatus + "|" +
                    considerLastEntranceInFinishStatus + "|" +
                    includeCurrentInterval + "|" +
                    behaviorInCaseOfMultipleCycles +
                    "|" + Util.generateMD5HashForStrings(
                            dataSourceInfo.getJqlString(),
                            dataSourceInfo.getQueryId(), dataSourceInfo.getTeamId(), extraFilteringJQL);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The status ids are appended with no separator, and only when the matching criteria uses
        // them, so a leftover id under a category-based criteria does not change the key. For
        // example, start id 10001 and finish id 3 make the key end in "100013".
        if (cycleStartCriteria == CycleStartCriteria.SPECIFIED_STATUS) {
            key += startStatusId;
        }

        if (cycleFinishCriteria == CycleFinishCriteria.SPECIFIED_STATUS) {
            key += finishStatusId;
        }

        return key;
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    /**
     * Combines the base result with the bean published by doWork. Before doWork completes, the
     * execution result is null.
     */
    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(finalResult.get());
        return result;
    }

    /**
     * Shows the processing message, computes the chart bean from the configured fields, publishes
     * it through finalResult and then clears the message. If the computation throws, finalResult
     * keeps its previous value and the message is not cleared.
     */
    void doWork() throws Exception {
        setLocalizedMessageForUser("processing-msg");
        CycleTimeTrendChartBean result = getCycleTimeTrendChartData(intervalEndDate, intervalDuration, cycleStartCriteria, cycleFinishCriteria, numberOfIntervalsToDisplayData, getRestConnectionParameters());
        finalResult.set(result);
        setMessageForUser("");
    }

    /**
     * Wraps doWork with wall-clock timing and logs the elapsed milliseconds with the task key. An
     * exception from doWork propagates and skips the log line.
     */
    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();
        doWork();
        long end = System.currentTimeMillis();
        String completionMessage = String.format("%d ms for key %s", (end - start), this.getTaskKey());
        log.info(completionMessage);
    }

    /**
     * Resolves the start and finish status sets. It then either delegates to the sprint-based
     * path, or walks the end date back to now and processes numberOfIntervalsToDisplayData
     * consecutive intervals, newest first. The parameters shadow the fields of the same name, so
     * moving intervalEndDate here leaves the field untouched. The last loop turns the interval
     * results into chart points in chronological order.
     */
    private CycleTimeTrendChartBean getCycleTimeTrendChartData(DateTime intervalEndDate, int intervalDuration, CycleStartCriteria cycleStartCriteria, CycleFinishCriteria cycleFinishCriteria, int numberOfIntervalsToDisplayData, RestConnectionParams connectionParameters) throws Exception {
        long start = System.currentTimeMillis();
        String taskKey = getTaskKey();

        List<JiraStatusBean> listStartStatuses = new ArrayList<>();
        List<JiraStatusBean> listFinishStatuses = new ArrayList<>();
        CycleTimeTrendChartBean result = new CycleTimeTrendChartBean();

        List<JiraStatusBean> allStatuses = null;

        log.debug("Executing cycle time trend for task key: " + taskKey);

        boolean areAllStatusesFromANextGenBoard = false;

        // For a board data source, the board's filter id is written back into dataSourceInfo
        // before buildBaseJQL runs, so the base JQL and the sprint path's subtask lookup, which
        // parses this id, both see it. Next-generation boards take their statuses from the board
        // itself, and the flag tells extractStatusesThatHaveTheSameNameAsASpecifiedStatus where
        // the status list came from.
        if (dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
            dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(dataSourceInfo.getBoardId(), connectionParameters).toString());
            if (jiraRestService.getTypeOfAgileBoard(dataSourceInfo.getBoardId(), connectionParameters) == JiraBoardType.NEXT_GENERATION) {
                allStatuses = jiraRestService.getAllStatusesOfNextGenBoard(dataSourceInfo.getBoardId(), connectionParameters);
                areAllStatusesFromANextGenBoard = true;
            }
        }

        String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());

        // Any data source other than a next-generation board falls back to the statuses known for
        // the data source.
        if (allStatuses == null) {
            allStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
        }

        // When cycleStartCriteria matches none of these branches, the start list stays empty.
        // determineCycleTimeAlongTheTimeInterval then takes the issue's creation date as the start
        // of a pending cycle.
        if (cycleStartCriteria == CycleStartCriteria.STATUS_IN_CATEGORY_NEW) {
            listStartStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.NEW, allStatuses);
        } else if (cycleStartCriteria == CycleStartCriteria.STATUS_IN_CATEGORY_IN_PROGRESS) {
            listStartStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.IN_PROGRESS, allStatuses);
        } else if (cycleStartCriteria == CycleStartCriteria.SPECIFIED_STATUS) {
            listStartStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, areAllStatusesFromANextGenBoard, startStatusId, connectionParameters);
        }

        // Any finish criteria other than the two named ones, including null, falls back to the
        // statuses in the DONE category.
        if (cycleFinishCriteria == CycleFinishCriteria.STATUS_IN_CATEGORY_IN_PROGRESS) {
            listFinishStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.IN_PROGRESS, allStatuses);
        } else if (cycleFinishCriteria == CycleFinishCriteria.SPECIFIED_STATUS) {
            listFinishStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, areAllStatusesFromANextGenBoard, finishStatusId, connectionParameters);
        } else {
            listFinishStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.DONE, allStatuses);
        }

        setLocalizedMessageForUser("backend-computing-results-msg");

        // -14 selects sprint-based intervals
        if (intervalDuration == -14) {
            return getCycleTimeTrendChartDataBySprints(baseJQL, listStartStatuses, listFinishStatuses,
                    numberOfIntervalsToDisplayData, start, connectionParameters);
        }

        // The extra filter is added only after the sprint path has branched off, because that path
        // wraps each sprint's JQL with it itself. Either way, the filter is applied once.
        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
        }

        // Upper bound of 10000 backward steps. With a 1-day interval and an end date about 30 days
        // after now, the loop runs about 30 times. A zero interval never moves the date, so it
        // throws once the bound is passed.
        int loopSafeCount = 10000;
        // now is taken in the Jira server's time zone, so the comparisons below use the same clock
        // as the issue dates.
        DateTime now = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);
        // -28 selects calendar-month intervals
        if (intervalDuration == -28) {
            // The monthly path snaps the end to the first day of its month before walking back, so
            // every interval boundary is a month start.
            intervalEndDate = intervalEndDate.withDayOfMonth(1).withTimeAtStartOfDay();
        }
        // Steps back by whole intervals until the end is no longer after now, so the newest
        // interval is one that has already ended. Example with 7-day intervals: an end of Jan 20
        // and a now of Jan 10 give Jan 13, then Jan 6, where the loop stops.
        while (now.isBefore(intervalEndDate)) {
            if (intervalDuration == -28) {
                intervalEndDate = intervalEndDate.minusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
            } else {
                intervalEndDate = intervalEndDate.minusDays(intervalDuration);
            }
            --loopSafeCount;
            if (loopSafeCount < 0) {
                throw new Exception("Possible infinite loop detected");
            }
        }

        // When the end lies less than one interval before now, it moves one interval forward so
        // the newest interval contains now. Continuing the example: with an end of Jan 6, a now of
        // Jan 10 and 7 days, Jan 13 is before Jan 17 and Jan 6 is after Jan 3, so the end becomes
        // Jan 13.
        if (includeCurrentInterval) {
            if (intervalDuration == -28) {
                if (intervalEndDate.plusMonths(1).isBefore(now.plusMonths(1))
                        && intervalEndDate.isAfter(now.minusMonths(1))) {
                    intervalEndDate = intervalEndDate.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
                }
            } else if ((intervalEndDate.plusDays(intervalDuration)).isBefore(now.plusDays(intervalDuration))
                    && intervalEndDate.isAfter(now.minusDays(intervalDuration))) {
                intervalEndDate = intervalEndDate.plusDays(intervalDuration);
            }
        }

        int numberOfIntervals = numberOfIntervalsToDisplayData;
        DateTime currentEndDate;
        DateTime currentStartDate;

        // Before a month-start end, the first interval is the previous calendar month: an end of
        // Mar 1 gives Feb 1 to Mar 1. Otherwise it is the intervalDuration days before the start
        // of the end's day.
        if (intervalDuration == -28) {
            currentEndDate = intervalEndDate;
            currentStartDate = currentEndDate.minusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
        } else {
            currentEndDate = intervalEndDate.withTimeAtStartOfDay();
            currentStartDate = currentEndDate.minusDays(intervalDuration);
        }

        // i counts down only to number the progress message 1..n. The dates step back one interval
        // per pass, so listSprintInfoBeans receives the newest interval first.
        for (int i = numberOfIntervals; i > 0; i--) {
            setLocalizedMessageForUser("backend-processing-data-for-interval"
                            , String.valueOf(numberOfIntervals - i + 1), String.valueOf(numberOfIntervals));

            listSprintInfoBeans.add(determineCycleTimeDataForInterval(baseJQL,
                    currentStartDate, currentEndDate,
                    listStartStatuses, listFinishStatuses, intervalDuration, connectionParameters));
            // Both monthly dates are re-snapped to the first of the month after subtracting, so
            // months of different lengths stay aligned.
            if (intervalDuration == -28) {
                currentEndDate = currentEndDate.minusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
                currentStartDate = currentStartDate.minusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
            } else {
                currentStartDate = currentStartDate.minusDays(intervalDuration);
                currentEndDate = currentEndDate.minusDays(intervalDuration);
            }
        }

        // Walks listSprintInfoBeans from its last (oldest) entry to its first, so the chart points
        // come out in chronological order. sumBurnedPerInterval is a sliding sum over the last
        // numberOfIntervals averages and is written to the debug log.
        List<SprintVelocityBean> listSprintVelocityBeans = new ArrayList<>();
        double sumBurnedPerInterval = 0;
        int count = 0;
        for (int i = listSprintInfoBeans.size() - 1; i >= 0; i--) {
            if (++count <= numberOfIntervals) {
                sumBurnedPerInterval += listSprintInfoBeans.get(i).getStoryPointsBurned();
            } else {
                sumBurnedPerInterval += listSprintInfoBeans.get(i).getStoryPointsBurned();
                sumBurnedPerInterval -= listSprintInfoBeans.get(i + numberOfIntervals).getStoryPointsBurned();
            }

            String iterVariables = String.format("i=%d, cycleTimePerInterval=%f", i, sumBurnedPerInterval);
            log.debug("iterVariables: {}", iterVariables);
            // Entries at an index below numberOfIntervalsToDisplayData become chart points, each
            // wrapped with 0.0 as its second value.
            if (i < numberOfIntervalsToDisplayData) {
                SprintVelocityBean bean = new SprintVelocityBean(listSprintInfoBeans.get(i), 0.0);
                listSprintVelocityBeans.add(bean);
            }
        }

        result.setListInfoSprints(listSprintVelocityBeans);

        // The bean is marked valid and tagged with the unit its averages are expressed in.
        result.setValid(true);

        result.setUnitMeasure(unitMeasure.toString());
        long end = System.currentTimeMillis();
        log.info(taskKey + " - Cycle Time Trend chart data computed in " + (end - start) + " ms");

        return result;
    }

    /**
     * Uses one interval per sprint instead of fixed dates. It keeps the sprints that ended by the
     * cutoff plus the active ones, sorts them by completion date and takes the last
     * numberOfIntervalsToDisplayData. Each sprint is then computed over its own start and end with
     * sprint-scoped JQL. The results are returned in that order and also appended to
     * listSprintInfoBeans.
     */
    private CycleTimeTrendChartBean getCycleTimeTrendChartDataBySprints(String baseJQL,
                                                                        List<JiraStatusBean> listStartStatuses,
                                                                        List<JiraStatusBean> listFinishStatuses,
                                                                        int numberOfIntervalsToDisplayData,
                                                                        long startTimestamp,
                                                                        RestConnectionParams connectionParameters) throws Exception {
        CycleTimeTrendChartBean result = new CycleTimeTrendChartBean();

        List<SprintInfoBean> sprints = jiraRestService.getClosedSprintsForBoard(
                dataSourceInfo.getBoardId(), includeCurrentInterval, connectionParameters
        );

        // A null sprint list is the service's signal that the board has no sprints, and it is
        // reported as an error rather than as an empty chart.
        if (sprints == null) {
            throw new RuntimeException(
                    "The selected board does not support sprints. Kanban boards do not have sprints."
            );
        }

        // Cutoff for closed sprints: the start of intervalEndDate's day, or, with isPreviousDay,
        // one day before intervalEndDate with its time of day kept.
        DateTime exactIntervalEndDate = isPreviousDay
                ? intervalEndDate.minusDays(1)
                : intervalEndDate.withTimeAtStartOfDay();

        List<SprintInfoBean> filteredSprints = new ArrayList<>();
        // Sprints lacking a start or end date are skipped, and active sprints are kept regardless
        // of the cutoff. The others are kept when the day of their completion date (or of their
        // planned end, if no completion date is recorded), in the server time zone, is not after
        // the cutoff. So a sprint completed on the cutoff day itself is included.
        for (SprintInfoBean sprint : sprints) {
            if (sprint.getStartDate() == null || sprint.getEndDate() == null) {
                continue;
            }
            if (sprint.getState().equals(SprintState.ACTIVE.toString())) {
                filteredSprints.add(sprint);
                continue;
            }
            DateTime sprintEnd = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(
                    StringUtils.isNotBlank(sprint.getCompleteDate())
                            ? sprint.getCompleteDate() : sprint.getEndDate()), connectionParameters);
            if (!sprintEnd.withTimeAtStartOfDay().isAfter(exactIntervalEndDate)) {
                filteredSprints.add(sprint);
            }
        }

        // Sorting ascending by completion date puts the newest sprints last. fromIndex then keeps
        // at most numberOfIntervalsToDisplayData of them: 8 sprints with a limit of 6 give indexes
        // 2 to 7, while 4 sprints are all kept.
        filteredSprints.sort(Comparator.comparing(SprintInfoBean::getCompleteDateAsDateTime));

        int fromIndex = Math.max(0, filteredSprints.size() - numberOfIntervalsToDisplayData);
        List<SprintInfoBean> sprintsToProcess = filteredSprints.subList(fromIndex, filteredSprints.size());

        // The sprint field's id is needed to scope each sprint's JQL, so a blank id aborts the
        // task.
        String sprintCustomFieldId = jiraRestService.getSprintCustomFieldId(connectionParameters);
        if (StringUtils.isBlank(sprintCustomFieldId)) {
            throw new RuntimeException("Could not determine the id of the sprintCustomField ");
        }

        List<SprintInfoBean> sprintResults = new ArrayList<>();
        for (int i = 0; i < sprintsToProcess.size(); i++) {
            SprintInfoBean sprint = sprintsToProcess.get(i);
            setLocalizedMessageForUser("backend-processing-data-for-interval",
                    String.valueOf(i + 1), String.valueOf(sprintsToProcess.size()));

            // An active sprint ends now in the server time zone. A closed one ends at its
            // completion date, or at its planned end when no completion date is recorded.
            DateTime sprintStart = new DateTime(sprint.getStartDate());
            DateTime sprintEnd;
            if (sprint.getState().equals(SprintState.ACTIVE.toString())) {
                sprintEnd = jiraRestService.updateDateToRemoteServerTimeZone(
                        DateTime.now(), connectionParameters);
            } else if (StringUtils.isNotBlank(sprint.getCompleteDate())) {
                sprintEnd = new DateTime(sprint.getCompleteDate());
            } else {
                sprintEnd = new DateTime(sprint.getEndDate());
            }

            // Restricts the base JQL to issues whose sprint field equals this sprint's id.
            String sprintScopedJQL = baseJQL + " AND "
                    + JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId)
                    + " = " + sprint.getId();

            // With subtasks included, the sprint's parent issue keys are fetched, which parses the
            // filter id as an int and throws NumberFormatException if it is not numeric. On cloud
            // the subtasks are OR-ed straight into the sprint JQL. Elsewhere the keys are passed
            // down, and determineCycleTimeDataForInterval queries them in chunks.
            List<String> parentKeys = new ArrayList<>();
            if (dataSourceInfo.getIncludeSubTasks()) {
                parentKeys = jiraRestService.getParentIssueKeysFromSprint(
                        sprint.getId(), Integer.parseInt(dataSourceInfo.getFilterId()),
                        Collections.emptyList(), sprintCustomFieldId, connectionParameters);

                if (isCloudEnvironment() && !parentKeys.isEmpty()) {
                    String subtaskJQL = "parent IN (" + Util.getListElementsSeparatedByComma(parentKeys) +
                            ") AND issuetype IN subtaskIssueTypes()";
                    sprintScopedJQL = "(" + sprintScopedJQL + ") OR (" + subtaskJQL + ")";
                }
            }

            // The extra filter wraps the whole sprint JQL, including the OR-ed subtask clause, so
            // it narrows subtasks as well.
            if (StringUtils.isNotBlank(extraFilteringJQL)) {
                sprintScopedJQL = "(" + sprintScopedJQL + ") AND (" + extraFilteringJQL + ")";
            }

            // Passing -14 makes determineCycleTimeDataForInterval skip its cross-interval
            // deduplication. The active flag keeps an active sprint from being read from or
            // written to the cache.
            SprintInfoBean intervalResult = determineCycleTimeDataForInterval(
                    sprintScopedJQL, sprintStart, sprintEnd,
                    listStartStatuses, listFinishStatuses,
                    -14,
                    isCloudEnvironment() ? Collections.emptyList() : parentKeys,
                    sprint.getState().equals(SprintState.ACTIVE.toString()),
                    connectionParameters);

            // determineCycleTimeDataForInterval names the bean after its date range. These setters
            // replace the name and dates with the sprint's own.
            intervalResult.setName(sprint.getName());
            intervalResult.setStartDate(sprint.getStartDate());
            intervalResult.setEndDate(sprint.getEndDate());
            intervalResult.setCompleteDate(sprint.getCompleteDate());
            sprintResults.add(intervalResult);
        }

        listSprintInfoBeans.addAll(sprintResults);

        // Each result becomes a chart point with 0.0 as its second value, kept in the
        // completion-date order set above.
        List<SprintVelocityBean> listSprintVelocityBeans = new ArrayList<>();
        for (int i = 0; i < sprintResults.size(); i++) {
            listSprintVelocityBeans.add(new SprintVelocityBean(sprintResults.get(i), 0.0));
        }

        result.setListInfoSprints(listSprintVelocityBeans);
        result.setValid(true);
        result.setUnitMeasure(unitMeasure.toString());

        long end = System.currentTimeMillis();
        log.info(getTaskKey() + " - Cycle Time Trend (sprint-based) chart data computed in " + (end - startTimestamp) + " ms");

        return result;
    }

    /**
     * Rebuilds an issue's cycles from its status changelog, scanning from the newest event back. A
     * finish-status entry inside the interval opens a pending cycle, and an earlier start-status
     * entry closes it. Cycles are collected newest first and then reduced according to
     * behaviorInCaseOfMultipleCycles. Example with start {In Progress}, finish {Done} and an
     * interval of Jan 1 to Jan 8: Done on Jan 5 opens a cycle and In Progress on Jan 3 closes it,
     * giving Jan 3 to Jan 5.
     */
    private ArrayList<IssueCycleTimeBean> determineCycleTimeAlongTheTimeInterval(IssueInfoBean issueInfo,
            DateTime startDate, DateTime endDate, List<JiraStatusBean> listStartStatuses, List<JiraStatusBean> listFinishStatuses)
            throws HttpRequestException, IOException {
        // The original interval start, converted to the server time zone, is kept apart because
        // startDate may be moved back to the creation date below. The final filters compare finish
        // times against this value.
        DateTime intervalStartDate = jiraRestService
                .updateDateToRemoteServerTimeZone(
                        new DateTime(startDate), getRestConnectionParameters());
        // For DISPLAY_SUM and DISPLAY_BETWEEN, the scan's lower bound becomes the creation date,
        // so cycles that happened before the interval still contribute.
        if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM) ||
                behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN)) {
            startDate = org.joda.time.DateTime.parse(issueInfo.getCreatedDate());
        }

        ArrayList<IssueCycleTimeBean> arrayCycleTimesForIssue = new ArrayList<>();
        int status = issueInfo.getStatusAtCreation();
        boolean wasCycleTimeFinishDetected = false, wasCycleTimeStartDetected = false;
        DateTime currentCycleTimeFinishDate = null, currentCycleTimeStartDate = null;
        int currentFinishStatus = -1, currentStartStatus = -1;
        ArrayList<IssueChangeInfoBean> changeLogEvents = issueInfo.getChangeLogEvents();
        // A synthetic status event holding the creation status is put first in the list, so the
        // last step of the scan sees the status the issue was created in. An issue created
        // directly in a start status can therefore close its cycle.
        changeLogEvents.add(0, new IssueChangeInfoBean(issueInfo.getKey(),
                issueInfo.getCreatedDate(), "",
                String.valueOf(issueInfo.getStatusAtCreation()),
                IssueChangeType.STATUS));
        for (int i = changeLogEvents.size() - 1; i >= 0; i--) {
            IssueChangeInfoBean changeLog = changeLogEvents.get(i);
            // Non-status events and events after the interval end are skipped without stopping the
            // scan.
            if (changeLog.getChangeType() != IssueChangeType.STATUS || changeLog.getChangeTime().isAfter(endDate)) {
                continue;
            }
            // The changelog is read newest to oldest, so once an event falls before startDate
            // the scan stops, unless a finish has already been seen and its matching start
            // may lie earlier.
            if (wasCycleTimeFinishDetected || !changeLog.getChangeTime().isBefore(startDate)) {
                // Empty, null and "null" values are ignored. Square brackets are stripped before
                // parsing, so "[10001]" reads as 10001.
                if (changeLog.getNewValue() != null && !"null".equals(changeLog.getNewValue()) && !changeLog.getNewValue().isEmpty()) {
                    status = Integer.valueOf(changeLog.getNewValue().replaceAll("\\[|\\]",
                            ""));
                    if (JiraUtil.isStatusIdInTheList(status, listFinishStatuses)) {
                        // A finish entry met while a cycle is pending: if that cycle already has a
                        // start, it is stored, and this older finish opens the next pending cycle.
                        if (wasCycleTimeFinishDetected) {
                            if (wasCycleTimeStartDetected) {
                                arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(),
                                        issueInfo.getIssueTypeName(),
                                        currentCycleTimeStartDate,
                                        currentCycleTimeFinishDate,
                                        JiraUtil.getStatusById(currentStartStatus, listStartStatuses),
                                        JiraUtil.getStatusById(currentFinishStatus, listFinishStatuses)));
                                wasCycleTimeFinishDetected = true;
                                wasCycleTimeStartDetected = false;
                                currentCycleTimeFinishDate = changeLog.getChangeTime();
                                currentCycleTimeStartDate = null;
                                currentFinishStatus = status;
                            } else {
                                // For a pending finish without a start, the newer finish entry is
                                // kept by default. With considerLastEntranceInFinishStatus off,
                                // this older entry replaces it when inside the interval, so the
                                // first entrance counts. An entry outside the interval drops the
                                // pending cycle and ends the scan.
                                if (!considerLastEntranceInFinishStatus) {
                                    if (changeLog.getChangeTime().isAfter(startDate) && changeLog.getChangeTime().isBefore(endDate)) {
                                        wasCycleTimeFinishDetected = true;
                                        wasCycleTimeStartDetected = false;
                                        currentCycleTimeFinishDate = changeLog.getChangeTime();
                                        currentCycleTimeStartDate = null;
                                        currentFinishStatus = status;
                                    } else {
                                        wasCycleTimeFinishDetected = false;
                                        wasCycleTimeStartDetected = false;
                                        currentCycleTimeFinishDate = null;
                                        currentCycleTimeStartDate = null;
                                        currentFinishStatus = -1;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // The first finish entry seen only opens a cycle when it lies strictly
                            // between startDate and endDate. A finish outside that range is
                            // ignored, and the scan moves on.
                            if (changeLog.getChangeTime().isAfter(startDate) && changeLog.getChangeTime().isBefore(endDate)) {
                                wasCycleTimeFinishDetected = true;
                                wasCycleTimeStartDetected = false;
                                currentCycleTimeFinishDate = changeLog.getChangeTime();
                                currentCycleTimeStartDate = null;
                                currentFinishStatus = status;
                            }
                        }
                    } else {
                        // Start entries only matter while a finish is pending. With
                        // considerLastEntranceInStartStatus on, the newest start entry closes the
                        // cycle at once. With it off, each older start entry overwrites the start
                        // date, so the earliest one wins when the scan ends or the next finish
                        // stores the cycle.
                        if (JiraUtil.isStatusIdInTheList(status, listStartStatuses) && wasCycleTimeFinishDetected) {
                            currentCycleTimeStartDate = changeLog.getChangeTime();
                            currentStartStatus = status;
                            wasCycleTimeStartDetected = true;
                            if (considerLastEntranceInStartStatus) {
                                arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(),
                                        issueInfo.getIssueTypeName(),
                                        currentCycleTimeStartDate,
                                        currentCycleTimeFinishDate,
                                        JiraUtil.getStatusById(currentStartStatus, listStartStatuses),
                                        JiraUtil.getStatusById(currentFinishStatus, listFinishStatuses)));
                                wasCycleTimeFinishDetected = false;
                                wasCycleTimeStartDetected = false;
                                currentCycleTimeFinishDate = null;
                                currentCycleTimeStartDate = null;
                                currentFinishStatus = -1;
                                currentStartStatus = -1;
                            }
                        }
                    }
                }
            } else {
                break;
            }
        }
        // With no start statuses configured, the creation date serves as the start of a
        // still-pending cycle.
        if (listStartStatuses.isEmpty()) {
            currentCycleTimeStartDate = new DateTime(issueInfo.getCreatedDate());
        }
        // A cycle still pending when the scan ends is stored if it has a start. That happens when
        // start entries were left open or when the creation-date fallback applied.
        if (wasCycleTimeFinishDetected && currentCycleTimeStartDate != null) {
            // On Azure, a cycle whose start and finish dates are the same is discarded
            if ((isAzureEnvironment()) && (currentCycleTimeStartDate.equals(currentCycleTimeFinishDate))) {
                wasCycleTimeFinishDetected = false;
                wasCycleTimeStartDetected = false;
                currentCycleTimeFinishDate = null;
                currentCycleTimeStartDate = null;
                currentFinishStatus = -1;
                currentStartStatus = -1;
            } else {
                arrayCycleTimesForIssue.add(
                    new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(),
                        currentCycleTimeStartDate, currentCycleTimeFinishDate,
                        JiraUtil.getStatusById(currentStartStatus, listStartStatuses),
                        JiraUtil.getStatusById(currentFinishStatus, listFinishStatuses)));
            }
        }
        // The list holds cycles newest first, with index 0 the most recent. DISPLAY_ALL keeps
        // every cycle finishing after the interval start, reversed to oldest first. DISPLAY_FIRST
        // keeps the oldest of those, and DISPLAY_LAST keeps index 0 without a date check.
        if (!arrayCycleTimesForIssue.isEmpty()) {
            ArrayList<IssueCycleTimeBean> result = new ArrayList<>();
            if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_ALL)) {
                for (int i = arrayCycleTimesForIssue.size() - 1; i >= 0; i--) {
                    if (arrayCycleTimesForIssue.get(i).getFinishTime().isAfter(intervalStartDate)) {
                        result.add(arrayCycleTimesForIssue.get(i));
                    }
                }
                arrayCycleTimesForIssue = result;
            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST)) {
                for (int i = arrayCycleTimesForIssue.size() - 1; i >= 0; i--) {
                    if (arrayCycleTimesForIssue.get(i).getFinishTime().isAfter(intervalStartDate)) {
                        result.add(arrayCycleTimesForIssue.get(i));
                        break;
                    }
                }
                arrayCycleTimesForIssue = result;
            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_LAST)) {
                result.add(arrayCycleTimesForIssue.get(0));
                arrayCycleTimesForIssue = result;
            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN)) {
                // DISPLAY_BETWEEN merges everything into one cycle, from the oldest cycle's start
                // to the newest cycle's finish, with those cycles' statuses. It is kept only if it
                // finishes after the interval start.
                IssueCycleTimeBean cycleToAdd = new IssueCycleTimeBean(issueInfo.getKey(),
                        issueInfo.getIssueTypeName(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartTime(),
                        arrayCycleTimesForIssue.get(0).getFinishTime(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartStatus(),
                        arrayCycleTimesForIssue.get(0).getFinishStatus()
                );
                if (cycleToAdd.getFinishTime().isAfter(intervalStartDate)) {
                    result.add(cycleToAdd);
                }
                arrayCycleTimesForIssue = result;
            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM)) {
                // DISPLAY_SUM uses the same span but overrides its duration with the sum of the
                // individual cycle durations, so gaps between cycles are left out. Cycles of 2 and
                // 3 days a week apart give 5 days, not the full span.
                long totalSumCycleTimeInSeconds = 0;
                for (IssueCycleTimeBean cycleTime : arrayCycleTimesForIssue) {
                    totalSumCycleTimeInSeconds += cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
                }
                IssueCycleTimeBean cycleToAdd = new IssueCycleTimeBean(issueInfo.getKey(),
                        issueInfo.getIssueTypeName(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartTime(),
                        arrayCycleTimesForIssue.get(0).getFinishTime(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartStatus(),
                        arrayCycleTimesForIssue.get(0).getFinishStatus()
                );
                cycleToAdd.setDurationOfCycleTimeInSeconds(totalSumCycleTimeInSeconds);
                if (cycleToAdd.getFinishTime().isAfter(intervalStartDate)) {
                    result.add(cycleToAdd);
                }
                arrayCycleTimesForIssue = result;
            }
        }
        return arrayCycleTimesForIssue;
    }

    /**
     * Overload used by the fixed-length and monthly paths: no subtask parent keys and not an
     * active sprint.
     */
    SprintInfoBean determineCycleTimeDataForInterval(String baseJQL, DateTime startDate, DateTime endDate,
                                                     List<JiraStatusBean> listStartStatuses, List<JiraStatusBean> listFinishStatuses,
                                                     int intervalDuration, RestConnectionParams connectionParameters) throws IOException,
            HttpRequestException, NoSuchAlgorithmException {
        return determineCycleTimeDataForInterval(baseJQL, startDate, endDate,
                listStartStatuses, listFinishStatuses, intervalDuration,
                Collections.emptyList(), false, connectionParameters);
    }

    /**
     * Computes one interval's average cycle time as a SprintInfoBean whose storyPointsBurned holds
     * the average in unitMeasure. Finished intervals are first looked up in the results cache.
     * Otherwise the interval's issues are fetched and each is run through
     * processCycleTimeForIssue, and the totals of finished intervals are stored back in the cache.
     */
    SprintInfoBean determineCycleTimeDataForInterval(String baseJQL, DateTime startDate, DateTime endDate,
            List<JiraStatusBean> listStartStatuses, List<JiraStatusBean> listFinishStatuses,
            int intervalDuration, List<String> subtaskParentKeys,
            boolean isActiveInterval,
            RestConnectionParams connectionParameters) throws IOException,
            HttpRequestException, NoSuchAlgorithmException {
        String resultsKey = null;
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
        // The displayed end is one millisecond before endDate, so an exclusive end such as Mar 1
        // 00:00 prints as the last day of February.
        String intervalName = ISODateTimeFormat.dateTime().print(startDate)
                + " - " + ISODateTimeFormat.dateTime().print(endDate.minusMillis(1));
        String intervalNameShort = dtf.print(startDate)
                + " - " + dtf.print(endDate.minusMillis(1));
        if (intervalDuration == -28) {
            intervalName = dtf.print(startDate)
                    + " - " + dtf.print(endDate.minusMillis(1));
        }
        // && binds tighter than ||, so an active sprint always counts as current. Otherwise the
        // interval is current when it straddles the local clock. Current intervals are neither
        // read from nor written to the cache.
        boolean isCurrentIncompleteInterval = isActiveInterval || startDate.isBeforeNow() && endDate.isAfterNow();
        CycleTimeTrendCachedIntervalBean foundCachedDataBean = null;
        Map<String, ArrayList<IssueCycleTimeBean>> mapIssueDetails = new HashMap<>();

        if (!isCurrentIncompleteInterval) {
            // The key covers the JQL, the interval start and length, the encoded start and finish
            // status ids and the deployment type. unitMeasure is not part of it, because the
            // cached average is in seconds and is converted on read.
            resultsKey = generateKeyForCache(baseJQL, startDate, intervalDuration,
                    EncoderIntegersList.encodeListOfUniqueIntegers(JiraUtil.getListOfStatusIDsFromListOfStatusBean(listStartStatuses)),
                    EncoderIntegersList.encodeListOfUniqueIntegers(JiraUtil.getListOfStatusIDsFromListOfStatusBean(listFinishStatuses)),
                    jiraRestService.getJiraDeploymentType(connectionParameters)
            );

            // A failing cache read is logged and treated as a miss, so the interval is recomputed.
            try {
                Optional<Object> optResult = resultsCacheService.getResult(
                        connectionParameters.getCloudRegion(), resultsKey);
                if (optResult.isPresent()) {
                    foundCachedDataBean = (CycleTimeTrendCachedIntervalBean) optResult.get();
                    log.debug("Found data in cache: " + foundCachedDataBean.toString());
                    setLocalizedMessageForUser("backend-cache-data-found-for-interval-msg", intervalNameShort);
                }
            } catch (Exception e) {
                log.error("Exception when reading cached data for key: " + resultsKey, e);
            }
        }
        SprintInfoBean result = new SprintInfoBean(0, "", intervalName, startDate.toString(), endDate.toString(), "");

        double averageCycleTimeForTheTimeIntervalInSeconds = 0.0;
        double averageCycleTimeForTheTimeIntervalInUnitMeasure = 0.0;
        JSONObject chartDataForDataTable = new JSONObject();
        boolean canCachedDataBeUsed = false;
        if (foundCachedDataBean != null) {
            long cacheCreationDate = foundCachedDataBean.getDateWhenCacheDataWasStoredInMilliseconds();
            // An entry stored before a positive threshold is deleted and recomputed.
            // canCachedDataBeUsed stays false whether or not the delete succeeds.
            if (cacheDeletionThreshold > 0 && cacheCreationDate < cacheDeletionThreshold) {
                try {
                    setLocalizedMessageForUser("backend-clearing-cache-data-for-interval-msg", intervalNameShort);
                    log.debug("Cleared " + resultsCacheService.deleteResult(
                            connectionParameters.getCloudRegion(), resultsKey) + " cached entries for key: " + resultsKey);
                    canCachedDataBeUsed = false;
                } catch (Exception e) {
                    log.error("Unable to delete cache result entry for key: " + resultsKey, e);
                }
            } else {
                canCachedDataBeUsed = true;
            }
        }

        // On a cache hit, the unit-measure average is derived from the cached seconds, so changing
        // unitMeasure needs no new cache entry.
        if (canCachedDataBeUsed) {
            averageCycleTimeForTheTimeIntervalInSeconds = foundCachedDataBean.getAverageCycleTimeForTheTimeIntervalInSeconds();
            averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformFromSecondsToUnitMeasure(
                    foundCachedDataBean.getAverageCycleTimeForTheTimeIntervalInSeconds(), unitMeasure);
            averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure);
            chartDataForDataTable = foundCachedDataBean.getChartDataForDataTable();
        } else {
            if (isCurrentIncompleteInterval) {
                setLocalizedMessageForUser("backend-processing-data-for-current-interval", intervalNameShort);
            } else {
                setLocalizedMessageForUser("backend-processing-data-for-interval-might-take-long-msg", intervalNameShort);
            }

            List<Integer> listIssueIDs = new ArrayList<>();
            // Fetches issues for the base JQL and the interval dates, filtered by the finish
            // statuses.
            List<IssueInfoBean> issues = jiraRestService.getIssueDetailsFromIntervalWithSpecificStatuses(baseJQL, startDate, endDate,
                    listFinishStatuses, isCloudEnvironment(),
                    connectionParameters);

            // Off cloud, subtasks of the sprint's parent issues are fetched 50 parent keys per
            // query, so 120 keys give queries for keys 0-49, 50-99 and 100-119. Each query gets
            // the extra filter as well.
            if (!isCloudEnvironment() && !subtaskParentKeys.isEmpty()) {
                int chunkSize = 50;
                for (int chunkStart = 0; chunkStart < subtaskParentKeys.size();
                        chunkStart += chunkSize) {
                    int chunkEnd = Math.min(chunkStart + chunkSize, subtaskParentKeys.size());
                    List<String> chunk = subtaskParentKeys.subList(chunkStart, chunkEnd);

                    String subtaskJQL = "parent IN ("
                            + Util.getListElementsSeparatedByComma(chunk)
                            + ") AND issuetype IN subtaskIssueTypes()";
                    if (StringUtils.isNotBlank(extraFilteringJQL)) {
                        subtaskJQL = "(" + subtaskJQL + ") AND (" + extraFilteringJQL + ")";
                    }

                    issues.addAll(jiraRestService.getIssueDetailsFromIntervalWithSpecificStatuses(
                            subtaskJQL, startDate, endDate, listFinishStatuses,
                            isCloudEnvironment(), connectionParameters));
                }
            }

            // On cloud each issue is processed as returned. Elsewhere, an issue whose changelog
            // did not fully come with the issue data is first rebuilt from its complete changelog,
            // since the cycle scan walks every status change.
            if (isCloudEnvironment()) {
                for (IssueInfoBean issue : issues) {
                    processCycleTimeForIssue(startDate, endDate, listStartStatuses,
                            listFinishStatuses, issue, mapIssueDetails, listIssueIDs);
                }
            } else {
                for (IssueInfoBean issue : issues) {
                    if (!issue.wasAllChangeLogReadWithIssueData()) {
                        issue.recalculateBasedOnCompleteChangeLog(
                                jiraRestService.getChangeLogForIssue(issue.getKey(),
                                        connectionParameters), null, null);
                    }
                    processCycleTimeForIssue(startDate, endDate, listStartStatuses,
                            listFinishStatuses, issue, mapIssueDetails, listIssueIDs);
                }
            }
            Collections.sort(listIssueIDs);
            long totalSumCycleTimeInSeconds = 0, totalCycleTimes = 0;
            JSONArray dataTableArray = new JSONArray();

            // The average is per issue, not per cycle: totalCycleTimes counts issues with at least
            // one cycle, while the sum covers all their cycles. An issue with 100 s and 200 s
            // cycles plus one with a 300 s cycle give 600 / 2 = 300 s.
            for (Map.Entry<String, ArrayList<IssueCycleTimeBean>> mapEntry : mapIssueDetails.entrySet()) {
                ArrayList<IssueCycleTimeBean> issueCycleTimes = mapEntry.getValue();
                if (!issueCycleTimes.isEmpty()) {
                    totalCycleTimes++;
                }
                for (IssueCycleTimeBean cycleTime : issueCycleTimes) {
                    totalSumCycleTimeInSeconds += cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
                    dataTableArray.put(JiraUtil.prepareCycleTimeDataTableEntry(cycleTime, excludeWeekends));
                }
            }

            // With no cycle found, both averages stay 0.0.
            if (totalCycleTimes > 0) {
                averageCycleTimeForTheTimeIntervalInSeconds = totalSumCycleTimeInSeconds / Double.valueOf(totalCycleTimes);
                averageCycleTimeForTheTimeIntervalInSeconds = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds);
                averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformFromSecondsToUnitMeasure(
                        averageCycleTimeForTheTimeIntervalInSeconds, unitMeasure);
                averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure);
            }

            // The table values are stored as strings. totalIssues carries the same per-issue count
            // used for the average.
            chartDataForDataTable.put("totalIssues", String.valueOf(totalCycleTimes));
            chartDataForDataTable.put("totalSumCycleTimeInSeconds", String.valueOf(totalSumCycleTimeInSeconds));
            chartDataForDataTable.put("averageCycleTimeInSeconds",
                    JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds));
            chartDataForDataTable.put("averageCycleTimeInUnitMeasure",
                    JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure));
            chartDataForDataTable.put("cycle_times_array", dataTableArray);
        }

        // Only finished intervals are written. The write is skipped only when usable cached data
        // was found and the rebuilt bean has the same content, so the stored timestamp changes
        // only when the content does.
        if (!isCurrentIncompleteInterval) {
            CycleTimeTrendCachedIntervalBean cacheIntervalBean = new CycleTimeTrendCachedIntervalBean();
            cacheIntervalBean.setAverageCycleTimeForTheTimeIntervalInSeconds(averageCycleTimeForTheTimeIntervalInSeconds);
            cacheIntervalBean.setChartDataForDataTable(chartDataForDataTable);
            // The storage time is taken in the server time zone and is later compared against
            // cacheDeletionThreshold.
            cacheIntervalBean.setDateWhenCacheDataWasStoredInMilliseconds(
                    jiraRestService.updateDateToRemoteServerTimeZone(DateTime.now(),
                            getRestConnectionParameters()).getMillis());
            if (foundCachedDataBean == null || !canCachedDataBeUsed ||
                    (foundCachedDataBean != null && !cacheIntervalBean.hasSameContentAs(foundCachedDataBean))) {
                try {
                    resultsCacheService.updateResultOrInsertIfNotExists(connectionParameters.getCloudRegion(), resultsKey, cacheIntervalBean);
                } catch (Exception e) {
                    log.error("Error updating the cached results for key:" + resultsKey, e);
                }
            }
        }
        // For non-sprint intervals under DISPLAY_BETWEEN, DISPLAY_LAST or DISPLAY_SUM, an issue
        // already counted in an earlier processed, and so newer, interval is dropped here. An
        // issue in both the March and February intervals is counted in March only. This runs after
        // the cache write, so the cache keeps the full list.
        if (intervalDuration != -14) {
            if ((behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN) ||
                    behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_LAST) ||
                    behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM)) &&
                    chartDataForDataTable != null && chartDataForDataTable.has("cycle_times_array")) {
                long totalCycleTimes = 0;
                long totalSumCycleTimeInSeconds = 0;
                JSONArray issuesInInterval = chartDataForDataTable.getJSONArray("cycle_times_array");
                boolean wereIssuesRemoved = false;
                // Iterating from the end lets remove(i) run without shifting entries not yet
                // visited.
                for (int i = issuesInInterval.length() - 1; i >= 0; i--) {
                    JSONObject issue = issuesInInterval.getJSONObject(i);
                    String issueKey = issue.getString("k");
                    if (listIssuesFound.contains(issueKey)) {
                        issuesInInterval.remove(i);
                        wereIssuesRemoved = true;
                    } else {
                        totalCycleTimes++;
                        totalSumCycleTimeInSeconds += issue.getInt("ds");
                        listIssuesFound.add(issueKey);
                    }
                }
                // Totals and averages are rebuilt from the remaining entries only when something
                // was removed. Here totalIssues counts entries, and with nothing left the average
                // is 0.
                if (wereIssuesRemoved) {
                    averageCycleTimeForTheTimeIntervalInSeconds =
                            totalCycleTimes > 0 ? totalSumCycleTimeInSeconds /
                                    Double.valueOf(totalCycleTimes) : 0;
                    averageCycleTimeForTheTimeIntervalInSeconds =
                            JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds);
                    averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformFromSecondsToUnitMeasure(
                            averageCycleTimeForTheTimeIntervalInSeconds, unitMeasure);
                    averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil.transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure);
                    chartDataForDataTable.put("totalIssues", String.valueOf(totalCycleTimes));
                    chartDataForDataTable.put("totalSumCycleTimeInSeconds", String.valueOf(totalSumCycleTimeInSeconds));
                    chartDataForDataTable.put("averageCycleTimeInSeconds",
                            JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds));
                    chartDataForDataTable.put("averageCycleTimeInUnitMeasure",
                            JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure));
                    chartDataForDataTable.put("cycle_times_array", issuesInInterval);
                }
            }
        }
        // The chart value travels in the story-points field. The data table is attached only when
        // showDataTable is set, though it is always computed and, for finished intervals, cached.
        result.setStoryPointsBurned(averageCycleTimeForTheTimeIntervalInUnitMeasure);
        if (getShowDataTable()) {
            result.setChartDataForDataTable(chartDataForDataTable);
        }

        return result;
    }

    /**
     * Stores the issue's cycles under its key, so an issue seen twice keeps only the last result.
     * It also records the issue id when present, and a non-numeric id throws
     * NumberFormatException.
     */
    private void processCycleTimeForIssue(DateTime startDate, DateTime endDate,
                                          List<JiraStatusBean> listStartStatuses,
                                          List<JiraStatusBean> listFinishStatuses,
                                          IssueInfoBean issue,
                                          Map<String, ArrayList<IssueCycleTimeBean>> mapIssueDetails,
                                          List<Integer> listIssueIDs) throws HttpRequestException, IOException {
        ArrayList<IssueCycleTimeBean> dataIssues = determineCycleTimeAlongTheTimeInterval(issue,
                startDate, endDate, listStartStatuses, listFinishStatuses);

        mapIssueDetails.put(issue.getKey(), dataIssues);
        if (!issue.getId().isEmpty()) {
            listIssueIDs.add(Integer.valueOf(Integer.parseInt(issue.getId())));
        }
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setIntervalEndDate(DateTime intervalEndDate) {
        this.intervalEndDate = intervalEndDate;
    }

    public void setIntervalDuration(int intervalDuration) {
        this.intervalDuration = intervalDuration;
    }

    public void setCycleStartCriteria(CycleStartCriteria criteria) {
        this.cycleStartCriteria = criteria;
    }

    public void setCycleFinishCriteria(CycleFinishCriteria criteria) {
        this.cycleFinishCriteria = criteria;
    }

    public Integer getStartStatusId() {
        return startStatusId;
    }

    public void setStartStatusId(Integer startStatusId) {
        this.startStatusId = startStatusId;
    }

    public Integer getFinishStatusId() {
        return finishStatusId;
    }

    public void setFinishStatusId(Integer finishStatusId) {
        this.finishStatusId = finishStatusId;
    }

    public void setNumberOfIntervalsToDisplayData(Integer numberOfIntervalsToDisplayData) {
        this.numberOfIntervalsToDisplayData = numberOfIntervalsToDisplayData;
    }

    public UnitMeasure getUnitMeasure() {
        return unitMeasure;
    }

    public void setUnitMeasure(UnitMeasure unitMeasure) {
        this.unitMeasure = unitMeasure;
    }

    public void setShowDataTable(boolean showDataTable) {
        this.showDataTable = showDataTable;
    }

    public void setExcludeWeekends(boolean excludeWeekends) {
        this.excludeWeekends = excludeWeekends;
    }

    public boolean getShowDataTable() {
        return showDataTable;
    }

    public void setResultsCacheService(ResultsCacheService resultsCacheService) {
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * Identifies one interval's computation. The key holds the base URL on cloud deployments, the
     * class name, the interval start and length, an MD5 of the JQL, status ids and cycle options,
     * the subtask and weekend flags, an optional hash of the extra filter, a fixed suffix, and
     * another suffix for Azure data sources. Changing a suffix changes every key, so earlier
     * entries are no longer found. The result passes through makeResultKeySafe and is cut to 255
     * characters.
     */
    private String generateKeyForCache(String baseJQL, DateTime startDate, int intervalDuration,
                                       String startStatusesIDsEncoded, String finishStatusesIDsEncoded,
                                       JiraDeploymentType deploymentType) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder(256);

        final String separator = "|";
        if (deploymentType == JiraDeploymentType.CLOUD ||
                deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
            result.append(getRestConnectionParameters().getJiraBaseUrl()).append(separator);
        }
        result.append(TaskGetCycleTimeTrendChartData.class.getSimpleName()).append(separator);
        result.append(startDate.toString()).append(separator);
        result.append(intervalDuration).append(separator);
        // The options that change how cycles are detected are hashed together with the JQL, so a
        // change to any of them leads to a different key.
        result.append(Util.generateMD5HashForString(baseJQL + separator + startStatusesIDsEncoded + separator +
                finishStatusesIDsEncoded + separator + considerLastEntranceInStartStatus +
                separator + considerLastEntranceInFinishStatus + separator +
                behaviorInCaseOfMultipleCycles)).append(separator);
        result.append(dataSourceInfo.getIncludeSubTasks()).append(separator);
        result.append(excludeWeekends).append(separator);
        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            result.append(Util.generateMD5HashForString(extraFilteringJQL)).append(separator);
        }
        result.append("v6");

        if (dataSourceInfo.isAzureDataSource()) {
            result.append("a1");
        }

        return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
    }

    public void setConsiderLastEntranceInFinishStatus(boolean considerLastEntranceInFinishStatus) {
        this.considerLastEntranceInFinishStatus = considerLastEntranceInFinishStatus;
    }

    public void setConsiderLastEntranceInStartStatus(boolean considerLastEntranceInStartStatus) {
        this.considerLastEntranceInStartStatus = considerLastEntranceInStartStatus;
    }

    public void setBehaviorInCaseOfMultipleCycles(BehaviorInCaseOfMultipleCycles behaviorInCaseOfMultipleCycles) {
        this.behaviorInCaseOfMultipleCycles = behaviorInCaseOfMultipleCycles;
    }

    /**
     * The Long argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setCacheDeletionThreshold(Long cacheDeletionThreshold) {
        this.cacheDeletionThreshold = cacheDeletionThreshold;
    }

    public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setIncludeCurrentInterval(boolean includeCurrentInterval) {
        this.includeCurrentInterval = includeCurrentInterval;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }

    /**
     * Left false unless set, which keeps the sprint cutoff at the start of intervalEndDate's day.
     */
    public void setIsPreviousDay(boolean previousDay) {
        isPreviousDay = previousDay;
    }
}
