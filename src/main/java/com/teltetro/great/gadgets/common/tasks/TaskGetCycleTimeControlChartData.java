package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CycleTimeControlChartBean;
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
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * TaskGetCycleTimeControlChartData Class from where the Cycle Time Control
 * Chart Data is retrieved.
 *
 */
public class TaskGetCycleTimeControlChartData extends TaskBase {

    /*
     * -------------------------------------------------------------------------
     * Fields
     * -------------------------------------------------------------------------
     */

    private static final Logger log = LoggerFactory.getLogger(TaskGetCycleTimeControlChartData.class);

    private JiraRestService jiraRestService;

    private Integer startStatusId;

    private Integer finishStatusId;

    private DateTime intervalStartDate;

    private DateTime intervalEndDate;

    private UnitMeasure unitMeasure;

    private CycleStartCriteria cycleStartCriteria;

    private CycleFinishCriteria cycleFinishCriteria;

    private AtomicReference<CycleTimeControlChartBean> finalResult = new AtomicReference<>();

    private SprintInfoBean sprintInfoBean;

    private boolean showDataTable = false;

    private boolean excludeWeekends = false;

    private boolean considerLastEntranceInStartStatus = true;

    private boolean considerLastEntranceInFinishStatus = true;

    private BehaviorInCaseOfMultipleCycles behaviorInCaseOfMultipleCycles = BehaviorInCaseOfMultipleCycles.DISPLAY_ALL;

    private DataSourceInfoBean dataSourceInfo;

    private String extraFilteringJQL = "";

