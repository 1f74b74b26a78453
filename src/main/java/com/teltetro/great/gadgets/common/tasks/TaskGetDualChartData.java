/*
 * Builds the data behind a sprint burndown/burnup chart from Jira over REST, rebuilding each
 * issue's state per day from its changelog. execute runs doWork, which resolves the sprint, its
 * dates, the done statuses and the JQL for the clickable links, then either refreshes a cached
 * BurnChartCachedBean or computes fresh series through
 * getMainSeriesForSprintBurnUpAndSprintDownChart. buildCompleteBurnChartFromCachedData then adds
 * the ideal, remaining, label and days-off series and yields the BurnChartBean that getResult
 * returns. Setters must run before execute. getTaskKey fills listQuickFilterJQLs, and the query
 * and cache-key code read it afterwards. The two issue maps are filled from the cache or during
 * the series calculation and are later written back out as JSON.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.IGadgetWithSubtaskFlags;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.BusinessLogic;
import com.teltetro.great.gadgets.common.ws.beans.BurnChartBean;
import com.teltetro.great.gadgets.common.ws.beans.BurnChartCachedBean;
import com.teltetro.great.gadgets.common.ws.beans.BurndownBurnupDataTableIssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.SerieBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.FilteringType;
import com.teltetro.great.gadgets.common.ws.enums.IdealSeriesCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.SerieType;
import com.teltetro.great.gadgets.common.ws.enums.SprintEndDateCriteria;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task object holds the parameters for one chart request plus working state for that run, so one
 * instance serves one computation; the maps and lists below are filled while it runs and are not
 * cleared at its end.
 */
public class TaskGetDualChartData extends TaskBase implements IGadgetWithSubtaskFlags {

    private SystemResourcesService systemResourcesService;

    private final static Logger log = LoggerFactory.getLogger(TaskGetDualChartData.class);

    /**
     * Handles all Jira access, and every date in this class passes through its
     * updateDateToRemoteServerTimeZone before being compared, so all comparisons happen in the
     * remote server's time zone.
     */
    private JiraRestService jiraRestService;
    /**
     * Requested sprint; JiraUtil.determineTheSprintIdToBeUsed combines it with the board id to
     * choose the sprint actually charted, so the computed id can differ from this value.
     */
    private Integer paramSprintId;
    private Integer paramBoardId;

    /**
     * Read only when building the task key; the chart end date comes from the sprint itself and
     * sprintEndDateCriteria.
     */
    private String paramEndDate;
    /**
     * Selects which per-issue value feeds the series: "fieldStoryPoints",
     * "fieldStoryPointEstimateNextGen", "fieldOriginalTimeEstimate", "fieldRemainingTimeEstimate",
     * "allTimeFields", "fieldIssueCount", or a custom field id. Time fields are in seconds until
     * converted to hours for display.
     */
    private String calculationField;

    /**
     * Must be set before getTaskKey runs, since the key calls toString on it. SPRINT_CLOSURE_DATE
     * can move the end date in doWork; SPRINT_END_DATE adds a segment to the cache key.
     */
    SprintEndDateCriteria sprintEndDateCriteria;

    private boolean includeSubTasks = false;

    /**
     * Only takes effect together with includeSubTasks: then parent issues are skipped both when
     * computing states and when summing series.
     */
    private boolean countOnlySubTasks = false;

    /**
     * When true, per-issue rows are kept in mapIssuesForDataTable, stored in the cache as JSON and
     * returned sorted in the result.
     */
    private boolean showDataTable = false;

    /**
     * Epoch milliseconds; a cached entry stored before it is deleted and recomputed. The default
     * -1, like any value up to 0, turns the check off.
     */
    private long cacheDeletionThreshold = -1; //timestamp to delete cached entries

    /**
     * When false the results cache is neither read nor written and every run computes from
     * scratch.
     */
    private boolean useDbCaching = true;

    private boolean considerWeekendsAsWorkingDays = false;
    /**
     * Starting value of both ideal series when idealSeriesCalculationMethod is BY_CUSTOM_SCOPE;
     * ignored otherwise.
     */
    private float userProvidedScopeValue = 0f;

    /**
     * Stores BurnChartCachedBean entries keyed by the cloud region of the connection and the key
     * from generateKeyForCache.
     */
    private ResultsCacheService resultsCacheService;

    /**
     * Chooses the ideal series start: the first scope value (BY_INITIAL_SCOPE), the last one (the
     * BY_CURRENT_SCOPE default), or userProvidedScopeValue (BY_CUSTOM_SCOPE).
     */
    private IdealSeriesCalculationMethod idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CURRENT_SCOPE;

    /**
     * STATUS_IN_BOARD_COLUMN takes done statuses from the board; SPECIFIC_STATUSES uses
     * listSelectedStatusesIds widened to every status of the same name.
     */
    private DoneCriteria doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;

    private List<Integer> listSelectedStatusesIds = new ArrayList<>();

    /**
     * Quick filter ids from the front-end; getTaskKey resolves them to JQL into
     * listQuickFilterJQLs.
     */
    private List<Integer> listSelectedQuickFilters = new ArrayList<>();

    /**
     * With "allTimeFields", subtracts from each issue the time spent it already had at the first
     * computed interval, so only work logged inside the window counts as burned.
     */
    private boolean cbIgnoreTheTimeSpentBeforeSprintStart = false;
    /**
     * Holds the baseline time spent per issue for cbIgnoreTheTimeSpentBeforeSprintStart; it is
     * restored from the cache before an incremental refresh so the baseline from sprint start
     * survives.
     */
    Map<String, Integer> mapIssuesWithTimeLoggedBeforeSprintStart = new HashMap<>(); //key is issueKey, value is loggedTimeInSeconds

    /**
     * Added to listQuickFilterJQLs by getTaskKey, so it filters the issue queries, changes the
     * cache key and disables the clickable links like a quick filter.
     */
    private String extraFilteringJQL = "";

    /**
     * Handed to getIssueIDsFromSprint and later to the cloud subtask query for issues updated
     * after a date; this class itself never adds to it.
     */
    private final List<String> listKeysOfNextGenParentTasksFromSprint = new ArrayList<>();

    /**
     * Resolved quick filter JQLs plus the extra filtering JQL; a non-empty list disables the
     * clickable links and is passed to every issue query.
     */
    private final List<String> listQuickFilterJQLs = new ArrayList<>();

    //result
    private AtomicReference<BurnChartBean> burnChart = new AtomicReference<>(); //contains the bean to be sent to the front-end

    /**
     * Per-issue rows for the data table keyed by issue key, so a row computed later replaces one
     * restored from the cache for the same issue.
     */
    Map<String, BurndownBurnupDataTableIssueInfoBean> mapIssuesForDataTable = new HashMap<>(); //use to store details for table

    /**
     * Identifies this request by joining its parameters with "|". As a side effect it resolves the
     * selected quick filters to JQL, which doWork relies on by calling it first. If resolving or
     * hashing fails, the raw filter ids stand in for the hash.
     */
    @Override
    public String getTaskKey() {

        //collect the JQLs of the selected quick filters and hash them
        String quickFiltersMD5Hash;
        try {
            // Quick filters are fetched only while the JQL list is still empty, so a later call
            // does not query the board again.
            if (!listSelectedQuickFilters.isEmpty() && listQuickFilterJQLs.isEmpty()) {

                for (QuickFilterBean quickFilter : jiraRestService.getQuickFiltersOfBoard(paramBoardId, true, getRestConnectionParameters()))  {
                    if (listSelectedQuickFilters.contains(quickFilter.getId())) {
                        listQuickFilterJQLs.add(quickFilter.getJql());
                    }
                }
            }

            // The extra JQL joins the same list, so it is hashed together with the quick filters
            // and is later used by the queries in the same way.
            if (StringUtils.isNotBlank(extraFilteringJQL)) {
                listQuickFilterJQLs.add(extraFilteringJQL);
            }

            // Hashing the joined JQL keeps the key short however long the filter queries are.
            quickFiltersMD5Hash = Util.generateMD5HashForString(String.join("|", listQuickFilterJQLs));
        } catch (Exception e) {
            log.error("Exception when trying to generate MD5 hash for quickFilters: {}", e.toString());
            quickFiltersMD5Hash = Util.getListOfIntegerElementsSeparatedByComma(listSelectedQuickFilters);
        }

        // In the cloud the base URL leads the key so tasks for different sites never share one;
        // elsewhere the key starts with an empty segment.
        return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" + paramSprintId + "|"
                + paramBoardId + "|" + paramEndDate + "|" + sprintEndDateCriteria.toString() + "|"
                + calculationField + "|" + includeSubTasks + "|" + countOnlySubTasks + "|" + showDataTable + "|" + idealSeriesCalculationMethod.getKey() + "|" + considerWeekendsAsWorkingDays
                + "|" + cacheDeletionThreshold + "|" + doneCriteria + "|" + userProvidedScopeValue + "|" + cbIgnoreTheTimeSpentBeforeSprintStart + "|" + quickFiltersMD5Hash + "|" + Util.getListOfIntegerElementsSeparatedByComma(listSelectedStatusesIds);
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    /**
     * burnChart stays null until doWork completes, so a result read before then carries no chart.
     */
    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(burnChart.get());
        return result;
    }