    @Override
    public String getTaskKey() {
        String key = null;
        try {
            // In the cloud, the key starts with the Jira base URL so that results of different
            // sites do not share a key. JQL, query, team and extra filter are reduced to one MD5
            // hash to keep the key short.
            key = (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") +
                    "|TaskGetCycleTimeControlChartData|" + dataSourceInfo.getType().toString() + "|"
                    + dataSourceInfo.getBoardId() + "|" + dataSourceInfo.getFilterId() + "|"
                    + dataSourceInfo.getIncludeSubTasks() + "|"
                    + intervalStartDate
                    + "|" + intervalEndDate + "|" + cycleStartCriteria + "|" + cycleFinishCriteria + "|"
                    + unitMeasure + "|" + excludeWeekends + "|" + considerLastEntranceInStartStatus + "|"
                    + considerLastEntranceInFinishStatus + "|" + behaviorInCaseOfMultipleCycles + "|"
                    + Util.generateMD5HashForStrings(
                            dataSourceInfo.getJqlString(),
                            dataSourceInfo.getQueryId(),
                            dataSourceInfo.getTeamId(),
                            extraFilteringJQL);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Status ids are only part of the key when the matching criteria uses them. Otherwise a
        // changed but unused id would create a different key for the same result.
        if (cycleStartCriteria == CycleStartCriteria.SPECIFIED_STATUS) {
            key = key + "|" + startStatusId;
        }

        if (cycleFinishCriteria == CycleFinishCriteria.SPECIFIED_STATUS) {
            key = key + "|" + finishStatusId;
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
        // getTaskKey is computed again here, after doWork may have changed the filter id of
        // dataSourceInfo.
        String completionMessage = String.format("%d ms for key %s", (end - start), getTaskKey());
        log.info(completionMessage);

    }

    /**
     * Method to retrieve Cycle Time Control Chart Data for an interval of days
     * from Jira.
     * 
     * @param intervalStartDate
     * @param intervalEndDate
     * @param cycleStartCriteria
     * @param cycleFinishCriteria
     * @param connectionParameters
     * @return {@link CycleTimeControlChartBean}
     * @throws Exception
     */
    private CycleTimeControlChartBean getCycleTimeControlChartData(DateTime intervalStartDate,
            DateTime intervalEndDate,
            CycleStartCriteria cycleStartCriteria, CycleFinishCriteria cycleFinishCriteria,
            RestConnectionParams connectionParameters) throws Exception {
        long start = System.currentTimeMillis();

        String taskKey = getTaskKey();
        List<JiraStatusBean> listStartStatuses = new ArrayList<JiraStatusBean>();
        List<JiraStatusBean> listFinishStatuses = new ArrayList<JiraStatusBean>();
        CycleTimeControlChartBean result = new CycleTimeControlChartBean();
        List<JiraStatusBean> allStatuses = null;

        log.debug("Executing cycle time control chart for task key: " + taskKey);

        boolean areAllStatusesFromANextGenBoard = false;

        // Checking if the dataSourceInfo.getType() is a Board
        if (dataSourceInfo.getType().equals(DataSourceType.BOARD)) {
            // The board's filter id is written into dataSourceInfo before the base JQL is built
            // from it. getTaskKey reads this field too, so the key can differ before and after
            // this call.
            dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(dataSourceInfo.getBoardId(),
                    connectionParameters).toString());
            if (jiraRestService.getTypeOfAgileBoard(dataSourceInfo.getBoardId(),
                    connectionParameters) == JiraBoardType.NEXT_GENERATION) {
                // Next-gen boards supply their own statuses. The flag tells the name lookup below
                // that these statuses are board-specific.
                allStatuses = jiraRestService.getAllStatusesOfNextGenBoard(dataSourceInfo.getBoardId(),
                        connectionParameters);
                areAllStatusesFromANextGenBoard = true;
            }
        }

        String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());

        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            // Both parts are parenthesized so that an OR inside either one cannot escape the AND.
            baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
        }

        // Non-next-gen boards and other data sources use the general status list.
        if (allStatuses == null) {
            allStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
        }

        if (cycleStartCriteria == CycleStartCriteria.STATUS_IN_CATEGORY_NEW) {
            listStartStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.NEW, allStatuses);
        } else if (cycleStartCriteria == CycleStartCriteria.STATUS_IN_CATEGORY_IN_PROGRESS) {
            listStartStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.IN_PROGRESS, allStatuses);
        } else if (cycleStartCriteria == CycleStartCriteria.SPECIFIED_STATUS) {
            // Every status with the same name as the chosen id counts as a start status, not just
            // that single id.
            listStartStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses,
                    areAllStatusesFromANextGenBoard, startStatusId, connectionParameters);
        }

        if (cycleFinishCriteria == CycleFinishCriteria.STATUS_IN_CATEGORY_IN_PROGRESS) {
            listFinishStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.IN_PROGRESS, allStatuses);
        } else if (cycleFinishCriteria == CycleFinishCriteria.SPECIFIED_STATUS) {
            listFinishStatuses = jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses,
                    areAllStatusesFromANextGenBoard, finishStatusId, connectionParameters);
        } else if (cycleFinishCriteria == CycleFinishCriteria.CURRENT_STATUS) {
            // The finish list is filled per issue with that issue's current status.
            listFinishStatuses.clear(); // This case will be handled later on
        } else {
            // Any other finish criteria, including null, falls back to the DONE category.
            listFinishStatuses = JiraUtil.getStatusesByCategory(JiraStatusCategory.DONE, allStatuses);
        }

        setLocalizedMessageForUser("backend-computing-results-msg");

        DateTime currentStartDate = intervalStartDate;
        DateTime currentEndDate = intervalEndDate;

        setLocalizedMessageForUser("backend-processing-data-for-interval-dates",
                JiraUtil.getOnlyDateAsString(currentStartDate),
                JiraUtil.getOnlyDateAsString(currentEndDate));

        // Determining main result data for the whole time interval
        sprintInfoBean = determineCycleTimeDataForInterval(baseJQL, currentStartDate, currentEndDate,
                listStartStatuses, listFinishStatuses, allStatuses, connectionParameters);

        // Preparing the result to be passed as chart data
        result.setInfoBean(new SprintVelocityBean(sprintInfoBean, 0.0));

        result.setValid(true);
        result.setUnitMeasure(unitMeasure.toString());

        long end = System.currentTimeMillis();
        log.info(taskKey + " - Cycle Time Control Chart data computed in " + (end - start) + " ms");

        return result;
    }

    /**
     * Method that determines the Cycle Time Duration in a specific time interval for
     * an issue
     * 
     * @param issueInfo
     * @param startDate
     * @param endDate
     * @param listStartStatuses
     * @param listFinishStatuses
     * @param listAllStatuses
     * @return List of {@link IssueCycleTimeBean}
     * @throws HttpRequestException
     * @throws IOException
     */
    private ArrayList<IssueCycleTimeBean> determineCycleTimeAlongTheTimeInterval(IssueInfoBean issueInfo,
            DateTime startDate, DateTime endDate, List<JiraStatusBean> listStartStatuses,
            List<JiraStatusBean> listFinishStatuses,
            List<JiraStatusBean> listAllStatuses) throws HttpRequestException, IOException {

        // Keeps the requested interval start, because startDate may be moved back to the creation
        // date below. The final filters use this copy, not startDate.
        DateTime intervalStartDate = new DateTime(startDate);

        if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM)
                || behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN)) {
            // For sum and between modes, finishes before the interval start must still be
            // accepted, so the range check reaches back to creation. Only the final filters then
            // restrict the result to the interval.
            startDate = DateTime.parse(issueInfo.getCreatedDate());
        }

        // With CURRENT_STATUS, the finish list is replaced on every call by the single current
        // status of this issue. The list passed in therefore holds only the last processed issue's
        // status afterwards.
        if (cycleFinishCriteria.equals(CycleFinishCriteria.CURRENT_STATUS)) {
            listFinishStatuses.clear();
            listFinishStatuses.add(JiraUtil.getStatusById(issueInfo.getStatusCurrent(), listAllStatuses));
        }

        ArrayList<IssueCycleTimeBean> arrayCycleTimesForIssue = new ArrayList<IssueCycleTimeBean>();

        int status = issueInfo.getStatusAtCreation();

        // Flag to check if the cycleTime was already finished
        boolean wasCycleTimeFinishDetected = false;

        // Flag to check if the cycleTime was already started
        boolean wasCycleTimeStartDetected = false;

        DateTime currentCycleTimeFinishDate = null;
        DateTime currentCycleTimeStartDate = null;
        int currentFinishStatus = -1;
        int currentStartStatus = -1;
        ArrayList<IssueChangeInfoBean> changeLogEvents = issueInfo.getChangeLogEvents();

        // Adding a first entry with the status at creation that will
        // complete the full change log
        changeLogEvents.add(0, new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "",
                String.valueOf(issueInfo.getStatusAtCreation()), IssueChangeType.STATUS));

        // Walks the change log from newest to oldest, so a cycle is found finish first and then
        // the start that comes before it. For an issue created in Open at t0, moved to In Progress
        // at t1 and to Done at t2, the loop sees Done at t2 and holds it as a pending finish, then
        // sees In Progress at t1 and closes the cycle t1–t2.
        for (int i = changeLogEvents.size() - 1; i >= 0; i--) {
            IssueChangeInfoBean changeLog = changeLogEvents.get(i);

            // Only status change events are considered
            if (changeLog.getChangeType() != IssueChangeType.STATUS) {
                continue; // We don't care about another thing different to
                                  // Changes in status
            }

            DateTime changeTime = changeLog.getChangeTime();

            if (changeTime.isAfter(endDate)) {
                continue; // Changes happened after this interval- Lets ignore
                                  // them
            }

            // So, when no finish of a cycle was detected yet we don't care
            // about the changes that happened before the starting Date
            if (!wasCycleTimeFinishDetected && changeTime.isBefore(startDate)) {
                // Before startDate with no pending finish, an older change can only begin
                // a cycle whose finish lies outside the range, so the walk stops.
                break; // We break the loop since no further cycle can be found
            }

            if (changeLog.getNewValue() == null || "null".equals(changeLog.getNewValue())
                    || changeLog.getNewValue().isEmpty()) {
                continue;
            }

            // Square brackets are stripped before parsing. A value that is still not numeric makes
            // Integer.valueOf throw NumberFormatException.
            status = Integer.valueOf(changeLog.getNewValue().replaceAll("\\[|\\]", ""));

            // If the new status is a finish status
            if (JiraUtil.isStatusIdInTheList(status, listFinishStatuses)) {

                // When the issue had a cycleTimeFinishDate set
                // previously (Meaning more than one entrance to a Finish Status to consider)
                // We need to consider if the user wants to use the first entrance or the last
                // entrance
                if (wasCycleTimeFinishDetected) {

                    // Adding the last Finish Status detected.
                    // This will means that there is a start status detected
                    // between two
                    // different consecutive finish status
                    if (wasCycleTimeStartDetected) {

                        // A start lies between this finish and the later one, so the later cycle
                        // is complete. It is stored, and this earlier finish becomes the new
                        // pending finish.
                        arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(),
                                issueInfo.getIssueTypeName(), currentCycleTimeStartDate, currentCycleTimeFinishDate,
                                JiraUtil.getStatusById(currentStartStatus, listStartStatuses),
                                JiraUtil.getStatusById(currentFinishStatus, listFinishStatuses)));
                        wasCycleTimeFinishDetected = true;
                        wasCycleTimeStartDetected = false;
                        currentCycleTimeFinishDate = changeTime;
                        currentCycleTimeStartDate = null;
                        currentFinishStatus = status;
                    } else if (!considerLastEntranceInFinishStatus) {
                        // isAfter and isBefore are strict, so a change exactly at startDate or
                        // endDate is treated as outside the range.
                        if (changeTime.isAfter(startDate) && changeTime.isBefore(endDate)) {
                            wasCycleTimeFinishDetected = true;
                            wasCycleTimeStartDetected = false;
                            currentCycleTimeFinishDate = changeTime;
                            currentCycleTimeStartDate = null;
                            currentFinishStatus = status;
                        } else {
                            // This earlier entrance to a finish status lies outside the interval,
                            // so the pending cycle is discarded.
                            wasCycleTimeFinishDetected = false;
                            wasCycleTimeStartDetected = false;
                            currentCycleTimeFinishDate = null;
                            currentCycleTimeStartDate = null;
                            currentFinishStatus = -1;
                            // The pending cycle is dropped and the walk ends, so this issue yields
                            // no further cycles.
                            break;
                        }
                    }
                } else {
                    // So, we are moving backwards in time and we have detected
                    // a finish status with no pending cycle.
                    // It is considered only if it happened inside the interval
                    if (changeTime.isAfter(startDate) && changeTime.isBefore(endDate)) {
                        wasCycleTimeFinishDetected = true;
                        wasCycleTimeStartDetected = false;
                        currentCycleTimeFinishDate = changeTime;
                        currentCycleTimeStartDate = null;
                        currentFinishStatus = status;
                    }

                }

            } else if (JiraUtil.isStatusIdInTheList(status, listStartStatuses)) {

                // If the new status is NOT a Finish Status but is a Start Status
                if (wasCycleTimeFinishDetected) {

                    // So, this is the last entry for the start to current finish status
                    currentCycleTimeStartDate = changeTime;
                    currentStartStatus = status;
                    wasCycleTimeStartDetected = true;

                    // With last entrance in start, the first start met going backwards (the latest
                    // one) closes the cycle right away. Otherwise the walk continues, and each
                    // earlier start entrance overwrites the start date until another finish
                    // appears or the log ends.
                    if (considerLastEntranceInStartStatus) {
                        // Considering cases where more than one entrance to start and finish
                        // statuses happened.
                        // So, here we are going to the past and we detected our first start
                        // status
                        // so, it's time to add the cycle data to the array and reset the
                        // parameters
                        // to be able to detect the other entrance to Start status and the first
                        // entrance to finish status

                        arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(),
                                issueInfo.getIssueTypeName(), currentCycleTimeStartDate,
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

        // This is the case where there is no Start Date criteria
        if (listStartStatuses.isEmpty()) {
            // So the start date will be the issue creation date
            currentCycleTimeStartDate = new DateTime(issueInfo.getCreatedDate());
        }

        // A finish still pending when the walk ends becomes a cycle only if a start date was found
        // or implied by creation. A finish with no start is dropped.
        if (wasCycleTimeFinishDetected) {
            if (currentCycleTimeStartDate != null) {
                arrayCycleTimesForIssue.add(new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(),
                        currentCycleTimeStartDate, currentCycleTimeFinishDate,
                        JiraUtil.getStatusById(currentStartStatus, listStartStatuses),
                        JiraUtil.getStatusById(currentFinishStatus, listFinishStatuses)));
            }
        }

        // After detecting all cycleTimes for the issue
        // if there were more than one cycle, we need to consider the
        // behaviorInCaseOfMultipleCycles variable
        if (arrayCycleTimesForIssue.size() != 0) {

            ArrayList<IssueCycleTimeBean> result = new ArrayList<IssueCycleTimeBean>();

            if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_ALL)) {

                // Iterating from the end adds the cycles in chronological order. Cycles that
                // finished before the interval start are left out.
                for (int i = (arrayCycleTimesForIssue.size() - 1); i >= 0; i--) {
                    // Adding the times that happened during the specified interval time.
                    // This will exclude previous cycle times
                    if (arrayCycleTimesForIssue.get(i).getFinishTime().isAfter(intervalStartDate)) {
                        result.add(arrayCycleTimesForIssue.get(i));
                    }
                }

                arrayCycleTimesForIssue = result;

            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_FIRST)) {

                // The earliest cycle whose finish falls after the interval start is the only one
                // kept.
                for (int i = (arrayCycleTimesForIssue.size() - 1); i >= 0; i--) {
                    // Taking only the first time entrance after the start of the
                    // interval
                    if (arrayCycleTimesForIssue.get(i).getFinishTime().isAfter(intervalStartDate)) {
                        result.add(arrayCycleTimesForIssue.get(i));
                        break;
                    }
                }

                arrayCycleTimesForIssue = result;

            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_LAST)) {

                // The first element is the last cycle since the change log
                // was traversed backwards
                result.add(arrayCycleTimesForIssue.get(0));

                arrayCycleTimesForIssue = result;

            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_BETWEEN)) {

                // One cycle spans from the earliest start to the latest finish, so the time
                // between cycles is counted too. For example, cycles 1h–3h and 5h–6h give 1h–6h,
                // which is 5 hours.
                IssueCycleTimeBean cycleToAdd = new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartTime(),
                        arrayCycleTimesForIssue.get(0).getFinishTime(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartStatus(),
                        arrayCycleTimesForIssue.get(0).getFinishStatus());
                if (cycleToAdd.getFinishTime().isAfter(intervalStartDate)) {
                    result.add(cycleToAdd);
                }

                arrayCycleTimesForIssue = result;
            } else if (behaviorInCaseOfMultipleCycles.equals(BehaviorInCaseOfMultipleCycles.DISPLAY_SUM)) {

                long totalSumCycleTimeInSeconds = 0;

                for (IssueCycleTimeBean cycleTime : arrayCycleTimesForIssue) {
                    totalSumCycleTimeInSeconds = totalSumCycleTimeInSeconds
                            + cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
                }

                IssueCycleTimeBean cycleToAdd = new IssueCycleTimeBean(issueInfo.getKey(), issueInfo.getIssueTypeName(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartTime(),
                        arrayCycleTimesForIssue.get(0).getFinishTime(),
                        arrayCycleTimesForIssue.get(arrayCycleTimesForIssue.size() - 1).getStartStatus(),
                        arrayCycleTimesForIssue.get(0).getFinishStatus());
                // The span is kept for display, but its duration is replaced by the sum of the
                // individual cycles. With the cycles 1h–3h and 5h–6h this is 3 hours, not 5.
                cycleToAdd.setDurationOfCycleTimeInSeconds(totalSumCycleTimeInSeconds);
                if (cycleToAdd.getFinishTime().isAfter(intervalStartDate)) {
                    result.add(cycleToAdd);
                }

                arrayCycleTimesForIssue = result;
            }
        }

        return arrayCycleTimesForIssue;
    }

    private void processCycleTimeForIssue(IssueInfoBean issue, DateTime startDate, DateTime endDate,
            List<JiraStatusBean> listStartStatuses, List<JiraStatusBean> listFinishStatuses,
            List<JiraStatusBean> listAllStatuses,
            Map<String, ArrayList<IssueCycleTimeBean>> mapIssueDetails) throws HttpRequestException, IOException {

        ArrayList<IssueCycleTimeBean> dataIssues = null;

        // Determining the cycle Time data of the current issue and putting it into
        // mapIssueDetails
        dataIssues = determineCycleTimeAlongTheTimeInterval(issue, startDate, endDate, listStartStatuses,
                listFinishStatuses, listAllStatuses);
        // The map is keyed by issue key, so a repeated key replaces the earlier cycle list.
        mapIssueDetails.put(issue.getKey(), dataIssues);
    }

    /**
     * Method that determines the average cycle time in the configured unit measure
     * in the specified time interval
     *
     * @param baseJQL
     * @param startDate
     * @param endDate
     * @param listStartStatuses
     * @param listFinishStatuses
     * @param listAllStatuses
     * @param connectionParameters
     * @return SprintInfoBean
     * @throws IOException
     * @throws HttpRequestException
     */
    SprintInfoBean determineCycleTimeDataForInterval(String baseJQL, DateTime startDate, DateTime endDate,
            List<JiraStatusBean> listStartStatuses, List<JiraStatusBean> listFinishStatuses,
            List<JiraStatusBean> listAllStatuses, RestConnectionParams connectionParameters)
            throws IOException, HttpRequestException {

        Map<String, ArrayList<IssueCycleTimeBean>> mapIssueDetails = new HashMap<String, ArrayList<IssueCycleTimeBean>>();

        // Determining the issues with the finish statuses in the specified time interval
        List<IssueInfoBean> issues = jiraRestService.getIssueDetailsFromIntervalWithSpecificStatuses(baseJQL,
                startDate, endDate, listFinishStatuses, isCloudEnvironment(), connectionParameters);

        // In the cloud branch the change log that came with the issue data is used as it is. The
        // other branch first loads the full change log when the fetched one was incomplete.
        if (isCloudEnvironment()) {
            for (IssueInfoBean issue : issues) {
                processCycleTimeForIssue(issue, startDate, endDate, listStartStatuses,
                        listFinishStatuses, listAllStatuses, mapIssueDetails);
            }
        } else {
            // Lets complete calculate every issue in the specific interval
            for (IssueInfoBean issue : issues) {

                // Reading the complete change log when it was not read with the issue data
                if (!issue.wasAllChangeLogReadWithIssueData()) {
                    issue.recalculateBasedOnCompleteChangeLog(
                            jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), null, null);
                }
                processCycleTimeForIssue(issue, startDate, endDate, listStartStatuses,
                        listFinishStatuses, listAllStatuses, mapIssueDetails);
            }
        }

        long totalSumCycleTimeInSeconds = 0;
        // The divisor counts issues, not cycles. In DISPLAY_ALL mode an issue with cycles of 2h
        // and 4h adds 6h to the sum but only 1 to the count, so alone it averages 6h.
        long totalCycleTimes = 0; // Counts the issues that have at least one cycle time
        JSONArray dataTableArray = new JSONArray();

        for (Map.Entry<String, ArrayList<IssueCycleTimeBean>> mapEntry : mapIssueDetails.entrySet()) {

            ArrayList<IssueCycleTimeBean> issueCycleTimes = mapEntry.getValue();

            // Issues with an empty cycle list still sit in the map but add nothing to the sum or
            // the count.
            if (!issueCycleTimes.isEmpty()) {
                totalCycleTimes = totalCycleTimes + 1;
            }

            for (IssueCycleTimeBean cycleTime : issueCycleTimes) {
                totalSumCycleTimeInSeconds += cycleTime.getCycleTimeDurationInSeconds(excludeWeekends);
                dataTableArray.put(JiraUtil.prepareCycleTimeDataTableEntry(cycleTime, excludeWeekends));
            }

        }

        DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
        // The end date is treated as exclusive. Subtracting 1 ms makes an end at midnight print as
        // the previous day.
        String intervalName = dtf.print(startDate) + " - " + dtf.print(endDate.minusMillis(1));
        SprintInfoBean result = new SprintInfoBean(0, "", intervalName, startDate.toString(),
                endDate.toString(), "");

        double averageCycleTimeForTheTimeIntervalInSeconds = 0;
        double averageCycleTimeForTheTimeIntervalInUnitMeasure = 0;

        if (totalCycleTimes > 0) {
            // Determining the average Cycle Time for the specific time interval
            averageCycleTimeForTheTimeIntervalInSeconds = totalSumCycleTimeInSeconds
                    / Double.valueOf(totalCycleTimes).doubleValue();

            // Transform data to the unit measure...
            if (unitMeasure.equals(UnitMeasure.HOURS)) {
                // The conversion divides by a fixed number of seconds, for example 7200 s / 3600 =
                // 2.00 hours. A unit not listed here leaves the value at 0.
                averageCycleTimeForTheTimeIntervalInUnitMeasure = (averageCycleTimeForTheTimeIntervalInSeconds
                        / 3600);
            } else if (unitMeasure.equals(UnitMeasure.DAYS)) {
                averageCycleTimeForTheTimeIntervalInUnitMeasure = (averageCycleTimeForTheTimeIntervalInSeconds
                        / 86400);
            } else if (unitMeasure.equals(UnitMeasure.MINUTES)) {
                averageCycleTimeForTheTimeIntervalInUnitMeasure = (averageCycleTimeForTheTimeIntervalInSeconds
                        / 60);
            }

            // Rounding happens after the unit conversion, so the converted value is not derived
            // from an already rounded number of seconds.
            averageCycleTimeForTheTimeIntervalInSeconds = JiraUtil
                    .transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds);
            averageCycleTimeForTheTimeIntervalInUnitMeasure = JiraUtil
                    .transformToDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure);
        }

        // This is for generating the Gadget
        result.setStoryPointsBurned(averageCycleTimeForTheTimeIntervalInUnitMeasure);

        JSONObject chartDataForDataTable = new JSONObject();
        // Adding all the data for the data table
        chartDataForDataTable.put("totalIssues", String.valueOf(totalCycleTimes));
        chartDataForDataTable.put("totalSumCycleTimeInSeconds", String.valueOf(totalSumCycleTimeInSeconds));
        chartDataForDataTable.put("averageCycleTimeInSeconds",
                JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInSeconds));
        chartDataForDataTable.put("averageCycleTimeInUnitMeasure",
                JiraUtil.formatDoubleWithTwoDecimals(averageCycleTimeForTheTimeIntervalInUnitMeasure));
        JSONArray sortedJsonArray = getSortedJsonArray(dataTableArray);
        chartDataForDataTable.put("cycle_times_array", sortedJsonArray);
        // Put the data in the result
        result.setChartDataForDataTable(chartDataForDataTable);

        return result;
    }

    private JSONArray getSortedJsonArray(JSONArray dataTableArray) {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < dataTableArray.length(); i++) {
            jsonValues.add(dataTableArray.getJSONObject(i));
        }
        // Sorting the entries by their finish time
        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            // "ft" holds the finish time written by prepareCycleTimeDataTableEntry, parsed here as
            // an ISO date-time.
            private static final String KEY_NAME = "ft";

            @Override
            public int compare(JSONObject a, JSONObject b) {

                DateTime valA = new DateTime(a.getString(KEY_NAME));
                DateTime valB = new DateTime(b.getString(KEY_NAME));
                int result = 0;

                if (valA.isBefore(valB)) {
                    result = -1;
                } else if (valA.isAfter(valB)) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            }
        });

        for (int i = 0; i < dataTableArray.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {

        this.jiraRestService = jiraRestService;
    }

    public void setIntervalStartDate(DateTime intervalStartDate) {

        this.intervalStartDate = intervalStartDate;
    }

    public void setIntervalEndDate(DateTime intervalEndDate) {

        this.intervalEndDate = intervalEndDate;
    }

    public void setCycleStartCriteria(CycleStartCriteria criteria) {

        this.cycleStartCriteria = criteria;
    }

    public void setCycleFinishCriteria(CycleFinishCriteria criteria) {

        this.cycleFinishCriteria = criteria;
    }

    public Integer getStartStatusId() {

        return this.startStatusId;
    }

    public void setStartStatusId(Integer startStatusId) {

        this.startStatusId = startStatusId;
    }

    public Integer getFinishStatusId() {
        return this.finishStatusId;
    }

    public void setFinishStatusId(Integer finishStatusId) {
        this.finishStatusId = finishStatusId;
    }

    public UnitMeasure getUnitMeasure() {
        return this.unitMeasure;
    }

    public void setUnitMeasure(UnitMeasure unitMeasure) {
        this.unitMeasure = unitMeasure;
    }

    public void setExcludeWeekends(boolean excludeWeekends) {

        this.excludeWeekends = excludeWeekends;
    }

    /**
     * The result is published through the AtomicReference only after it is fully built, so
     * getResult sees either null or a complete bean.
     */
    void doWork() throws Exception {
        setLocalizedMessageForUser("processing-msg");
        CycleTimeControlChartBean result = getCycleTimeControlChartData(intervalStartDate, intervalEndDate,
                cycleStartCriteria, cycleFinishCriteria,
                getRestConnectionParameters());
        finalResult.set(result);
        // Resetting the message for the user
        setMessageForUser("");
    }

    public void setShowDataTable(boolean showDataTable) {
        this.showDataTable = showDataTable;
    }

    public boolean getShowDataTable() {
        return this.showDataTable;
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

    public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }

}