    /**
     * Times the whole calculation and logs it with the task key; the key is built again here after
     * doWork.
     */
    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();
        doWork();
        long end = System.currentTimeMillis();
        String completionMessage = String.format("%d ms for key: %s", (end - start), getTaskKey());
        log.info(completionMessage);
    }

    /**
     * Builds the x-axis labels: the start date twice, then one label per interval step, then the
     * end date, giving totalIntervals + 1 entries. Example with totalIntervals 4 and daysInterval
     * 1 from day D: D, D, D+1, D+2, end. The repeated first label lines up with the repeated first
     * value of the ideal series.
     */
    private SerieBean calculateSerieLabels(final DateTime startDate, final DateTime endDate, final int totalIntervals, final int daysInterval) {
        ArrayList<String> serieData = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");

        serieData.add(startDate.toString(formatter));
        serieData.add(startDate.toString(formatter));
        for (int i = 1; i < totalIntervals-1; i++) {
            serieData.add(startDate.plusDays(i*daysInterval).toString(formatter));
        }
        serieData.add(endDate.toString(formatter));

        return new SerieBean(SerieType.LABELS.toString(), serieData);
    }

    /**
     * Remaining equals scope minus burned, element by element, rounded to two decimals by
     * formatting and reparsing, and cut to the shorter list. Example: scope [10, 10, 12] and
     * burned [0, 3] give [10.0, 7.0].
     */
    private SerieBean calculateSerieRemaining(ArrayList<Double> dataSerieCurrentScope, ArrayList<Double> dataSerieBurned) {

        int minimumNumberOfElements = (dataSerieCurrentScope.size() > dataSerieBurned.size() ? dataSerieBurned.size() : dataSerieCurrentScope.size());

        ArrayList<Double> serieData = new ArrayList<>();

        for (int i = 0; i < minimumNumberOfElements; i++) {
            serieData.add(Double.parseDouble(JiraUtil.formatDoubleWithTwoDecimals(dataSerieCurrentScope.get(i) - dataSerieBurned.get(i))));
        }

        return new SerieBean(serieData, SerieType.REMAINING.toString());
    }

    /**
     * Replays one issue's changelog against interval boundaries and returns a state snapshot for
     * each interval in which something changed. Interval 0 ends at the sprint start instant, so it
     * holds the state the issue had when the sprint began. Interval 1 ends at the end of that day,
     * and each later interval daysInterval days after. Example with a 10:00 start on day D: a
     * change at 09:00 D counts in interval 0, at 15:00 D in interval 1, at noon D+1 in interval 2.
     * Entries are assumed to be in time order, and changes at or after endDate are never applied.
     */
    private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo, DateTime startDate, DateTime endDate, int sprintId, int daysInterval) throws HttpRequestException, IOException {

        ArrayList<IssueStateBean> arrayStatesForEachInterval = new ArrayList<>();

        // Values at creation are the baseline the changelog then updates; a missing value counts
        // as 0.
        double storyPoints = ((issueInfo.getStoryPointsAtCreationBasedOnCalculationField() != null) && !(issueInfo.getStoryPointsAtCreationBasedOnCalculationField().equals("null")) ? issueInfo.getStoryPointsAtCreationBasedOnCalculationField() : 0);
        double originalTimeEstimate = ((issueInfo.getOriginalTimeEstimateAtCreation() != null) && !(issueInfo.getOriginalTimeEstimateAtCreation().equals("null")) ? issueInfo.getOriginalTimeEstimateAtCreation() : 0);
        double remainingTimeEstimate = ((issueInfo.getRemainingTimeEstimateAtCreation() != null) && !(issueInfo.getRemainingTimeEstimateAtCreation().equals("null")) ? issueInfo.getRemainingTimeEstimateAtCreation() : 0);
        double timeSpent = ((issueInfo.getTimeSpentAtCreation() != null) && !(issueInfo.getTimeSpentAtCreation().equals("null")) ? issueInfo.getTimeSpentAtCreation() : 0);

        int status = issueInfo.getStatusAtCreation();
        DateTime creationDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters());
        // Membership at creation is true only when the creation sprint equals the charted sprint.
        boolean isInSprint = ((issueInfo.getSprintAtCreation() == sprintId) ? true : false);

        //if issue was created AFTER the sprint start and it happened to be in the sprint, let's fake an internal SPRINT changelog
        if (creationDate.isAfter(startDate)) {
            isInSprint = false;

            IssueChangeInfoBean issueCreationEvent = new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "", Integer.valueOf(issueInfo.getSprintAtCreation()).toString(), IssueChangeType.SPRINT);

            ArrayList<IssueChangeInfoBean> currentChangelog = issueInfo.getChangeLogEvents();
            currentChangelog.add(0, issueCreationEvent);

            issueInfo.setChangeLogEvents(currentChangelog);
        }

        int intervalWhenItHappened = 0;
        // The first boundary is the sprint start itself, which makes interval 0 a snapshot at that
        // instant.
        DateTime currentIntervalEndDateTime = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(startDate), getRestConnectionParameters());
        boolean wasSomethingChanged = false;
        boolean wasFullIntervalCovered = false;

        for (IssueChangeInfoBean changeLog : issueInfo.getChangeLogEvents()) {

            boolean wasProcessed = false;
            // Steps boundaries forward until the current change falls before one; once the
            // boundary has moved past endDate the loop stops, so any later changes are left
            // unapplied.
            while (!wasProcessed && (currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate))) {

                // A change strictly before the current boundary belongs to the interval that
                // boundary closes and only updates the running values; the snapshot is emitted
                // when the boundary moves on.
                if (jiraRestService.updateDateToRemoteServerTimeZone(changeLog.getChangeTime(), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime)) {
                    switch (changeLog.getChangeType()) {

                        // Membership changes only when the charted sprint id appears in the new
                        // value (joined) or, failing that, the old value (left); moves between
                        // other sprints leave it as it was.
                        case SPRINT:
                            String newValue = changeLog.getNewValue();

                            if (newValue == null) { //treat a missing sprint value as empty
                                newValue = "";
                            }

                            List<String> listSprintIDsNewValue = JiraUtil.getSprintIDsAsStringArray(newValue);
                            List<String> listSprintIDsOldValue = JiraUtil.getSprintIDsAsStringArray(changeLog.getOldValue());

                            if (listSprintIDsNewValue.contains(Integer.toString(sprintId))) {
                                isInSprint = true;
                                wasSomethingChanged = true;
                            } else if (listSprintIDsOldValue.contains(Integer.toString(sprintId))) {
                                isInSprint = false;
                                wasSomethingChanged = true;
                            }
                            break;
                        // Story point changes are applied only when the matching calculation field
                        // is selected, so an estimate in another field never replaces the tracked
                        // value.
                        case STORY_POINT_ESTIMATE: //only used when the calculation field is the next-gen story point estimate
                            if (calculationField.equals("fieldStoryPointEstimateNextGen")) {
                                storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
                                wasSomethingChanged = true;
                            }
                            break;
                        case STORY_POINTS: //only used when the calculation field is story points or a custom field
                            if (calculationField.equals("fieldStoryPoints") || JiraUtil.isCustomField(calculationField)) {
                                storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
                                wasSomethingChanged = true;
                            }
                            break;
                        case ORIGINAL_TIME_ESTIMATE:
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
                        // The new status id is resolved through
                        // getStatusIdFromStatusChangeLogEntry; it decides later whether the issue
                        // counts as done.
                        case STATUS:
                            status = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
                            wasSomethingChanged = true;
                            break;
                        default:
                            //ignore other changelog entries
                            break;
                    }
                    wasProcessed = true;
                } else {
                    // A snapshot is written only when something changed or for interval 0, which
                    // is thus the first state of every issue; the summing loop carries values
                    // forward over intervals without a snapshot.
                    if ((wasSomethingChanged) || (intervalWhenItHappened == 0)) {
                        // The tracked value is the original estimate for
                        // "fieldOriginalTimeEstimate" and "allTimeFields", the remaining estimate
                        // for "fieldRemainingTimeEstimate", and the story point value for every
                        // other field.
                        Double calculationFieldValue = (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ? originalTimeEstimate : (calculationField.equals("fieldRemainingTimeEstimate") ? remainingTimeEstimate : storyPoints));


                        arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, calculationFieldValue, remainingTimeEstimate, timeSpent, isInSprint, status));
                        log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size()-1).toString());
                        wasSomethingChanged = false;
                    }

                    intervalWhenItHappened++;
                    // From the sprint start instant the first step only moves to 23:59:59.999 of
                    // the same day; after that each step adds daysInterval whole days. Example:
                    // 10:00 D, then end of D, then end of D+1.
                    if (Util.isDateWithTimeAtEndOfDay(currentIntervalEndDateTime)) {
                        currentIntervalEndDateTime = currentIntervalEndDateTime.plusDays(daysInterval);
                    } else {
                        currentIntervalEndDateTime = currentIntervalEndDateTime.withTime(23, 59, 59, 999);
                    }

                    // The boundary that would pass endDate is pulled back to endDate once, so
                    // changes up to the sprint end still land in a last, partial interval; on the
                    // next step the loop ends.
                    if (currentIntervalEndDateTime.isAfter(endDate)) {
                        if (!wasFullIntervalCovered) { //clamp the last interval to the end date, only once
                            wasFullIntervalCovered = true;
                            currentIntervalEndDateTime = endDate;
                        }
                    }
                }

            }
        }

        // Writes the pending snapshot for the interval reached when the changelog ran out, and the
        // single interval-0 snapshot for an issue with no changes at all.
        if ((wasSomethingChanged) || (intervalWhenItHappened == 0)) {

            Double calculationFieldValue = (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ? originalTimeEstimate : (calculationField.equals("fieldRemainingTimeEstimate") ? remainingTimeEstimate : storyPoints));
            arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, calculationFieldValue, remainingTimeEstimate, timeSpent, isInSprint, status));
            log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size()-1).toString());
        }

        return arrayStatesForEachInterval;
    }

    /**
     * Ideal burndown from initialValue to zero. The step divides by totalIntervals - 1 when
     * weekends count as work days, otherwise by Util.getNumberOfWorkingDays. With daily intervals
     * and weekends off, Saturdays and Sundays repeat the previous value. Example: 20 over 5
     * intervals with weekends counted gives 20, 15, 10, 5, 0, returned as 20, 20, 15, 10, 5, 0
     * after the first value is repeated to match the labels.
     */
    private SerieBean calculateSerieIdealForBurndownChart(final DateTime startDate, float initialValue, final int totalIntervals, final int daysInterval, final boolean considerWeekendsAsWorkingDays) {

        ArrayList<String> serieDataIdeal = new ArrayList<>();

        float step = (considerWeekendsAsWorkingDays ? initialValue / (totalIntervals-1) : (initialValue / Util.getNumberOfWorkingDays(startDate, totalIntervals)));
        float currentStep = initialValue;

        serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

        for (int i = 1; i < totalIntervals; i++) {

            // Weekend days are skipped only for daily intervals; with other intervals every step
            // moves the line.
            if (considerWeekendsAsWorkingDays || (daysInterval != 1) || (startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SATURDAY && startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SUNDAY)) {
                currentStep -= step;
            }
            serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
        }

        if (!serieDataIdeal.isEmpty()) {
            serieDataIdeal.add(0, serieDataIdeal.get(0));
        }

        return new SerieBean(SerieType.IDEAL_BURN_DOWN.toString(), serieDataIdeal);
    }

    /**
     * Mirror of the burndown ideal, climbing from zero by the same step. Example: 20 over 5
     * intervals with weekends counted gives 0, 0, 5, 10, 15, 20 after the first value is repeated.
     */
    private SerieBean calculateSerieIdealForBurnupChart(final DateTime startDate, float initialValue, final int totalIntervals, final int daysInterval, final boolean considerWeekendsAsWorkingDays) {

        ArrayList<String> serieDataIdeal = new ArrayList<>();

        float step = (considerWeekendsAsWorkingDays ? initialValue / (totalIntervals-1) : (initialValue / Util.getNumberOfWorkingDays(startDate, totalIntervals))); //variance of the ideal series
        float currentStep = 0;

        serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

        for (int i = 1; i < totalIntervals; i++) {

            if (considerWeekendsAsWorkingDays || (daysInterval != 1) || (startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SATURDAY && startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SUNDAY)) {
                currentStep += step;
            }
            serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
        }

        if (!serieDataIdeal.isEmpty()) {
            serieDataIdeal.add(0, serieDataIdeal.get(0));
        }

        return new SerieBean(SerieType.IDEAL_BURN_UP.toString(), serieDataIdeal);
    }

    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public Integer getParamSprintId() {
        return paramSprintId;
    }

    public String getParamEndDate() {
        return paramEndDate;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setParamSprintId(final Integer paramSprintId) {
        this.paramSprintId = paramSprintId;
    }

    public void setParamBoardId(final Integer paramBoardId) {
        this.paramBoardId = paramBoardId;
    }

    public void setParamEndDate(String paramEndDate) {
        this.paramEndDate = paramEndDate;
    }

    public void setCalculationField(String calculationField) {
        this.calculationField = calculationField;
    }

    public SprintEndDateCriteria getSprintEndDateCriteria() {
        return sprintEndDateCriteria;
    }

    public void setSprintEndDateCriteria(SprintEndDateCriteria sprintEndDateCriteria) {
        this.sprintEndDateCriteria = sprintEndDateCriteria;
    }

    public void setSystemResourcesService(SystemResourcesService systemResourcesService) {
        this.systemResourcesService = systemResourcesService;
    }

    public void setIdealSeriesCalculationMethod(IdealSeriesCalculationMethod idealSeriesCalculationMethod) {
        this.idealSeriesCalculationMethod = idealSeriesCalculationMethod;
    }

    /**
     * Drives the whole calculation and stores the finished BurnChartBean in burnChart. Sprint,
     * dates, done statuses and link JQL are resolved first. The cache path can end in three ways:
     * the entry is used as stored, refreshed with changed issues, or dropped. Whenever no chart
     * results from it, including after any cache error, the series are computed from sprint start
     * and cached again.
     */
    private void doWork() throws Exception {

        // Must come first: it fills listQuickFilterJQLs, which the link decision, the queries and
        // the cache key below all read.
        String taskKey = getTaskKey();
        RestConnectionParams restConnectionParameters = getRestConnectionParameters();
        BurnChartBean resultBean = null;
        SprintInfoBean sprintInfo = null;
        DateTime endDate = null;
        // The current moment is taken once and reused as the timestamp written into any cache
        // entry.
        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), restConnectionParameters);
        String resultsKey = null;

        List<Integer> listDoneStatuses = new ArrayList<>();

        String sprintCustomFieldId = null;
        int boardFilterId = -1;
        String jqlForScopeClickableLink = null;
        String jqlForBurnedClickableLink = null;
        String jqlForRemainingClickableLink = null;

        //#1 - determine sprint used for calculation based on parameters received from the front-end
        int sprintId = JiraUtil.determineTheSprintIdToBeUsed(paramBoardId, paramSprintId, restConnectionParameters, jiraRestService);
        // Stops the task if the chosen sprint id is not usable for the requested one.
        HelpersWsOp.validateSprintId(sprintId, paramSprintId);

        //#2 - get main details about the sprint
        sprintInfo = jiraRestService.getSprintDetails(sprintId, restConnectionParameters);
        // All sprint dates go through the server time zone so day boundaries match those Jira
        // reports.
        DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getStartDate()), restConnectionParameters);

        endDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getEndDate()), restConnectionParameters);
        String sprintStartDateStrYYYYMMDD = sprintStartDate.toString("yyyy-MM-dd");

        //#3 - update the end date if the user chose to consider Sprint Closure
        if (sprintEndDateCriteria == SprintEndDateCriteria.SPRINT_CLOSURE_DATE) {
            // With the closure criterion an active sprint past its planned end runs to now, and a
            // closed sprint with a completion date runs to that date, earlier or later than
            // planned.
            if (sprintInfo.getState().equals(SprintState.ACTIVE.toString()) && currentDate.isAfter(endDate)) {
                endDate = currentDate;
            }

            if (sprintInfo.getState().equals(SprintState.CLOSED.toString()) && sprintInfo.getCompleteDate() != null) {
                endDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getCompleteDate()), restConnectionParameters);
            }
        }

        //#4 - get id of the board Filter and of the sprint custom field
        boardFilterId = jiraRestService.getIdOfFilterForAgileBoard(paramBoardId, restConnectionParameters);
        // The sprint custom field id is needed for every issue query and JQL below; without it the
        // task fails with an exception.
        sprintCustomFieldId = jiraRestService.getSprintCustomFieldId(restConnectionParameters);

        if (StringUtils.isBlank(sprintCustomFieldId)) {
            throw new RuntimeException("Could not determine the id of the sprintCustomField ");
        }

        boolean isNextGenBoard = false;
        // Next-gen detection runs only when subtasks are included in the cloud; there a board of
        // type "simple" counts as next-gen.
        if (includeSubTasks && isCloudEnvironment()) {
            String boardType = jiraRestService.getTypeOfBoardById(paramBoardId, restConnectionParameters);
            if (boardType.equals("simple")) {
                isNextGenBoard = true;
            }
        }

        // "fieldOriginalTimeEstimate" is not in this time-based set, so its links use the same
        // status-based JQL as story points.
        boolean isRemainingTimeEstimate = calculationField.equals("fieldRemainingTimeEstimate");
        boolean isCalculationFieldTimeBased = (calculationField.equals("allTimeFields") || isRemainingTimeEstimate);

        //#5 - if sprint is active, build JQL for scope time tracking links
        //do not build the JQL if next-gen board and includeSubTasks is chosen or quick filters chosen
        boolean hasClickableLinks = ((sprintInfo.getState().equals(SprintState.ACTIVE.toString())) && (!isNextGenBoard || !includeSubTasks) && listQuickFilterJQLs.isEmpty());
        // Links are built only for active sprints without quick filters or extra JQL; since
        // isNextGenBoard can only be true with includeSubTasks, the middle test amounts to
        // excluding next-gen boards.
        if (hasClickableLinks) {
            // The scope JQL limits issue types to match the subtask options: standard types only,
            // subtask types only, or no type limit.
            if (!includeSubTasks) {
                jqlForScopeClickableLink = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId)  + " = " + sprintId + " AND filter=" + boardFilterId + " AND issuetype IN standardIssueTypes()";
            } else if (countOnlySubTasks) {
                jqlForScopeClickableLink = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId)  + " = " + sprintId + " AND filter=" + boardFilterId + " AND issuetype IN subtaskIssueTypes()";
            } else {
                jqlForScopeClickableLink = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId)  + " = " + sprintId + " AND filter=" + boardFilterId;
            }
        }

        //#6 - build JQL for burned and remaining items clickable links
        if (doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES)) {
            List<JiraStatusBean> allStatuses = jiraRestService.getAllStatuses(restConnectionParameters);
            Set<String> doneStatusesNames = new HashSet<>();

            //from the selected statues, let's fetch all other statuses that have the same name.
            for (Integer statusId : listSelectedStatusesIds) {

                // Every status sharing a name with a selected status counts as done, so a
                // selection covers same-named statuses from other workflows; ids feed the
                // calculation and quoted names the JQL.
                for (JiraStatusBean status : jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, false, statusId, restConnectionParameters)) {
                    listDoneStatuses.add(Integer.valueOf(status.getId()));
                    if (hasClickableLinks) {
                        doneStatusesNames.add("\"" + status.getName() + "\"");
                    }
                }
            }

            String doneStatusesNamesStr = String.join(",", doneStatusesNames);

            if (hasClickableLinks) {

                // For time-based fields remaining means a positive remaining estimate (and not
                // done, except for "fieldRemainingTimeEstimate"); the burned link is left null
                // when time spent before the sprint is ignored.
                if (isCalculationFieldTimeBased) {

                    jqlForRemainingClickableLink = (isRemainingTimeEstimate ? jqlForScopeClickableLink + " AND remainingEstimate > 0" : jqlForScopeClickableLink + " AND (status not in (" + doneStatusesNamesStr + ") AND remainingEstimate > 0)");

                    if (!cbIgnoreTheTimeSpentBeforeSprintStart) {
                        jqlForBurnedClickableLink = jqlForScopeClickableLink + " AND ((status in (" + doneStatusesNamesStr + ") AND remainingEstimate > 0) OR timespent > 0)";
                    }
                } else {
                    jqlForBurnedClickableLink = jqlForScopeClickableLink + " AND status in (" + doneStatusesNamesStr + ")";
                    jqlForRemainingClickableLink = jqlForScopeClickableLink + " AND status not in (" + doneStatusesNamesStr + ")";
                }
            }
        } else {
            //get list of done statuses based on Agile board
            DataSourceInfoBean dataSourceInfo = new DataSourceInfoBean();
            // Done statuses come from the board configuration, looked up through a BOARD data
            // source.
            dataSourceInfo.setDataSourceType(DataSourceType.BOARD);
            dataSourceInfo.setBoardId(paramBoardId);

            listDoneStatuses = jiraRestService.getIdOfDoneStatusesForAgileBoard(dataSourceInfo, restConnectionParameters);
            // Board statuses are written into the JQL by numeric id, while the specific-statuses
            // branch uses quoted names.
            String listDoneStatusesStr = Util.getListOfIntegerElementsSeparatedByComma(listDoneStatuses);

            if (hasClickableLinks) {

                if (isCalculationFieldTimeBased) { //hours

                    jqlForRemainingClickableLink = (isRemainingTimeEstimate ? jqlForScopeClickableLink + " AND remainingEstimate > 0" : jqlForScopeClickableLink + " AND (status not in (" + listDoneStatusesStr + ") AND remainingEstimate > 0)");

                    if (!cbIgnoreTheTimeSpentBeforeSprintStart) {
                        jqlForBurnedClickableLink = jqlForScopeClickableLink + " AND ((status in (" + listDoneStatusesStr + ") AND remainingEstimate > 0) OR timespent > 0)";
                    }
                } else {
                    jqlForBurnedClickableLink = jqlForScopeClickableLink + " AND status in (" + listDoneStatusesStr + ")";
                    jqlForRemainingClickableLink = jqlForScopeClickableLink + " AND status not in (" + listDoneStatusesStr + ")";
                }
            }
        }

        log.debug("Start getting issue IDs from sprint");

        //get the IDs of the issues currently in the sprint (needed regardless of whether there is something in the cache or not)
        List<Integer> listOfIDsFromCurrentFilterResult = jiraRestService.getIssueIDsFromSprint(sprintInfo.getId(), boardFilterId, sprintCustomFieldId, includeSubTasks, isCloudEnvironment(), listKeysOfNextGenParentTasksFromSprint, restConnectionParameters);

        // The current issue ids are fetched on every run because both the cache comparison and the
        // new cache entry need them.
        log.debug("Finished getting issue IDs from sprint. Total issues: " + listOfIDsFromCurrentFilterResult.size());

        // This encoded id list is what gets compared with the cached one to detect issues that
        // left or joined the sprint.
        String issuesIDsEncodedCurrent = EncoderIntegersList.encodeListOfUniqueIntegers(listOfIDsFromCurrentFilterResult);

        if (useDbCaching) {
            try {
                log.debug("Trying to get data from cache");
                // Encoding the done statuses into the key makes a change of done statuses select a
                // different cache entry.
                String doneStatusIdsEncoded = EncoderIntegersList.encodeListOfUniqueIntegers(listDoneStatuses);
                resultsKey = generateKeyForCache(paramBoardId, sprintInfo.getId(), doneStatusIdsEncoded, calculationField, jiraRestService.getJiraDeploymentType(restConnectionParameters));
                log.debug("Cache results key for sprint [" + sprintInfo.getId() + " - " + sprintInfo.getName() + "] is: " + resultsKey);

                Optional<Object> optResult = resultsCacheService.getResult(restConnectionParameters.getCloudRegion(), resultsKey);
                if (optResult.isPresent()) {
                    BurnChartCachedBean cachedBean = (BurnChartCachedBean) optResult.get();

                    log.debug("Found data in cache: " + cachedBean.toString());

                    setLocalizedMessageForUser("backend-cache-data-found-msg");

                    // Cache timestamps are epoch milliseconds, the same unit as
                    // cacheDeletionThreshold.
                    long cacheCreationDate = cachedBean.getDateWhenCacheDataWasStoredInMilliseconds();

                    if ((cacheDeletionThreshold > 0) && (cacheCreationDate < cacheDeletionThreshold)) {

                        //delete cached entry created before the deletion threshold
                        setLocalizedMessageForUser("backend-clearing-cache-data-msg");
                        // Deleting the entry leaves resultBean null, so the full computation below
                        // runs and stores a fresh entry.
                        log.debug("Cleared " + resultsCacheService.deleteResult(restConnectionParameters.getCloudRegion(), resultsKey) + " cached entries for key: " + resultsKey);
                        resultBean = null;
                    } else {

                        // Restoring the cached rows first lets the refresh overwrite only the
                        // issues it recomputes and keep the rest.
                        if (showDataTable) {
                            putCacheIssueDataForDataTableInMap(cachedBean); //populate the local mapIssuesForDataTable for this task
                        }

                        if (cbIgnoreTheTimeSpentBeforeSprintStart) {
                            // Restores the cached baselines so a refresh, whose interval 0 is not
                            // the sprint start, keeps subtracting the time spent at sprint start.
                            putCacheIssuesWithTimeLoggedBeforeSprintStartInMap(cachedBean); //populate the local mapIssuesWithTimeLoggedBeforeSprintStart for this task
                        }

                        //if data in the cache is valid, update the cache with latest changes in data
                        DateTime dateWhenCacheWasCreated = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(cachedBean.getDateWhenCacheDataWasStoredInMilliseconds()), restConnectionParameters);

                        // A cached entry is refreshed while the sprint is active or when it was
                        // stored before the end date; an entry stored after the end of a finished
                        // sprint is used as it is.
                        if ((sprintInfo.getState().equals("active")) || (dateWhenCacheWasCreated.isBefore(endDate))) {

                            // The copy taken before the refresh lets hasSameContentAs skip the
                            // write when nothing changed.
                            BurnChartCachedBean initialCachedBean = new BurnChartCachedBean(cachedBean); //used later for comparison purposes

                            boolean wereAnyIssuesRemoved = false;
                            // Differing encodings mean issues joined or left; only ids in the
                            // cache but not in the current list can point to deleted issues.
                            if (!cachedBean.getIssuesIDsEncoded().equals(issuesIDsEncodedCurrent)) {

                                log.debug("Detected some issue that were added or removed.");

                                //need to identify the issues that were removed (only relevant if cache is used)
                                //decode the cached list of IDs and determine any ID that is in there and is not in listOfIDsFromCurrentFilterResult
                                List<Integer> listOfIDsFromCachedFilterResult = EncoderIntegersList.decodeStringToListOfUniqueIntegers(cachedBean.getIssuesIDsEncoded());

                                log.debug("Encoded list of IDs from current filter: " + issuesIDsEncodedCurrent);
                                log.debug("Encoded list of IDs from cache: " + cachedBean.getIssuesIDsEncoded());

                                List<Integer> listToProcess = new ArrayList<>();
                                listToProcess.addAll(listOfIDsFromCachedFilterResult);
                                listToProcess.removeAll(listOfIDsFromCurrentFilterResult);

                                // Ids that merely left the sprint keep the cache; only when Jira
                                // reports removed issues is the cached entry dropped and
                                // resultBean left null, forcing a full computation.
                                if (!listToProcess.isEmpty()) {

                                    //let's check with REST API if those issues still exist in Jira.
                                    wereAnyIssuesRemoved = HelpersWsOp.wereAnyIssuesRemovedFromJira(listToProcess, jiraRestService, log, isCloudEnvironment(), restConnectionParameters);

                                    if (wereAnyIssuesRemoved) {
                                        cachedBean = null;
                                    }
                                }
                            }

                            if (cachedBean == null) {
                                setLocalizedMessageForUser("backend-cache-invalidated-deleted-issues-msg");
                            } else {

                                setLocalizedMessageForUser("backend-processing-latest-changes-msg");
                                //get series again (just for issues changed between the cache entry and the sprint end date or current date)
                                DateTime dateUntilCacheDataIsUsed = dateWhenCacheWasCreated.minusDays(1);
                                dateUntilCacheDataIsUsed = dateUntilCacheDataIsUsed.withTime(23, 59, 59, 999);

                                //dateUntilCacheDataIsUsed must always be greater or equal than sprint start date
                                if (dateUntilCacheDataIsUsed.isBefore(sprintStartDate)) {
                                    dateUntilCacheDataIsUsed = sprintStartDate;
                                }

                                log.debug("Date Until Cache Data Is Valid = " + dateUntilCacheDataIsUsed);

                                // Only issues updated or created after that date are queried,
                                // which keeps a refresh much cheaper than the full sprint query.
                                BurnChartCachedBean beanMainSeriesForUpdatedIssues = getMainSeriesForSprintBurnUpAndSprintDownChart(listDoneStatuses, FilteringType.ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE, sprintInfo, dateUntilCacheDataIsUsed, endDate, this.paramBoardId, boardFilterId, sprintCustomFieldId, calculationField, restConnectionParameters);


                                log.debug("The series for updated issues were:");
                                log.debug(beanMainSeriesForUpdatedIssues.getSerieCurrentScope().toString());
                                log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
                                log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

                                //burnup and downburn series must be transformed to relative base
                                beanMainSeriesForUpdatedIssues.transformDataSeriesInDifferenceRelativeToTheFirstElement();

                                log.debug("The series for updated issues after relative transformation were:");
                                log.debug(beanMainSeriesForUpdatedIssues.getSerieCurrentScope().toString());
                                log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
                                log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

                                //update the series in the cache entry
                                //concatenate the series with the ones in current cache
                                cachedBean.concatenateBeanSeries(beanMainSeriesForUpdatedIssues);

                                log.debug("The series for updated issues were concatenated");
                                log.debug("The series after concatenation of updated issues were:");
                                log.debug(cachedBean.getSerieCurrentScope().toString());
                                log.debug(cachedBean.getSerieBurned().toString());
                                log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());

                                //prepare JSON string used for the data table (in case the "show data table" checkbox is enabled)
                                if (showDataTable) {
                                    // The data table JSON is rebuilt from the merged map of cached
                                    // and refreshed rows.
                                    cachedBean.setChartDataForDataTableAsJsonString(prepareDataTableJSON(new ArrayList<>(mapIssuesForDataTable.values())));
                                }

                                //prepare JSON string with a map of issues and their timeLoggedBeforeSprintStart
                                if (cbIgnoreTheTimeSpentBeforeSprintStart) {
                                    cachedBean.setIssuesMapIssuesWithTimeLoggedBeforeSprintStartAsJSONString(prepareJSONWithIssuesAndTimeSpentBeforeSprint(mapIssuesWithTimeLoggedBeforeSprintStart));
                                }

                                // The new timestamp and current id list make the next run compare
                                // against this refresh.
                                cachedBean.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());
                                cachedBean.setIssuesIDsEncoded(issuesIDsEncodedCurrent);

                                // The entry is written only when its content differs from the copy
                                // taken before; a failed write is only logged and the chart is
                                // still returned.
                                if (!cachedBean.hasSameContentAs(initialCachedBean, showDataTable, cbIgnoreTheTimeSpentBeforeSprintStart)) {

                                    try {
                                        //update cached entry

                                        resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, cachedBean);
                                        log.debug("Successfully updated cache entry for key: " + resultsKey);
                                        log.debug("The series were:");
                                        log.debug(cachedBean.getSerieCurrentScope().toString());
                                        log.debug(cachedBean.getSerieBurned().toString());
                                        log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                                    } catch (Exception e) {
                                        log.error("Error updating the cached results for key:" + taskKey, e);
                                    }
                                }
                            }
                        }

                        if (cachedBean != null) {
                            resultBean = buildCompleteBurnChartFromCachedData(sprintInfo, cachedBean, sprintStartDate);
                        }
                    }
                } else {
                    log.info("No valid data in cache.");
                }
            } catch (Exception e) {
                // Any cache failure is logged and leaves resultBean null, so the full computation
                // still runs.
                log.error("Error retrieving cached results for key: " + resultsKey, e);
            }
        }

        if (resultBean == null) {

            setLocalizedMessageForUser("backend-processing-data-might-take-long-msg");

            // Rows restored from the cache are discarded so the table holds only issues from this
            // computation.
            mapIssuesForDataTable = new HashMap<>();
            // The full computation covers the whole sprint from its start date with all issues in
            // the sprint.
            BurnChartCachedBean beanMainSeries = getMainSeriesForSprintBurnUpAndSprintDownChart(listDoneStatuses, FilteringType.ISSUES_IN_SPRINT, sprintInfo, sprintStartDate, endDate, this.paramBoardId, boardFilterId, sprintCustomFieldId, calculationField, restConnectionParameters);
            beanMainSeries.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());

            if (cbIgnoreTheTimeSpentBeforeSprintStart) {
                beanMainSeries.setIssuesMapIssuesWithTimeLoggedBeforeSprintStartAsJSONString(prepareJSONWithIssuesAndTimeSpentBeforeSprint(mapIssuesWithTimeLoggedBeforeSprintStart));
            }

            //Done with data collection, now the ideal series, relative series and start/end dates must be calculated.
            resultBean = buildCompleteBurnChartFromCachedData(sprintInfo, beanMainSeries, sprintStartDate); //generates the front-end bean

            //#8 - only cache data if caching is enabled and the sprint already started
            if (useDbCaching && (sprintStartDate.withTimeAtStartOfDay().isBefore(DateTime.now()))) {
                try {

                    // The id list is stored with the entry so the next run can detect issues that
                    // joined or left.
                    beanMainSeries.setIssuesIDsEncoded(issuesIDsEncodedCurrent);
                    resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, beanMainSeries);
                    log.debug("Successfully inserted cache result for key: " + resultsKey);
                    log.debug("The series were:");
                    log.debug(beanMainSeries.getSerieCurrentScope().toString());
                    log.debug(beanMainSeries.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + beanMainSeries.getIssuesIDsEncoded());
                } catch (Exception e) {
                    log.error("Error caching results for key:" + taskKey, e);
                }
            }
        }

        // Links and sprint info are set after both paths and are never cached, so they reflect the
        // current sprint state each time.
        resultBean.setJqlForScopeClickableLink(jqlForScopeClickableLink);
        resultBean.setJqlForBurnedClickableLink(jqlForBurnedClickableLink);
        resultBean.setJqlForRemainingClickableLink(jqlForRemainingClickableLink);
        resultBean.setSprintInfo(sprintInfo);
        burnChart.set(resultBean);

    }

    /**
     * Turns raw scope and burned series into the front-end chart. The sprint state sets three
     * counts: the chart length, how many measured values to show, and the ideal series length. The
     * ideal series always spans the planned sprint. Example: start D, planned end D+9 gives 10
     * ideal intervals; closed on D+11 gives a chart of 12 intervals ending at the closure date,
     * and 13 measured values counting the repeated first one.
     */
    private BurnChartBean buildCompleteBurnChartFromCachedData(SprintInfoBean sprintInfo, BurnChartCachedBean cachedBean, DateTime startDate) throws HttpRequestException, IOException {

        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());

        DateTime sprintEndDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getEndDate()), getRestConnectionParameters());
        DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getStartDate()), getRestConnectionParameters());

        int totalIntervalsInChart = 0;
        int totalIntervalsForActiveSeries = 0;
        int totalIntervalsForIdealSeries = 0;
        // Days are counted between start-of-day values and plus one, so both the start and end
        // days are included.
        int totalIntervalsUntilSprintEndDate = (1 + Days.daysBetween(startDate.withTimeAtStartOfDay(), jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getEndDate()), getRestConnectionParameters()).withTimeAtStartOfDay()).getDays());

        totalIntervalsForIdealSeries = totalIntervalsUntilSprintEndDate; //for the ideal series

        DateTime lastDateInChart;

        // A closed sprint shows the later of its planned end and its closure, and its measured
        // series run to the closure day.
        if (sprintInfo.getState().equals(SprintState.CLOSED.toString())) {

            DateTime sprintClosureDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getCompleteDate()), getRestConnectionParameters());
            int totalIntervalsUntilSprintClosure = 1 + Days.daysBetween(startDate.withTimeAtStartOfDay(), sprintClosureDate.withTimeAtStartOfDay()).getDays();

            totalIntervalsInChart = Math.max(totalIntervalsUntilSprintEndDate, totalIntervalsUntilSprintClosure);
            lastDateInChart = (totalIntervalsUntilSprintClosure > totalIntervalsUntilSprintEndDate ? sprintClosureDate : sprintEndDate);
            totalIntervalsForActiveSeries = 1 + totalIntervalsUntilSprintClosure;

        } else if (currentDate.isAfter(sprintStartDate) && currentDate.isBefore(sprintEndDate)) {

            // This count runs to the planned end date, so an active sprint keeps measured values
            // up to its planned length.
            int totalIntervalsUntilCurrentDay = 1 + Days.daysBetween(startDate.withTimeAtStartOfDay(), jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getEndDate()), getRestConnectionParameters()).withTimeAtStartOfDay()).getDays();
            totalIntervalsInChart = totalIntervalsUntilSprintEndDate;
            totalIntervalsForActiveSeries = 1 + totalIntervalsUntilCurrentDay;
            lastDateInChart = sprintEndDate;

        } else if (currentDate.isAfter(sprintEndDate)) {

            // Past the planned end of a sprint that is not closed, the chart and the measured
            // series extend to today.
            int totalIntervalsUntilCurrentDay = 1 + Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays();
            totalIntervalsInChart = totalIntervalsUntilCurrentDay;
            totalIntervalsForActiveSeries = 1 + totalIntervalsUntilCurrentDay;
            lastDateInChart = currentDate;

        } else { //currentDate is before sprint start date

            // Before the sprint starts only the first measured value is kept, while the chart
            // still spans the planned sprint.
            totalIntervalsInChart = totalIntervalsUntilSprintEndDate;
            totalIntervalsForActiveSeries = 1;
            lastDateInChart = sprintEndDate;
        }

        SerieBean serieCurrentScope = cachedBean.getSerieCurrentScope();
        SerieBean serieBurned = cachedBean.getSerieBurned();

        float initialValue = 0f;

        if (idealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE)) {
            initialValue = userProvidedScopeValue;
        } else {
            // Example: scope [8, 8, 10, 12] starts the ideal line at 8 for BY_INITIAL_SCOPE and 12
            // for BY_CURRENT_SCOPE; an empty scope series gives 0.
            int indexIdealScope = idealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_INITIAL_SCOPE) ? 0 : (cachedBean.getSerieCurrentScope().getData().size() -1);
            initialValue = indexIdealScope >= 0?
                    Float.parseFloat(cachedBean.getSerieCurrentScope().getData().get(indexIdealScope)) : 0f;
        }

        // Ideal series always use one-day intervals over the planned sprint length, whatever the
        // chart length.
        SerieBean serieIdealBurnDown = calculateSerieIdealForBurndownChart(startDate, initialValue, totalIntervalsForIdealSeries, 1, considerWeekendsAsWorkingDays);
        SerieBean serieIdealBurnUp = calculateSerieIdealForBurnupChart(startDate, initialValue, totalIntervalsForIdealSeries, 1, considerWeekendsAsWorkingDays);
        // Remaining is computed from the full series before they are trimmed to the active count
        // below.
        SerieBean serieRemaining = calculateSerieRemaining(cachedBean.getSerieCurrentScope().getDataAsDoubleList(), cachedBean.getSerieBurned().getDataAsDoubleList());
        SerieBean serieDaysOff = calculateSerieDaysOff(startDate, totalIntervalsInChart, 1);

        // The measured series are cut to the active count, while the labels, ideal and days-off
        // series keep their own lengths.
        serieBurned.dropDataAfterIndex(totalIntervalsForActiveSeries);
        serieCurrentScope.dropDataAfterIndex(totalIntervalsForActiveSeries);
        serieRemaining.dropDataAfterIndex(totalIntervalsForActiveSeries);

        SerieBean serieCurrentScopeHours = new SerieBean(serieCurrentScope.getName(), serieCurrentScope.getData());
        SerieBean serieBurnedHours = new SerieBean(serieBurned.getName(), serieBurned.getData());

        // The three time-based fields hold seconds, so the value series are converted to hours
        // before display; labels and days off are not numeric values.
        if (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") || calculationField.equals("fieldRemainingTimeEstimate"))  {
            serieCurrentScopeHours.transformInHours();
            serieBurnedHours.transformInHours();
            serieIdealBurnDown.transformInHours();
            serieIdealBurnUp.transformInHours();
            serieRemaining.transformInHours();
        }

        SerieBean serieOxLabels = calculateSerieLabels(startDate, lastDateInChart, totalIntervalsInChart, 1);
        BurnChartBean result = new BurnChartBean();
        result.setSerieOxLabels(serieOxLabels);
        result.setSerieCurrentScope(serieCurrentScopeHours);
        result.setSerieBurned(serieBurnedHours);
        result.setSerieIdealBurnDown(serieIdealBurnDown);
        result.setSerieIdealBurnUp(serieIdealBurnUp);
        result.setSerieRemaining(serieRemaining);
        result.setSerieDaysOff(serieDaysOff);
        result.setIssuesIDsEncoded(cachedBean.getIssuesIDsEncoded());

        //populate table data for front-end, only if user requested to see the data table
        if (showDataTable) {
            List<BurndownBurnupDataTableIssueInfoBean> listIssuesForDataTable = new ArrayList<>(mapIssuesForDataTable.values());
            // Rows are ordered by parent key and then by subtask flag, false before true.
            Collections.sort(listIssuesForDataTable, Comparator.comparing(BurndownBurnupDataTableIssueInfoBean::getParentKey).thenComparing(BurndownBurnupDataTableIssueInfoBean::isSubTask));
            result.setListIssuesForDataTable(listIssuesForDataTable);
            result.setSprintInfo(sprintInfo);
        }

        return result;
    }

    @Override
    public void setIncludeSubTasks(boolean includeSubTasks) {
        this.includeSubTasks = includeSubTasks;
    }

    public void setShowDataTable(boolean showDataTable) {
        this.showDataTable = showDataTable;
    }

    public void setCacheDeletionThreshold(long cacheDeletionThreshold) {
        this.cacheDeletionThreshold = cacheDeletionThreshold;
    }

    public void setResultsCacheService(ResultsCacheService resultsCacheService) {
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * Fetches the issues, replays each one's changelog into interval states, and sums their
     * contributions into the scope and burned series. With ISSUES_IN_SPRINT it starts at sprint
     * start; with ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE it starts at the given date
     * and covers only changed issues, for merging into a cached entry. Data-table rows and
     * time-spent baselines are written into the shared maps as a side effect.
     */
    private BurnChartCachedBean getMainSeriesForSprintBurnUpAndSprintDownChart(List<Integer> listDoneStatuses, FilteringType filteringType, SprintInfoBean sprintInfo, final DateTime startDate, final DateTime endDate, final int boardId, final int boardFilterId, final String sprintCustomFieldId, final String calculationField, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {

        // One interval per day; the ideal series, labels and days off assume the same daily step.
        final int intervalDays = 1;
        BurnChartCachedBean result = new BurnChartCachedBean();

        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());

        String calculationFieldId = null;
        CalculationFieldType calculationFieldType = null;

        // Maps the UI choice to the Jira field id or ids to request and to the calculation type;
        // issue count requests the original estimate field but counts issues.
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
            case "fieldRemainingTimeEstimate":
                calculationFieldId = "timeestimate";
                calculationFieldType = CalculationFieldType.REMAINING_TIME_ESTIMATE;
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
                    calculationFieldType = CalculationFieldType.CUSTOM_FIELD; //user selected one of the custom fields on the UI
                }
                break;
        }

        CalculationFieldBean calculationFieldInfo = new CalculationFieldBean(calculationFieldId, calculationFieldType);

        // Outside the cloud, a custom field's display name is fetched and stored with the field
        // id.
        if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) && !isCloudEnvironment()) {
            //custom field outside the cloud: fetch its name by id
            calculationFieldInfo.setCalculationFieldName(jiraRestService.getFieldNameById(calculationFieldId, getRestConnectionParameters()));
        }

        List<IssueInfoBean> issues = null;
        List<String> issueKeysRemovedFromSprint = new ArrayList<>();

        switch (filteringType) {

            case ISSUES_IN_SPRINT:

                // The main query returns parent issues currently in the sprint; the follow-up adds
                // those removed from it, so their earlier contribution still shows on the days
                // they were in.
                issues = jiraRestService.getParentIssueDetailsFromSprint(sprintInfo.getId(), boardFilterId, listQuickFilterJQLs, sprintCustomFieldId, calculationFieldInfo, isCloudEnvironment(), connectionParameters);

                if (jiraRestService.getJiraDeploymentType(connectionParameters) == JiraDeploymentType.CLOUD) {
                    //complimentary query, for parent Issues that were removed from the sprint during the current sprint
                    issues.addAll(jiraRestService.getOutsideParentIssueDetailsFromSprint(sprintInfo, listQuickFilterJQLs, startDate, endDate, boardFilterId, sprintCustomFieldId, calculationFieldInfo, connectionParameters));
                } else {
                    //complimentary query, for parent Issues that were removed from the sprint during the current sprint
                    issueKeysRemovedFromSprint = jiraRestService.getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(sprintInfo.getId(), boardId, null, connectionParameters);
                    // Outside the cloud the removed issues are found by key through a separate
                    // sprint API, then fetched in detail.
                    issues.addAll(jiraRestService.getParentIssueDetailsRemovedFromSprintWithSpecificKeys(issueKeysRemovedFromSprint, sprintCustomFieldId, calculationFieldInfo, connectionParameters));
                }
                break;
            case ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE:
                issues = jiraRestService.getIssueDetailsFromSprintUpdatedOrCreatedAfterDate(sprintInfo.getId(), listQuickFilterJQLs, startDate, boardFilterId, sprintCustomFieldId, calculationFieldInfo, includeSubTasks, isCloudEnvironment(), connectionParameters);

                if (jiraRestService.getJiraDeploymentType(connectionParameters) == JiraDeploymentType.CLOUD) {
                    //complimentary query, for parent Issues that were removed from the sprint during the current sprint
                    issues.addAll(jiraRestService.getOutsideParentIssueDetailsFromSprint(sprintInfo, listQuickFilterJQLs, startDate, endDate, boardFilterId, sprintCustomFieldId, calculationFieldInfo, connectionParameters));
                } else {
                    //complimentary query, for parent Issues that were removed from the sprint during the current sprint
                    issueKeysRemovedFromSprint = jiraRestService.getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(sprintInfo.getId(), boardId, startDate.toInstant().getMillis(), connectionParameters);
                    issues.addAll(jiraRestService.getParentIssueDetailsRemovedFromSprintWithSpecificKeys(issueKeysRemovedFromSprint, sprintCustomFieldId, calculationFieldInfo, connectionParameters));
                }
                break;
        }

        boolean isExtraFilteringUsed = StringUtils.isNotBlank(extraFilteringJQL);

        // Subtasks are fetched by parent, including parents no longer in the sprint, and only
        // those not already returned by the main query are added.
        if (includeSubTasks) {
            //complimentary query, for SubTask Issues with parents that were removed from the sprint

            ArrayList<String> listParentKeys = new ArrayList<>();
            ArrayList<String> listSubTaskKeys = new ArrayList<>();

            if (issues != null) {

                for (IssueInfoBean issue : issues) {
                    if (!issue.isSubTask()) {
                        listParentKeys.add(issue.getKey());
                    } else {
                        listSubTaskKeys.add(issue.getKey());
                    }
                }
            }

            //but for extra filtering, should also identify parent keys for parent tasks excluded by the extra filtering
            if (isExtraFilteringUsed) {
                // With extra filtering the parent keys are reloaded without any quick filter JQL,
                // so subtasks of parents excluded by the filter can still be found.
                listParentKeys = (ArrayList) jiraRestService.getParentIssueKeysFromSprint(sprintInfo.getId(), boardFilterId, new ArrayList<>(), sprintCustomFieldId, connectionParameters);
                listParentKeys.addAll(jiraRestService.getOutsideParentIssueKeysFromSprint(sprintInfo, startDate, endDate, boardFilterId, sprintCustomFieldId, connectionParameters));
            }

            switch (filteringType) {
                case ISSUES_IN_SPRINT:

                    for (IssueInfoBean issue : jiraRestService.getIssueDetailsForSubTasksByParentList(sprintCustomFieldId, listQuickFilterJQLs, calculationFieldInfo, listParentKeys, isCloudEnvironment(), connectionParameters)) {
                        if (!listSubTaskKeys.contains(issue.getKey())) {
                            issues.add(issue);
                        }
                    }
                    break;
                case ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE:

                    for (IssueInfoBean issue : jiraRestService.getIssueDetailsForSubTasksByParentList(sprintCustomFieldId, listQuickFilterJQLs, calculationFieldInfo, listParentKeys, isCloudEnvironment(), connectionParameters)) {
                        if (!listSubTaskKeys.contains(issue.getKey())) {
                            issues.add(issue);
                            // Keys are recorded as they are added so the cloud query below does
                            // not add the same subtask twice.
                            listSubTaskKeys.add(issue.getKey());
                        }
                    }

                    // In the cloud another query adds subtasks updated or created after the start
                    // date under the parents tracked in listKeysOfNextGenParentTasksFromSprint.
                    if (isCloudEnvironment()) {
                        //another complimentary query, for SubTask Issues updated or created after the start date
                        for (IssueInfoBean issue : jiraRestService.getIssueDetailsForSubTasksByParentUpdatedOrCreatedAfterDate(startDate, sprintCustomFieldId, calculationFieldInfo, listKeysOfNextGenParentTasksFromSprint, listQuickFilterJQLs, isCloudEnvironment(), connectionParameters)) {
                            if (!listSubTaskKeys.contains(issue.getKey())) {
                                issues.add(issue);
                            }
                        }
                    }
                    break;
            }
        }

        //prepare a Map for parent issues and a List for subtasks
        Map<String, IssueInfoBean> mapParentIssues = new HashMap<>();
        List<IssueInfoBean> childIssues = new ArrayList<>();
        List<IssueInfoBean> issuesWithCompleteChangeLog = new ArrayList<>();

        // HelpersWsOp.separateParentAndChildIssues fills the parent map, the subtask list and the
        // list of issues whose states are computed.
        HelpersWsOp.separateParentAndChildIssues(issues, childIssues, mapParentIssues, issuesWithCompleteChangeLog, isCloudEnvironment(), jiraRestService, connectionParameters);

        // Subtasks whose parent was filtered out need the parent's details so its sprint changelog
        // can be copied to them.
        if (includeSubTasks && isExtraFilteringUsed) {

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

        //copy the parent sprint changelogs to the sub-tasks
        HelpersWsOp.copyParentSprintChangelogsToSubtasks(childIssues, mapParentIssues, issuesWithCompleteChangeLog);

        //compute the states of each issue along the time interval
        for (IssueInfoBean issue : issuesWithCompleteChangeLog) {

            // When counting only subtasks, parents get no states and are skipped again in the
            // summing loop.
            if (includeSubTasks && countOnlySubTasks && !issue.isSubTask()) {
                continue;
            }

            //OBS1: must determine value of each issue at the startDate, otherwise the first element of the data series and the ideal data series will not be correct
            ArrayList<IssueStateBean> dataIssues = determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, sprintInfo.getId(), intervalDays);

            // Each issue's baseline is its time spent at interval 0 and is stored only if absent,
            // so a baseline restored from the cache wins over the refresh interval. Example: 3600
            // s at sprint start and 5400 s later give states of 0 and 1800.
            if (calculationField.equals("allTimeFields")) {
                if (cbIgnoreTheTimeSpentBeforeSprintStart) {
                    for (IssueStateBean state : dataIssues) {
                        if (state.getIntervalWhenItHappened() == 0 && !mapIssuesWithTimeLoggedBeforeSprintStart.containsKey(state.getIssueKey())) {
                            mapIssuesWithTimeLoggedBeforeSprintStart.put(state.getIssueKey(), (int) state.getTimeSpent());
                        }

                        state.setTimeSpent(state.getTimeSpent() - mapIssuesWithTimeLoggedBeforeSprintStart.getOrDefault(state.getIssueKey(), 0));
                    }
                }
            }

            issue.setIssueStates(dataIssues);
        }

        // Interval count up to endDate: a start instant mid-day needs an extra interval for the
        // rest of that day. Example: 10:00 on D to D+9 gives 2 + 9 = 11; an end-of-day start, as
        // in a refresh, gives 1 + 9 = 10.
        int totalIntervalsTillTheCompleteDate = (Util.isDateWithTimeAtEndOfDay(startDate) ? 1 : 2) + Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays();

        // An end before the start would give zero or fewer intervals; one interval keeps the
        // series non-empty.
        if (totalIntervalsTillTheCompleteDate <= 0) {
            totalIntervalsTillTheCompleteDate = 1;
        }

        int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;
        // While the window spans today the series stop at today; a window not yet started keeps a
        // single interval.
        if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
            totalIntervalsTillRelativeDay = (Util.isDateWithTimeAtEndOfDay(startDate) ? 1 : 2) + Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays();
        } else if (startDate.isAfter(currentDate)) {
            totalIntervalsTillRelativeDay = 1;
        }

        // Both totals start at zero for every interval and each issue's contributions are added on
        // top.
        ArrayList<Double> serieDataCurrentScope = new ArrayList<>(); //first series in the chart (may grow or shrink)
        ArrayList<Double> serieDataBurned = new ArrayList<>(); //second series in the chart


        for (int i = 0; i < totalIntervalsTillRelativeDay; i++) {
            serieDataCurrentScope.add(0d);
            serieDataBurned.add(0d);
        }

        //update info on sprint
        log.debug("##Sprint Burndown Chart");
        log.debug("##Sprint Name: " + sprintInfo.getName());
        log.debug("##Sprint ID: " + sprintInfo.getId());
        log.debug("##Start Date: " + sprintInfo.getStartDate());
        log.debug("##End Date: " + sprintInfo.getEndDate());
        log.debug("##Complete Date: " + sprintInfo.getCompleteDate());

        log.debug("##Calculation field: " + calculationField);


        //cache all statuses if I have to generate a data table
        List<JiraStatusBean> allStatuses = null;
        // Status details are fetched only outside the cloud, so cloud rows carry an empty status
        // name and category.
        boolean isJiraCloud = (jiraRestService.getJiraDeploymentType(getRestConnectionParameters()) == JiraDeploymentType.CLOUD);

        if (showDataTable && !isJiraCloud) {
            allStatuses = jiraRestService.getAllStatuses(getRestConnectionParameters());
        }

        //process issues one by one and calculate total
        for (IssueInfoBean issue : issues) {

            // Same subtask-only rule as the state loop, so skipped parents never read their
            // missing states.
            if (includeSubTasks && countOnlySubTasks && !issue.isSubTask()) {
                continue;
            }

            ArrayList<IssueStateBean> states = issue.getIssueStates();
            boolean wasResolvedWhenSprintStarted = false;
            boolean wasResolvedBeforeSprintAndWasNotReopenedDuringSprint = false;
            boolean wasAddedDuringSprint = false;

            // The real sprint start is used for the done and membership checks even when a refresh
            // starts at a later date.
            DateTime sprintStartDate = new DateTime(sprintInfo.getStartDate());

            // "allTimeFields" skips the done-at-start checks, so issues done before the sprint
            // still count their time.
            if (!calculationField.equals("allTimeFields")) {

                if (filteringType == FilteringType.ISSUES_IN_SPRINT) {
                    // In the full query the first state is the one at sprint start, so its status
                    // tells whether the issue was done then.
                    if (listDoneStatuses.contains(issue.getIssueStates().get(0).getStatus())) {
                        wasResolvedWhenSprintStarted = true;

                        if (wasIssueResolvedBeforeSprintStartAndNotReopenedDuringSprint(issue, listDoneStatuses, sprintStartDate, endDate)) {
                            wasResolvedBeforeSprintAndWasNotReopenedDuringSprint = true;
                        }
                    }
                } else { //issues updated or created after the date: the initial status is determined from the changelog
                    // In a refresh interval 0 is not the sprint start, so being done at start is
                    // read from the changelog instead.
                    if (wasIssueResolvedBeforeSprintStart(issue, listDoneStatuses, sprintStartDate)) {
                        wasResolvedWhenSprintStarted = true;

                        if (wasIssueResolvedBeforeSprintStartAndNotReopenedDuringSprint(issue, listDoneStatuses, sprintStartDate, endDate)) {
                            wasResolvedBeforeSprintAndWasNotReopenedDuringSprint = true;
                        }
                    }
                }
            }

            if (filteringType == FilteringType.ISSUES_IN_SPRINT) {
                // An issue outside the sprint at interval 0 of a full query was added during the
                // sprint; in a refresh this is again read from the changelog.
                if (!states.get(0).isInSprint()) {
                    wasAddedDuringSprint = true;
                }
            } else { //issues updated or created after the date: the initial sprint is determined from the changelog
                if (!wasIssueInSprintBeforeSprintStart(issue, sprintInfo.getId(), sprintStartDate)) {
                    wasAddedDuringSprint = true;
                }
            }


            //the only internal series to consider in this loop are the ones for scope and burned items
            ArrayList<Double> currentIssueContributionToCurrentScope = new ArrayList<>();
            ArrayList<Double> currentIssueContributionToBurnedItems = new ArrayList<>();

            for (int i = 0; i < totalIntervalsTillRelativeDay; i++) {
                currentIssueContributionToCurrentScope.add(null);
                currentIssueContributionToBurnedItems.add(null);
            } //pre-populate lists

            //1) update these "temp" series for only this issue
            for (IssueStateBean state : states) {
                // Each snapshot writes its contribution at its own interval; BusinessLogic
                // computes it from the state, the done statuses and the calculation field.
                currentIssueContributionToCurrentScope.set(state.getIntervalWhenItHappened(), BusinessLogic.getContributionToSprintScope(state, calculationField));
                currentIssueContributionToBurnedItems.set(state.getIntervalWhenItHappened(), BusinessLogic.getContributionToSprintBurnedItems(state, listDoneStatuses, calculationField));
            }

            //2) to populate the rest of the series of this "temp scope", it will simply repeat the previous value
            double currentValueContributionToScope = 0;
            double currentValueContributionToBurned = 0;

            // Gaps repeat the last known contribution, starting from 0. Example: snapshots 5 at
            // interval 0 and 8 at interval 3 over 5 intervals give 5, 5, 5, 8, 8.
            for (int i = 0; i < totalIntervalsTillRelativeDay; i++) {

                if (currentIssueContributionToCurrentScope.get(i) != null) {
                    currentValueContributionToScope = currentIssueContributionToCurrentScope.get(i);
                } else {
                    currentIssueContributionToCurrentScope.set(i, currentValueContributionToScope);
                }

                // Issues done before the sprint and not reopened in it add nothing to either
                // series.
                if (wasResolvedBeforeSprintAndWasNotReopenedDuringSprint == false) { //skip issues resolved before the sprint and not reopened during it

                    // In a full query an issue done at sprint start is left out of the first value
                    // only; a refresh never skips it, because its first value is a baseline for
                    // merging.
                    if (!((wasResolvedWhenSprintStarted) && (i == 0)) || filteringType.equals(FilteringType.ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE)) { //skip the first element for issues that were Resolved when the sprint started, but only if the query is ISSUES_IN_SPRINT

                        serieDataCurrentScope.set(i, serieDataCurrentScope.get(i) + currentIssueContributionToCurrentScope.get(i));
                    }
                }

                if (currentIssueContributionToBurnedItems.get(i) != null) {
                    currentValueContributionToBurned = currentIssueContributionToBurnedItems.get(i);
                } else {
                    currentIssueContributionToBurnedItems.set(i, currentValueContributionToBurned);
                }

                if (wasResolvedBeforeSprintAndWasNotReopenedDuringSprint == false) { //skip issues resolved before the sprint and not reopened during it

                    if (!((wasResolvedWhenSprintStarted) && (i == 0)) || filteringType.equals(FilteringType.ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE)) { //skip the first element for issues that were Resolved when the sprint started, but only if the query is ISSUES_IN_SPRINT

                        serieDataBurned.set(i, serieDataBurned.get(i) + currentIssueContributionToBurnedItems.get(i));
                    }
                }
            }

            // The row uses the last snapshot's status and membership, with the carried-forward
            // contributions in hours for time fields; "allTimeFields" shows remaining and spent
            // time instead.
            if (showDataTable) {
                IssueStateBean currentState = states.get(states.size()-1);

                double contribToScope = 0;
                double contribToBurned = 0;

                if (calculationField.equals("allTimeFields"))  {
                    contribToScope = JiraUtil.transformToDoubleWithTwoDecimals(JiraUtil.transformFromSecondsToUnitMeasure(currentState.getTimeRemaining(), UnitMeasure.HOURS));
                    contribToBurned = JiraUtil.transformToDoubleWithTwoDecimals(JiraUtil.transformFromSecondsToUnitMeasure(currentState.getTimeSpent(), UnitMeasure.HOURS));
                } else {

                    boolean isTimeField = calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("fieldRemainingTimeEstimate");
                    contribToScope = (isTimeField ? JiraUtil.transformToDoubleWithTwoDecimals(JiraUtil.transformFromSecondsToUnitMeasure(currentValueContributionToScope, UnitMeasure.HOURS)) : currentValueContributionToScope);
                    contribToBurned = (isTimeField ? JiraUtil.transformToDoubleWithTwoDecimals(JiraUtil.transformFromSecondsToUnitMeasure(currentValueContributionToBurned, UnitMeasure.HOURS)) : currentValueContributionToBurned);
                }

                JiraStatusBean currentStatus = (isJiraCloud ? null : JiraUtil.getStatusById(currentState.getStatus(), allStatuses));

                BurndownBurnupDataTableIssueInfoBean issueInfoForDataTable = new BurndownBurnupDataTableIssueInfoBean(issue.getKey(), contribToScope, contribToBurned, currentState.isInSprint(),
                        BusinessLogic.isIssueStatusInListOfStatuses(currentState, listDoneStatuses),
                        (currentStatus == null ? "" : currentStatus.getName()), issue.isSubTask(), issue.getIssueTypeName(), issue.getParentKey(), wasResolvedBeforeSprintAndWasNotReopenedDuringSprint, wasAddedDuringSprint);

                issueInfoForDataTable.setCurrentStatusCategory((currentStatus == null ? "" : currentStatus.getCategory()));
                // Keyed by issue key, so this row replaces any row for the same issue restored
                // from the cache.
                mapIssuesForDataTable.put(issue.getKey(), issueInfoForDataTable);
            }
        }


        SerieBean serieCurrentScope = new SerieBean(serieDataCurrentScope, SerieType.CURRENT_SCOPE.toString());
        SerieBean serieBurned = new SerieBean(serieDataBurned, SerieType.BURNED.toString());

        result.setSerieCurrentScope(serieCurrentScope);
        result.setSerieBurned(serieBurned);

        //populate table data for front-end, only if user requested to see the data table
        if (showDataTable) {
            result.setChartDataForDataTableAsJsonString(prepareDataTableJSON(new ArrayList<>(mapIssuesForDataTable.values())));
        }

        log.debug("The series are:");
        log.debug(serieCurrentScope.toString());
        log.debug(serieBurned.toString());

        return result;
    }

    /**
     * Builds the cache key from board, sprint, field, a hash of done statuses and filters, and the
     * boolean options, made safe by JiraUtil.makeResultKeySafe and cut to 255 characters. Unlike
     * the task key it leaves out dates and ideal-series options, since those are applied after the
     * cached series are read.
     */
    private String generateKeyForCache(final Integer boardId, final Integer sprintId, final String doneStatusesIDsEncoded, final String calculationField, JiraDeploymentType deploymentType) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder(256);

        String separator = "|";
        String quickFilters = "";

        // Only cloud deployments prefix the base URL, so different sites sharing the cache cannot
        // collide. The quick filters enter the key everywhere.
        if (deploymentType == JiraDeploymentType.CLOUD || deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
            result.append(getRestConnectionParameters().getJiraBaseUrl());
            result.append(separator);
        }

        // Resolved filter JQLs are preferred, so the key changes when a quick filter's query is
        // edited; without them the raw ids are used.
        if (!listQuickFilterJQLs.isEmpty()) {
            quickFilters = String.join(separator, listQuickFilterJQLs);
        } else {
            quickFilters = Util.getListOfIntegerElementsSeparatedByComma(listSelectedQuickFilters);
        }

        result.append(TaskGetDualChartData.class.getSimpleName()); //class to which the result corresponds to
        result.append(separator);
        result.append(boardId.toString());
        result.append(separator);
        result.append(sprintId.toString());
        result.append(separator);
        result.append(calculationField);
        result.append(separator);
        // Done statuses and filters are hashed together to keep the key short.
        result.append(Util.generateMD5HashForString(doneStatusesIDsEncoded + separator + quickFilters));
        result.append(separator);
        result.append(includeSubTasks);
        result.append(separator);

        // Nothing is appended when countOnlySubTasks is false, so the true case differs only by
        // this extra segment.
        if(countOnlySubTasks) {
            result.append(countOnlySubTasks);
            result.append(separator);
        }

        result.append(showDataTable);
        result.append(separator);
        result.append(cbIgnoreTheTimeSpentBeforeSprintStart);

        // The sprint end date criteria is appended only when it is not the closure date. This
        // keeps keys written without it unchanged.
        if (sprintEndDateCriteria == SprintEndDateCriteria.SPRINT_END_DATE) {
            result.append(separator);
            result.append(sprintEndDateCriteria);
        }

        return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
    }

    /**
     * Serializes table rows with short property names for storage in the cache; only rows in the
     * sprint at their last state are written. putCacheIssueDataForDataTableInMap reads the same
     * names back, so both must change together.
     */
    private JSONObject prepareDataTableJSON(List<BurndownBurnupDataTableIssueInfoBean> listIssuesForDataTable) {

        //" { 'issues' : [ ] } "
        JSONArray arrayIssues = new JSONArray();

        for (BurndownBurnupDataTableIssueInfoBean issue : listIssuesForDataTable) {
            if (issue.isInSprint()) {
                JSONObject obj = new JSONObject();
                obj.put("k", issue.getIssueKey());
                obj.put("pk", issue.getParentKey());
                obj.put("tn", issue.getIssueTypeName());
                obj.put("ist", issue.isSubTask());
                obj.put("b", issue.getCurrentContributionToBurned());
                obj.put("s", issue.getCurrentContributionToScope());
                obj.put("idn", issue.isDone());
                obj.put("isp", issue.isInSprint());
                obj.put("st", issue.getCurrentStatus());
                obj.put("stc", (issue.getCurrentStatusCategory() == null ? "" : issue.getCurrentStatusCategory()));
                obj.put("ad", issue.isWasAddedDuringSprint());
                obj.put("rb", issue.isWasResolvedBeforeSprintStart());
                arrayIssues.put(obj);
            }
        }

        JSONObject result = new JSONObject();
        result.put("issues", arrayIssues);

        return result;
    }

    /**
     * Writes each issue key and its baseline seconds as one property of a flat JSON object.
     */
    private JSONObject prepareJSONWithIssuesAndTimeSpentBeforeSprint(Map<String, Integer> map) {

        JSONObject result = new JSONObject();

        for (String key : map.keySet()) {
            result.put(key, map.get(key));
        }

        return result;
    }

    /**
     * Reverses prepareDataTableJSON into mapIssuesForDataTable. Rows without a key are skipped,
     * and any other absent property defaults to empty text, false or 0.
     */
    private void putCacheIssueDataForDataTableInMap(BurnChartCachedBean cachedBean) {

        if (cachedBean == null) {
            return;
        }

        final JSONObject jsonObj = new JSONObject(cachedBean.getChartDataForDataTableAsJsonString());

        if ((jsonObj == null) || (!jsonObj.has("issues"))) {
            return;
        }

        JSONArray jsonArrayIssues = jsonObj.getJSONArray("issues");

        if (jsonArrayIssues != null) {

            for (int i = 0; i < jsonArrayIssues.length(); i++) {

                JSONObject obj = jsonArrayIssues.getJSONObject(i);

                if ((obj != null) && obj.has("k") && (obj.getString("k") != null) && (!obj.getString("k").isEmpty())) {

                    String key = obj.getString("k");

                    String parentKey = "";
                    if (obj.has("pk")) {
                        parentKey = obj.getString("pk");
                    }

                    String typeName = "";
                    if (obj.has("tn")) {
                        typeName =  obj.getString("tn");
                    }

                    Boolean isSubTask = false;
                    if (obj.has("ist")) {
                        isSubTask = obj.getBoolean("ist");
                    }

                    Double contributionBurned = 0D;
                    if (obj.has("b")) {
                        contributionBurned = obj.getDouble("b");
                    }

                    Double contributionScope = 0D;
                    if (obj.has("s")) {
                        contributionScope = obj.getDouble("s");
                    }

                    Boolean isDone = false;
                    if (obj.has("idn")) {
                        isDone = obj.getBoolean("idn");
                    }

                    Boolean isInSprint = false;
                    if (obj.has("isp")) {
                        isInSprint = obj.getBoolean("isp");
                    }

                    String statusName = "";
                    if (obj.has("st")) {
                        statusName = obj.getString("st");
                    }

                    String statusCategory = "";
                    if (obj.has("stc")) {
                        statusCategory = obj.getString("stc");
                    }

                    Boolean wasResolvedBeforeSprintStart = false;
                    if (obj.has("rb")) {
                        wasResolvedBeforeSprintStart = obj.getBoolean("rb");
                    }

                    Boolean wasAddedDuringSprint = false;
                    if (obj.has("ad")) {
                        wasAddedDuringSprint = obj.getBoolean("ad");
                    }

                    BurndownBurnupDataTableIssueInfoBean issueBean = new BurndownBurnupDataTableIssueInfoBean(key, contributionScope, contributionBurned, isInSprint, isDone, statusName, isSubTask, typeName, parentKey, wasResolvedBeforeSprintStart, wasAddedDuringSprint);
                    issueBean.setCurrentStatusCategory(statusCategory);
                    mapIssuesForDataTable.put(issueBean.getIssueKey(), issueBean);
                }
            }
        }
    }

    /**
     * Reads the flat key-to-seconds object back into the baseline map, replacing values for keys
     * already present.
     */
    private void putCacheIssuesWithTimeLoggedBeforeSprintStartInMap(BurnChartCachedBean cachedBean) {

        if (cachedBean == null) {
            return;
        }

        final JSONObject jsonObj = new JSONObject(cachedBean.getIssuesWithTimeLoggedBeforeSprintStartAsJSONString());


        for (String key : jsonObj.keySet()) {
            mapIssuesWithTimeLoggedBeforeSprintStart.put(key, jsonObj.getInt(key));
        }
    }

    /**
     * Called only for issues already done when the sprint started; returns false as soon as a
     * status change strictly between sprint start and end moves to a non-done status, otherwise
     * true. Any exception, such as a status value that is not a number, also gives false.
     */
    private boolean wasIssueResolvedBeforeSprintStartAndNotReopenedDuringSprint(IssueInfoBean issueInfo, List<Integer> listDoneStatuses, DateTime sprintStartDate, DateTime sprintEndDate) {

        try {
            for (IssueChangeInfoBean change : issueInfo.getChangeLogEvents()) {
                if (change.getChangeType() == IssueChangeType.STATUS) {

                    if (jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(), getRestConnectionParameters()).isAfter(jiraRestService.updateDateToRemoteServerTimeZone(sprintStartDate, getRestConnectionParameters()))) {
                        //means changes after sprint start were detected
                        if (jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(), getRestConnectionParameters()).isBefore(jiraRestService.updateDateToRemoteServerTimeZone(sprintEndDate, getRestConnectionParameters()))) {
                            //and these changes are before sprint endDate

                            if (!listDoneStatuses.contains(Integer.valueOf(change.getNewValue()))) {

                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Exception in wasIssueResolvedLastTimeBeforeBeingAddedInSprint: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * The last status change before the sprint start decides; the loop stops at the first change
     * at or after the start, so the changelog must be in time order. Without such a change the
     * creation status counts, but only for an issue created before the start. An exception is
     * logged and the values found so far are used.
     */
    private boolean wasIssueResolvedBeforeSprintStart(IssueInfoBean issueInfo, List<Integer> listDoneStatuses, DateTime sprintStartDate) throws  HttpRequestException, IOException {

        boolean wasIssueResolvedBeforeSprintStart = false;
        boolean wasAtLeastOneStatusChangeDetected = false;

        DateTime sprintStartDateInJiraTZ =  jiraRestService.updateDateToRemoteServerTimeZone(sprintStartDate, getRestConnectionParameters());

        try {
            for (IssueChangeInfoBean change : issueInfo.getChangeLogEvents()) {

                if (jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(), getRestConnectionParameters()).isBefore(sprintStartDateInJiraTZ)) {
                    if (change.getChangeType() == IssueChangeType.STATUS) {

                        wasAtLeastOneStatusChangeDetected = true;

                        wasIssueResolvedBeforeSprintStart = listDoneStatuses.contains(Integer.valueOf(change.getNewValue()));
                    }
                } else {
                    break;
                }
            }



        } catch (Exception e) {
            log.error("Exception in wasIssueResolvedLastTimeBeforeBeingAddedInSprint: " + e.toString());
        }

        if (wasAtLeastOneStatusChangeDetected) {
            return wasIssueResolvedBeforeSprintStart;
        } else { //must consider initial state of the issue

            return ((listDoneStatuses.contains(issueInfo.getStatusAtCreation())) && (jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()),
                    getRestConnectionParameters()).isBefore(sprintStartDateInJiraTZ)));
        }
    }

    /**
     * True if any sprint change before the sprint start lists the sprint id; the flag is only ever
     * set, never cleared by a later entry. Without pre-start sprint changes, the creation sprint
     * counts if the issue was created before the start.
     */
    private boolean wasIssueInSprintBeforeSprintStart(IssueInfoBean issueInfo, Integer sprintId, DateTime sprintStartDate) throws  HttpRequestException, IOException {

        boolean wasIssueInSprintBeforeSprintStart = false;
        boolean wasAtLeastOneSprintChangeDetected = false;

        DateTime sprintStartDateInJiraTZ =  jiraRestService.updateDateToRemoteServerTimeZone(sprintStartDate, getRestConnectionParameters());

        try {
            for (IssueChangeInfoBean change : issueInfo.getChangeLogEvents()) {

                if (jiraRestService.updateDateToRemoteServerTimeZone(change.getChangeTime(), getRestConnectionParameters()).isBefore(sprintStartDateInJiraTZ)) {
                    if (change.getChangeType() == IssueChangeType.SPRINT) {

                        wasAtLeastOneSprintChangeDetected = true;

                        String newValue = change.getNewValue();

                        if (newValue == null) { //treat a missing sprint value as empty
                            newValue = "";
                        }

                        List<String> listSprintIDsNewValue = JiraUtil.getSprintIDsAsStringArray(newValue);

                        if (listSprintIDsNewValue.contains(Integer.toString(sprintId))) {
                            wasIssueInSprintBeforeSprintStart = true;
                        }
                    }
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            log.error("Exception in wasIssueResolvedLastTimeBeforeBeingAddedInSprint: " + e.toString());
        }

        if (wasAtLeastOneSprintChangeDetected) {
            return wasIssueInSprintBeforeSprintStart;
        } else { //must consider initial state of the issue

            return ((issueInfo.getSprintAtCreation() == sprintId) && (jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()),
                    getRestConnectionParameters()).isBefore(sprintStartDateInJiraTZ)));
        }
    }

    public void setConsiderWeekendsAsWorkingDays(boolean considerWeekendsAsWorkingDays) {
        this.considerWeekendsAsWorkingDays = considerWeekendsAsWorkingDays;
    }

    /**
     * Returns the indices of Saturdays and Sundays counted from startDate. Example: a Friday start
     * over 4 intervals gives indices 1 and 2.
     */
    private static SerieBean calculateSerieDaysOff(final DateTime startDate, final int totalIntervals, final int daysInterval) {
        ArrayList<String> serieData = new ArrayList<>();

        for (int i = 0; i < totalIntervals; i++) {
            int dayOfWeek = startDate.plusDays(i * daysInterval).getDayOfWeek();

            if (dayOfWeek == DateTimeConstants.SATURDAY || dayOfWeek == DateTimeConstants.SUNDAY) {
                serieData.add(String.valueOf(i));
            }
        }

        return new SerieBean(SerieType.DAYS_OFF.toString(), serieData);
    }

    /**
     * Used only when doneCriteria is SPECIFIC_STATUSES.
     */
    public void setListSelectedStatusesIds(List<Integer> listSelectedStatusesIds) {
        this.listSelectedStatusesIds = listSelectedStatusesIds;
    }

    public void setDoneCriteria(DoneCriteria doneCriteria) {
        this.doneCriteria = doneCriteria;
    }

    public void setUserProvidedScopeValue(float userProvidedScopeValue) {
        this.userProvidedScopeValue = userProvidedScopeValue;
    }

    /**
     * Only the ids are stored here; getTaskKey resolves them to JQL later.
     */
    public void setListSelectedQuickFilters(List<Integer> listSelectedQuickFilters) {
        this.listSelectedQuickFilters = listSelectedQuickFilters;
    }

    public void setCbIgnoreTheTimeSpentBeforeSprintStart(boolean cbIgnoreTheTimeSpentBeforeSprintStart) {
        this.cbIgnoreTheTimeSpentBeforeSprintStart = cbIgnoreTheTimeSpentBeforeSprintStart;
    }

    @Override
    public void setCountOnlySubTasks(boolean countOnlySubTasks) {
        this.countOnlySubTasks = countOnlySubTasks;
    }

    /**
     * Takes effect only through getTaskKey, which adds it to the quick filter JQL list.
     */
    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }
}
