/*
 * Builds the data of a cumulative flow chart from issue changelogs. Each issue's history is
 * replayed into one state per time interval. Each state is assigned to a band: a status category,
 * a board column, a status, an issue type or a value of an extra field. The per-issue
 * contributions are then summed into one series per band, and an X-axis label series is added.
 * doWork drives a run: it builds the base JQL, resolves sprint data and looks up a cached result.
 * A cached result is patched by subtracting removed issues, adding new ones and recomputing the
 * last intervals; without a usable cache entry the full calculation runs and its result is stored.
 * The setters must be called before execute, and the band map, field id list, epic child keys and
 * extra-field value map are shared by every getMainSeriesForCumulativeFlowChart call made in one
 * run.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.BusinessLogic;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.CumulativeFlowChartBean;
import com.teltetro.great.gadgets.common.ws.beans.CumulativeFlowChartCacheBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SerieBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.CumulativeFlowBandsGenerationMethod;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.FilteringType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.MergeType;
import com.teltetro.great.gadgets.common.ws.enums.SerieType;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task whose configuration arrives through setters and whose output is published in
 * chartResultData for getResult. Several fields are filled lazily during a run and reused by later
 * steps of the same run, so the order of calls inside doWork matters.
 */
public class TaskCumulativeGetFlowDiagramChartData extends TaskBase {

    private static final Logger log = LoggerFactory.getLogger(TaskCumulativeGetFlowDiagramChartData.class);

    private JiraRestService jiraRestService;
    private ResultsCacheService resultsCacheService;
    private WsModuleGadgetServices parentModule;

    /**
     * Both dates are normalized by their setters to the start of a day in the remote server's time
     * zone. endDate is exclusive: setEndDate adds one day, so a chart ending on Mar 31 stores Apr
     * 1 00:00.
     */
    private DateTime startDate;
    private DateTime endDate;

    /**
     * Either one of the keys "fieldStoryPoints", "fieldStoryPointEstimateNextGen",
     * "fieldOriginalTimeEstimate", "fieldIssueCount", "allTimeFields", or a custom field id. It
     * decides which changelog values are tracked and whether series are converted to hours.
     */
    private String calculationField;

    private int intervalsLength; //represents the interval length that will be used from the start data until the end date.
    //In case this value is -28, the program will use months instead of the numbers of days in this interval


    private boolean continueToDisplayDataIfEndDatePassed = false;
    private final boolean useDbCaching = true;

    //We will remove cached entries that were created before this date
    private long cacheDeletionThreshold = -1;
    /**
     * Decides how determineStatusesForEachBand builds the bands. BY_ISSUE_STATUSES and
     * BY_EXTRA_FIELD derive their bands from the processed issues. The other methods take them
     * from Jira configuration, so they can be computed before the cache lookup.
     */
    private CumulativeFlowBandsGenerationMethod bandsCalculationMethod = CumulativeFlowBandsGenerationMethod.BY_STATUS_CATEGORY;
    /**
     * Must be set before getTaskKey or doWork runs, because both read it without a null check. For
     * BOARD and SPRINT sources, doWork replaces its filter id with the id of the board's filter.
     */
    private DataSourceInfoBean dataSourceInfo;

    /**
     * Id of the field whose values become bands under BY_EXTRA_FIELD. It also takes part in both
     * task key and cache key.
     */
    private String fieldForBands;
    /**
     * Field type string, such as "priority", "resolution", "option", "user" or "array". It picks
     * how unlabelled band values are named, and on cloud it is used to match other fields of the
     * same name.
     */
    private String fieldForBandsType;
    /**
     * Filled only on server deployments, with the display name looked up from fieldForBands.
     */
    private String fieldForBandsName;
    /**
     * When not blank, it is ANDed onto the base JQL and its MD5 hash becomes part of the cache
     * key.
     */
    private String extraFilteringJQL = "";
    //ids (and on server also the name) of the fields that match the field used for bands
    List<String> listIdsWithSameNameAsFieldForBands = new ArrayList<String>();

    /**
     * Set inside getMainSeriesForCumulativeFlowChart from the sprint's start date. Intervals whose
     * boundary lies before its start of day count as outside the sprint.
     */
    private DateTime sprintStartDate;
    /**
     * Set by doWork from the sprint's completion date. Changelog events after it are ignored, and
     * the series are cut at the closure interval.
     */
    private DateTime sprintClosureDate;
    /**
     * Cached result of getSprintInfo. Together with wasSprintInfoResolved, it makes the sprint
     * details request happen at most once per task instance.
     */
    private SprintInfoBean sprintInfo;
    private boolean wasSprintInfoResolved;
    /**
     * Keys of an epic source's issues, used as parents when fetching subtasks. A full filter run
     * records them; the updated-after run reuses them because it only sees recently changed
     * issues.
     */
    private List<String> listEpicChildrenKeys = new ArrayList<>();

    /**
     * Maps each extra-field value found on the issues to its string label (null when the label is unknown).
     * Needed to resolve the issue's extra-field value to a displayable band name. Not persisted in the cache.
     */
    private Map<String, String> mapWithUniqueListOfExtraFieldValuesAndStringValue;

    // result of the task
    private final AtomicReference<CumulativeFlowChartBean> chartResultData = new AtomicReference<>();

    //key = serieName and val = list with all the status (and custom field ids) contained in the serie.
    Map<String, List<Integer>> mapStatusesOfChartBands;

    /**
     * Joins the data source and chart settings into one pipe-separated string. On cloud it is
     * prefixed with the base URL. Long or free-form inputs such as JQL, query, team and epic keys
     * are folded into one MD5 hash.
     */
    @Override
    public String getTaskKey() {
        String key = null;
        try {
            key =
                    (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" +
                            (dataSourceInfo.getType().toString()) + "|" + (dataSourceInfo.getBoardId()) + "|" + dataSourceInfo.getFilterId() + "|" + (dataSourceInfo.getIncludeSubTasks()) + "|" + (dataSourceInfo.getSprintId()) + "|" +
                            startDate + "|" + endDate + "|" + bandsCalculationMethod.getValue() + "|" + intervalsLength + "|" + continueToDisplayDataIfEndDatePassed + "|" + bandsCalculationMethod + "|" + fieldForBands
                            + "|" + calculationField + "|"
                            + cacheDeletionThreshold + "|" + Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), dataSourceInfo.getQueryId(),
                            dataSourceInfo.getTeamId(), extraFilteringJQL, dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys());
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the trace is printed and the method returns null as the key.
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
        result.setExecutionResult(chartResultData.get());
        return result;
    }

    /**
     * Times doWork and logs the elapsed milliseconds with the task key. An exception from doWork
     * propagates before the log line.
     */
    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();
        doWork();
        long end = System.currentTimeMillis();
        final String completionMessage = String.format("%d ms for key %s", (end - start), getTaskKey());
        log.info(completionMessage);
    }

    /**
     * Lazy lookup that runs at most once. The flag is set before the REST call, so if that call
     * throws, later calls return null instead of retrying.
     */
    private SprintInfoBean getSprintInfo(RestConnectionParams params) throws IOException, HttpRequestException {
        if (!wasSprintInfoResolved) {
            wasSprintInfoResolved = true;
            // Only sprint data sources with a sprint id have sprint details; for all others the
            // result stays null.
            if (dataSourceInfo.getType().equals(DataSourceType.SPRINT) && dataSourceInfo.getSprintId() != null) {
                sprintInfo = jiraRestService.getSprintDetails(dataSourceInfo.getSprintId(), params);
            }
        }

        return sprintInfo;
    }

    /**
     * The method will actually build all the series (slices) of the cumulative flow diagram
     *
     * @param baseJQL                filter JQL query that needs to be run
     * @param filteringType          indicates how the issues to be processed are selected
     * @param calculationField       custom field id that will be used to get story points or other time fields
     * @param startDate              day for when the data will start
     * @param endDate                actual end date for which we want to filter (not included, gadget will use as end date one day before this date)
     * @param intervalsLength        the interval calculation that will be used to extract data
     * @param issueIDsToProcess      this is useful only when processing a list of issues. When running a complete filter, this list will be null
     * @param bandsCalculationMethod the method that will be used to calculate the bands (colors)
     * @param connectionParameters   connection parameters for the remote server
     * @return cached results that can be saved in DB or memory and can be used to add/remove issues
     * @throws IOException
     * @throws HttpRequestException
     */
    private CumulativeFlowChartCacheBean getMainSeriesForCumulativeFlowChart(String baseJQL, FilteringType filteringType, String calculationField,
                                                                             DateTime startDate, DateTime endDate, int intervalsLength,
                                                                             List<Integer> issueIDsToProcess, CumulativeFlowBandsGenerationMethod bandsCalculationMethod, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {
        // intervalDays is either the calendar-month constant or a day count used as a divisor, so
        // a day count must be positive.
        final int intervalDays = intervalsLength;
        CumulativeFlowChartCacheBean result = new CumulativeFlowChartCacheBean();

        final Map<String, ArrayList<IssueStateBean>> mapIssueDetails = new HashMap<>();
        // Today in the server's time zone; the series are cut after the interval that contains it.
        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);
        String calculationFieldId = null;
        CalculationFieldType calculationFieldType = null;

        // Maps calculationField to the field ids requested with the issues and to a
        // CalculationFieldType. Issue count still requests original estimate. Any other value must
        // be a custom field id, otherwise calculationFieldType stays null and the equals call
        // below throws.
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
            case "fieldIssueCount":
                calculationFieldId = "timeoriginalestimate";
                calculationFieldType = CalculationFieldType.ISSUE_COUNT;
                break;
            case "allTimeFields":
                calculationFieldId = "timeoriginalestimate,timeestimate,timespent";
                calculationFieldType = CalculationFieldType.ALL_TIME_FIELDS;
                break;
            default:
                //we detect if a custom field is used
                if (JiraUtil.isCustomField(calculationField)) {
                    calculationFieldId = calculationField;
                    calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
                }
                break;
        }

        // Builds the list of field ids (and, on server, the field name) under which changelog
        // entries for the band field are recognized. The list is only appended to, so repeated
        // calls in one run add entries again.
        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
            listIdsWithSameNameAsFieldForBands.add(fieldForBands);
            //For cloud environments we keep only the field IDs
            if (!isCloudEnvironment()) {
                fieldForBandsName = jiraRestService.getFieldNameById(fieldForBands, getRestConnectionParameters());
                listIdsWithSameNameAsFieldForBands.add(fieldForBandsName);
                log.debug("Detected fieldForBandsName = " + fieldForBandsName);
            } else {
                //supported custom fields
                String localFieldForBandsName = jiraRestService.getFieldNameById(fieldForBands, getRestConnectionParameters());
                List<JiraFieldBean> allSupportedFieldsByCFDGadget = jiraRestService.getCustomFieldsByTypeOrId(getRestConnectionParameters(),
                        Constants.supportedFieldTypesInCFDGadget,
                        new HashMap<>(),
                        Constants.supportedFieldCustomSchemaInCFDGadget,
                        false, false, false, false);
                for (JiraFieldBean field : allSupportedFieldsByCFDGadget) {
                    if (field.getName().equals(localFieldForBandsName) && (field.getType().equals(fieldForBandsType)) && !listIdsWithSameNameAsFieldForBands.contains(field.getId())) {
                        listIdsWithSameNameAsFieldForBands.add(field.getId());
                        //The same name and type could exist with different ids, so we add all of them
                    }
                }
            }
        }

        // For cloud sprint sources, the sprint field is requested with the issues so sprint
        // membership changes appear in their changelogs.
        if (isCloudEnvironment() && dataSourceInfo.getType().equals(DataSourceType.SPRINT) && dataSourceInfo.getSprintCustomFieldId() != null && !listIdsWithSameNameAsFieldForBands.contains(dataSourceInfo.getSprintCustomFieldId())) {
            listIdsWithSameNameAsFieldForBands.add(dataSourceInfo.getSprintCustomFieldId());
        }

        CalculationFieldBean calculationFieldInfo = new CalculationFieldBean(calculationFieldId, calculationFieldType);
        // Server deployments also need the custom field's display name.
        if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) && !isCloudEnvironment()) {
            calculationFieldInfo.setCalculationFieldName(jiraRestService.getFieldNameById(calculationFieldId, getRestConnectionParameters()));
        }

        //sprint report
        boolean isParentInfoNeeded = dataSourceInfo.getType().equals(DataSourceType.SPRINT) && dataSourceInfo.getIncludeSubTasks();


        List<Integer> issueIDs = new ArrayList<>();
        boolean isIssueTypeNeeded = true;
        List<IssueInfoBean> issuesToBeProcessed = null;
        // ISSUE_FILTER loads the whole scope. The updated-after variant loads only issues touched
        // since startDate, which on the incremental path is the date where cached data stops.
        // LIST_OF_ISSUE_IDs loads exactly the given ids.
        switch (filteringType) {
            case ISSUE_FILTER:

                issuesToBeProcessed = jiraRestService.getIssueDetailsFromFilter(baseJQL, calculationFieldInfo, isIssueTypeNeeded, isParentInfoNeeded, this.listIdsWithSameNameAsFieldForBands,
                        fieldForBandsName, isCloudEnvironment(), connectionParameters);
                break;
            case ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE:
                issuesToBeProcessed = jiraRestService.getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(baseJQL, startDate, calculationFieldInfo,
                        isIssueTypeNeeded, isParentInfoNeeded, this.listIdsWithSameNameAsFieldForBands, fieldForBandsName, isCloudEnvironment(), connectionParameters);
                break;
            case LIST_OF_ISSUE_IDs:
                issuesToBeProcessed = jiraRestService.getIssueDetailsFromFilterAndWithSpecificIDs(issueIDsToProcess, calculationFieldInfo, dataSourceInfo.getIncludeSubTasks(),
                        isIssueTypeNeeded, isParentInfoNeeded, this.listIdsWithSameNameAsFieldForBands, fieldForBandsName, isCloudEnvironment(), connectionParameters);
                break;
        }

        // Epic sources with subtasks also need the subtasks of the epic's issues. A full run takes
        // the parents from the issues just loaded and remembers them. An updated-after run reuses
        // the remembered parents and asks only for subtasks changed since startDate.
        if (dataSourceInfo.getType() == DataSourceType.EPICS && dataSourceInfo.getIncludeSubTasks() && filteringType != FilteringType.LIST_OF_ISSUE_IDs && issuesToBeProcessed != null) {
            List<String> listParentKeys = new ArrayList<>();
            DateTime subTasksUpdatedOrCreatedAfter = null;

            //Performs a special need condition for epic reports
            if (filteringType == FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE) {
                listParentKeys.addAll(listEpicChildrenKeys);
                subTasksUpdatedOrCreatedAfter = startDate;
            } else {
                for (IssueInfoBean issue : issuesToBeProcessed) {
                    listParentKeys.add(issue.getKey());
                }
                listEpicChildrenKeys = new ArrayList<>(listParentKeys);
            }


            // Keys already present are collected so a subtask returned both ways is added only
            // once.
            List<String> listKeysAlreadyProcessed = new ArrayList<>();
            for (IssueInfoBean issue : issuesToBeProcessed) {
                listKeysAlreadyProcessed.add(issue.getKey());
            }
            //gets subtasks only
            List<IssueInfoBean> issueSubTasks =
                    jiraRestService.getIssueDetailsForSubTasksByParentList(listParentKeys, calculationFieldInfo,
                            listIdsWithSameNameAsFieldForBands, fieldForBandsName,
                            subTasksUpdatedOrCreatedAfter, isIssueTypeNeeded
                            , isCloudEnvironment(), connectionParameters);
            for (IssueInfoBean subTask : issueSubTasks) {
                if (!listKeysAlreadyProcessed.contains(subTask.getKey())) {
                    issuesToBeProcessed.add(subTask);
                    listKeysAlreadyProcessed.add(subTask.getKey());
                }
            }
        }

        //handling parent-subtask changelogs for Sprint Report
        if (isParentInfoNeeded && issuesToBeProcessed != null) {

            Map<String, IssueInfoBean> mapParentIssues = new HashMap<>();
            List<IssueInfoBean> childIssues = new ArrayList<>();

            for (IssueInfoBean issue : issuesToBeProcessed) {
                if (!isCloudEnvironment() && !issue.wasAllChangeLogReadWithIssueData()) {
                    issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), listIdsWithSameNameAsFieldForBands,
                            fieldForBandsName);
                    issue.setAllChangeLogReadWithIssueData(true);
                }

                if (Boolean.TRUE.equals(issue.isSubTask())) {
                    childIssues.add(issue);
                } else {
                    //Add only parent to Map
                    mapParentIssues.put(issue.getKey(), issue);
                }
            }

            // Splitting issues into parents (by key) and subtasks lets the helper look up each
            // subtask's parent.
            HelpersWsOp.copyParentSprintChangelogsToSubtasks(childIssues, mapParentIssues, new ArrayList<>());
        }

        //Sprint report post processing. When we could not get the sprint id at creation, we will set it to the sprint id from the data source.
        //if there are any sprint changes in the changelog, the issue is left as it is.
        if (dataSourceInfo.getType().equals(DataSourceType.SPRINT) && issuesToBeProcessed != null) {
            for (IssueInfoBean issue : issuesToBeProcessed) {
                if (issue.getSprintAtCreation() <= 0) {
                    boolean hasSprintChanges = false;
                    for (IssueChangeInfoBean event : issue.getChangeLogEvents()) {
                        if (event.getChangeType() == IssueChangeType.SPRINT) {
                            hasSprintChanges = true;
                            break;
                        }
                    }

                    if (!hasSprintChanges) {
                        issue.setSprintAtCreation(dataSourceInfo.getSprintId());
                    }
                }
            }
        }

        //Add issues that were removed from the Sprint.
        if (dataSourceInfo.getType().equals(DataSourceType.SPRINT) && issuesToBeProcessed != null) {
            Set<String> existingIssueKeys = new HashSet<>();
            for (IssueInfoBean issue : issuesToBeProcessed) {
                existingIssueKeys.add(issue.getKey());
            }

            List<String> removedFromSprintIssueKeys;
            List<IssueInfoBean> removedFromSprintIssues = new ArrayList<>();
            SprintInfoBean sprintInfo = getSprintInfo(connectionParameters);

            if (sprintInfo != null && sprintInfo.getStartDate() != null) {
                DateTime sprintStartDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(sprintInfo.getStartDate()), connectionParameters);
                this.sprintStartDate = sprintStartDate;
                // Example: closure on Mar 10 with an endDate of Mar 15 gives a scope end of Mar
                // 10; no closure gives endDate.
                DateTime sprintScopeEndDate = (sprintClosureDate != null && sprintClosureDate.isBefore(endDate)) ? sprintClosureDate : endDate;

                if (isCloudEnvironment()) {
                    removedFromSprintIssues = jiraRestService.getOutsideParentIssueDetailsFromSprint(sprintInfo, Collections.emptyList(), sprintStartDate, sprintScopeEndDate,
                            Integer.parseInt(this.dataSourceInfo.getFilterId()), this.dataSourceInfo.getSprintCustomFieldId(), calculationFieldInfo, connectionParameters);
                } else {
                    removedFromSprintIssueKeys = jiraRestService.getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(
                            this.dataSourceInfo.getSprintId(),
                            this.dataSourceInfo.getBoardId(),
                            sprintStartDate.toInstant().getMillis(), connectionParameters);
                    if (!removedFromSprintIssueKeys.isEmpty()) {
                        removedFromSprintIssues = jiraRestService.getParentIssueDetailsRemovedFromSprintWithSpecificKeys(removedFromSprintIssueKeys,
                                this.dataSourceInfo.getSprintCustomFieldId(), calculationFieldInfo, connectionParameters);
                    }
                }
            }

            for (IssueInfoBean removedIssue : removedFromSprintIssues) {
                // Only issues not already loaded are appended, so an issue removed and re-added is
                // counted once.
                if (!existingIssueKeys.contains(removedIssue.getKey())) {
                    issuesToBeProcessed.add(removedIssue);
                }
            }
        }


        //We will use the treeset that has all the unique issue statuses that were found in all issues across all calculation intervals
        Set<Integer> treeSetWithUniqueListOfIssueStatusIds = new TreeSet<Integer>();

        // Both branches record each issue id for the encoded id list and build the issue's
        // interval states. Server issues whose changelog came back incomplete get their full
        // history first.
        if (isCloudEnvironment()) {
            for (IssueInfoBean issue : issuesToBeProcessed) {
                issueIDs.add(Integer.parseInt(issue.getId()));
                processIssueForBandCalculation(startDate, endDate, bandsCalculationMethod, issue, intervalDays, mapIssueDetails, treeSetWithUniqueListOfIssueStatusIds);
            }
        } else {
            for (IssueInfoBean issue : issuesToBeProcessed) {
                issueIDs.add(Integer.parseInt(issue.getId()));
                if (!issue.wasAllChangeLogReadWithIssueData()) {
                    issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), listIdsWithSameNameAsFieldForBands, fieldForBandsName);
                }
                processIssueForBandCalculation(startDate, endDate, bandsCalculationMethod, issue, intervalDays, mapIssueDetails, treeSetWithUniqueListOfIssueStatusIds);
            }
        }

        // Total number of chart points over the whole range; every band array gets this length.
        int totalIntervalsTillTheCompleteDate = getTotalIntervalsTillTheCompleteDate(startDate, endDate, intervalDays);

        // Number of points kept so the series stop at today. Example with 7-day intervals, start
        // Mar 1, today Mar 10: 9 days / 7 = 1, plus 2 gives 3 points. A start in the future keeps
        // 1 point, and a range already past keeps all of them.
        int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;
        if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
            if (intervalDays == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                totalIntervalsTillRelativeDay = 1 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), currentDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
            } else {
                totalIntervalsTillRelativeDay = 2 + Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays() / intervalDays;
            }

        } else if (startDate.isAfter(currentDate)) {
            totalIntervalsTillRelativeDay = 1;
        }

        // A closed sprint also limits the kept points to the interval holding the closure date,
        // whichever limit is smaller.
        if (sprintClosureDate != null) {
            int totalIntervalsTillClosure;

            if (intervalDays == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                totalIntervalsTillClosure = 1 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), sprintClosureDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
            } else {
                totalIntervalsTillClosure = 2 + Days.daysBetween(startDate.withTimeAtStartOfDay(), sprintClosureDate.withTimeAtStartOfDay()).getDays() / intervalDays;
            }

            totalIntervalsTillRelativeDay = Math.min(totalIntervalsTillRelativeDay, totalIntervalsTillClosure);
        }

        // The first call in a run builds the band map. Later calls (removed, added or updated
        // issues) only append bands that are not yet known, so existing bands and their order stay
        // as the cached series expect.
        if (mapStatusesOfChartBands == null) {
            mapStatusesOfChartBands = determineStatusesForEachBand(bandsCalculationMethod, treeSetWithUniqueListOfIssueStatusIds, mapWithUniqueListOfExtraFieldValuesAndStringValue != null ? mapWithUniqueListOfExtraFieldValuesAndStringValue.keySet() : new HashSet<String>(), connectionParameters);
        } else {
            Map<String, List<Integer>> localMapStatusesOfChartBands = determineStatusesForEachBand(bandsCalculationMethod, treeSetWithUniqueListOfIssueStatusIds, mapWithUniqueListOfExtraFieldValuesAndStringValue != null ? mapWithUniqueListOfExtraFieldValuesAndStringValue.keySet() : new HashSet<String>(), connectionParameters);

            for (String key : localMapStatusesOfChartBands.keySet()) {
                if (!mapStatusesOfChartBands.containsKey(key)) {
                    mapStatusesOfChartBands.put(key, localMapStatusesOfChartBands.get(key));
                }
            }
        }

        //insertion-ordered map of the bands (colored series) and their data
        Map<String, ArrayList<Double>> mapArraySeriesData;

        //log our config
        log.debug("##Cumulative Flow Chart");
        log.debug("##Board: " + dataSourceInfo.getBoardId());
        log.debug("##Filter: " + dataSourceInfo.getFilterId());
        log.debug("##Start Date: " + startDate);
        log.debug("##End Date: " + endDate);
        log.debug("##Bands calculation method: " + bandsCalculationMethod);

        // Insertion order of this map becomes the display order of the series.
        mapArraySeriesData = new LinkedHashMap<String, ArrayList<Double>>();

        //we first add all possible bands to the map
        for (Map.Entry<String, List<Integer>> entryMapStatusesOfChartBands : mapStatusesOfChartBands.entrySet()) {
            mapArraySeriesData.put(entryMapStatusesOfChartBands.getKey(), new ArrayList<Double>());
        }

        // Every band starts at zero for every interval so the per-issue contributions can be added
        // in place.
        for (int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
            for (Map.Entry<String, ArrayList<Double>> serieData : mapArraySeriesData.entrySet()) {
                serieData.getValue().add(0.0);
            }
        }


        // Each issue is handled separately. Its sparse states are spread into a per-band array,
        // forward-filled across the following intervals, and then added to the totals.
        for (Map.Entry<String, ArrayList<IssueStateBean>> mapEntry : mapIssueDetails.entrySet()) {
            //we will generate a map with the contribution of a single issue to each band
            Map<String, ArrayList<Double>> mapArrayIssueContributionToBands = new HashMap<String, ArrayList<Double>>();

            //we first add all possible bands to the map
            for (Map.Entry<String, List<Integer>> entryMapStatusesOfChartBands : mapStatusesOfChartBands.entrySet()) {
                mapArrayIssueContributionToBands.put(entryMapStatusesOfChartBands.getKey(), new ArrayList<Double>());
            }

            // null marks an interval where the issue has no new state, as distinct from a real
            // zero contribution.
            for (int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
                for (Map.Entry<String, ArrayList<Double>> band : mapArrayIssueContributionToBands.entrySet()) {
                    band.getValue().add(null);
                }

            }

            ArrayList<IssueStateBean> states = mapEntry.getValue();
            //for each state (as issue progresses) I will determine the band and value that the issue will contribute to in that interval
            for (int i = 0; i < states.size() && i < totalIntervalsTillTheCompleteDate; i++) {
                IssueStateBean state = states.get(i);

                if (state.getIntervalWhenItHappened() < totalIntervalsTillTheCompleteDate) {
                    // A null band means the state belongs to no band; every band then gets null at
                    // that interval, which the carry loop below treats as leaving all bands.
                    String bandTheIssueContributesTo = BusinessLogic.getBandBasedOnState(state, mapStatusesOfChartBands, bandsCalculationMethod, this.fieldForBands);
                    for (Map.Entry<String, ArrayList<Double>> band : mapArrayIssueContributionToBands.entrySet()) {
                        // The matching band receives the contribution for this state and every
                        // other band gets null. Azure uses its own contribution rule.
                        band.getValue().set(state.getIntervalWhenItHappened(),
                                (bandTheIssueContributesTo != null ? (bandTheIssueContributesTo.equals(band.getKey()) ? (isAzureEnvironment() ? BusinessLogic.getContributionToBandAzure(state, calculationField) : BusinessLogic.getContributionToBand(state, calculationField)) : null) : null));
                    }
                }
            }

            //Now transform the array issue contribution in progressive increment. Loop through each interval
            String bandThatHasValue = null;
            double currentValueContributionToBand = 0;
            for (int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {

                //we check if any band has a value in this interval
                boolean wasNewBandFound = false;
                for (Map.Entry<String, ArrayList<Double>> band : mapArrayIssueContributionToBands.entrySet()) {
                    if (band.getValue().get(i) != null) {
                        currentValueContributionToBand = band.getValue().get(i);
                        bandThatHasValue = band.getKey();
                        wasNewBandFound = true;
                        break;
                    }
                }

                // No band has a value, but if a state exists at this very interval, that state had
                // no band, so the issue stops counting from here on. The early break assumes
                // states are ordered by interval.
                if (!wasNewBandFound && bandThatHasValue != null) {
                    //a state in this interval without any band means the issue no longer belongs to any band
                    for (IssueStateBean state : mapEntry.getValue()) {
                        if (state.getIntervalWhenItHappened() == i) {
                            bandThatHasValue = null;
                            break;
                        } else if (state.getIntervalWhenItHappened() > i) {
                            break;
                        }
                    }
                }

                for (Map.Entry<String, ArrayList<Double>> band : mapArrayIssueContributionToBands.entrySet()) {
                    // After this pass, every entry of every band is a number, so the sums below
                    // never meet null.
                    band.getValue().set(i, (band.getKey().equals(bandThatHasValue)) ? currentValueContributionToBand : 0);
                }

                // Both maps have the same band keys, so each contribution is added to the total of
                // the same-named band.
                for (Map.Entry<String, ArrayList<Double>> band : mapArrayIssueContributionToBands.entrySet()) {
                    for (Map.Entry<String, ArrayList<Double>> cumulativeBand : mapArraySeriesData.entrySet()) {
                        if (band.getKey().equals(cumulativeBand.getKey())) {
                            cumulativeBand.getValue().set(i, cumulativeBand.getValue().get(i) + band.getValue().get(i));
                        }
                    }
                }
            }
        }

        //we add the series in the order they were added in the map
        List<SerieBean> seriesInDisplayOrder = new ArrayList<>();
        log.debug("Added series: ");
        // Series follow band order and are cut after the last point that should be shown.
        for (Map.Entry<String, ArrayList<Double>> serieData : mapArraySeriesData.entrySet()) {
            SerieBean serieToAdd = new SerieBean(serieData.getValue(), serieData.getKey());
            serieToAdd.dropDataAfterIndex(totalIntervalsTillRelativeDay);
            seriesInDisplayOrder.add(serieToAdd);
            log.debug(serieToAdd.toString());
        }


        result.setListSeriesInDisplayOrder(seriesInDisplayOrder);

        // The encoded id list stored with the result lets a later run find issues that were added
        // or removed since it was cached.
        result.setIssuesIDsEncoded(EncoderIntegersList.encodeListOfUniqueIntegers(issueIDs));
        log.debug("Encoded list if issue IDs is: " + result.getIssuesIDsEncoded());

        return result;
    }


    /**
     * Computes one issue's states and stores them by issue key; a second issue with the same key
     * would replace the first. For dynamic band methods it also collects the values that will
     * become bands. BY_EXTRA_FIELD requires the value map to exist, and doWork creates it.
     */
    private void processIssueForBandCalculation(DateTime startDate, DateTime endDate,
                                                CumulativeFlowBandsGenerationMethod bandsCalculationMethod, IssueInfoBean issue, int intervalDays,
                                                Map<String, ArrayList<IssueStateBean>> mapIssueDetails, Set<Integer> treeSetWithUniqueListOfIssueStatusIds) throws HttpRequestException,
            IOException {

        //we get a list of all the states that contributed to the calculation field
        ArrayList<IssueStateBean> dataIssues = determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, intervalDays);

        mapIssueDetails.put(issue.getKey(), dataIssues);

        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES)) {
            //Fill into the our unique list with the current status that we have in JIRA
            treeSetWithUniqueListOfIssueStatusIds.add(issue.getStatusCurrent());

            //Further fill it with other statuses that were in the changelog
            for (IssueStateBean state : dataIssues) {
                treeSetWithUniqueListOfIssueStatusIds.add(state.getStatus());
            }
        } else {
            if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
                // The current value is stored with its readable label, overwriting a null label
                // left by an earlier issue. Historical values enter with a null label only when
                // they are not known yet.
                mapWithUniqueListOfExtraFieldValuesAndStringValue.put(issue.getExtraFieldCurrent(fieldForBands), issue.getExtraFieldCurrentStringValue(fieldForBands));

                for (IssueStateBean state : dataIssues) {
                    if (!mapWithUniqueListOfExtraFieldValuesAndStringValue.containsKey(state.getCustomValue(this.fieldForBands))) {
                        mapWithUniqueListOfExtraFieldValuesAndStringValue.put(state.getCustomValue(this.fieldForBands), null);
                    }
                }
            }
        }
    }

    /**
     * Encodes each band's id list and joins them, each followed by "|". The result goes into the
     * cache key hash, so a board or category change leads to a different cache entry. Example:
     * bands [1,2] and [3] give "enc(1,2)|enc(3)|".
     */
    private String getConcatenatedListsOfEncodedBandStatuses(Map<String, List<Integer>> mapStatusesOfChartBands) {
        final String separator = "|";
        String result = "";

        for (List<Integer> listStatuses : mapStatusesOfChartBands.values()) {
            result += EncoderIntegersList.encodeListOfUniqueIntegers(listStatuses);
            result += separator;
        }

        return result;
    }


    /**
     * Returns band name mapped to the ids that fall into it, in display order. Status categories
     * and board categories give three fixed bands. Board columns come straight from the board.
     * Statuses and issue types are grouped by name, and extra-field values each become a band with
     * no id list.
     */
    private Map<String, List<Integer>> determineStatusesForEachBand(CumulativeFlowBandsGenerationMethod bandsCalculationMethod, Set<Integer> treeSetWithUniqueListOfIssueStatusIds, Set<String> treeSetWithUniqueListOfExtraFieldValues, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {

        Integer boardId = dataSourceInfo.getBoardId();
        dataSourceInfo.getTeamId();

        Map<String, List<Integer>> mapStatusesOfChartBands = new LinkedHashMap<>();
        List<JiraStatusBean> allStatuses = new ArrayList<>();

        // All statuses are split by their category into three bands in the fixed order new, in
        // progress, done. Names follow the Azure flag.
        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_STATUS_CATEGORY)) {
            //we check all possible system statuses and determine which ones belong to which status category
            allStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
            mapStatusesOfChartBands.put(SerieType.NEW_CATEGORY.toString(isAzureEnvironment()), JiraUtil.getIdOfStatusesByCategory(JiraStatusCategory.NEW, allStatuses));
            mapStatusesOfChartBands.put(SerieType.IN_PROGRESS_CATEGORY.toString(isAzureEnvironment()), JiraUtil.getIdOfStatusesByCategory(JiraStatusCategory.IN_PROGRESS, allStatuses));
            mapStatusesOfChartBands.put(SerieType.DONE_CATEGORY.toString(isAzureEnvironment()), JiraUtil.getIdOfStatusesByCategory(JiraStatusCategory.DONE, allStatuses));
        } else if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMN_CATEGORIES)) {
            //we get list of statuses for each type of status category configured on the board settings
            mapStatusesOfChartBands.put(SerieType.NEW_CATEGORY.toString(isAzureEnvironment()), jiraRestService.getIdOfNewStatusesForAgileBoard(dataSourceInfo, connectionParameters));
            mapStatusesOfChartBands.put(SerieType.IN_PROGRESS_CATEGORY.toString(isAzureEnvironment()), jiraRestService.getIdOfInProgressStatusesForAgileBoard(dataSourceInfo, connectionParameters));
            mapStatusesOfChartBands.put(SerieType.DONE_CATEGORY.toString(isAzureEnvironment()), jiraRestService.getIdOfDoneStatusesForAgileBoard(dataSourceInfo, connectionParameters));
        } else if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_DATA_BOARD_COLUMNS)) {
            // The board's own column-to-status mapping replaces the map, including its order.
            mapStatusesOfChartBands = jiraRestService.getColumnsOfBoardWithTheirMappedStatuses(dataSourceInfo, connectionParameters);
        } else if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES)) {
            // Candidate statuses: a next-gen board's own statuses, a classic board's configured
            // statuses (new, then in progress, then done) or, without a board, all statuses.
            if (boardId != null && boardId > 0) {
                if (jiraRestService.getTypeOfAgileBoard(boardId, connectionParameters) == JiraBoardType.NEXT_GENERATION) {
                    allStatuses = jiraRestService.getAllStatusesOfNextGenBoard(boardId, connectionParameters);
                } else {
                    List<JiraStatusBean> allSystemStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
                    ArrayList<Integer> allBoardStatusIDs = jiraRestService.getIdOfNewStatusesForAgileBoard(dataSourceInfo, connectionParameters);
                    allBoardStatusIDs.addAll(jiraRestService.getIdOfInProgressStatusesForAgileBoard(dataSourceInfo, connectionParameters));
                    allBoardStatusIDs.addAll(jiraRestService.getIdOfDoneStatusesForAgileBoard(dataSourceInfo, connectionParameters));

                    // Board status ids are turned into status beans by id; ids with no matching
                    // status are skipped.
                    for (Integer status : allBoardStatusIDs) {
                        for (JiraStatusBean systemStatus : allSystemStatuses) {
                            if (status.equals(systemStatus.getId())) {
                                allStatuses.add(systemStatus);
                                break;
                            }
                        }
                    }
                }
            } else {
                allStatuses = jiraRestService.getAllStatuses(dataSourceInfo, getRestConnectionParameters());
            }

            // Only statuses seen on the processed issues become bands. Statuses sharing a name
            // share one band, whose list collects all their ids.
            for (JiraStatusBean status : allStatuses) {
                if (!bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES) || treeSetWithUniqueListOfIssueStatusIds.contains(status.getId())) {
                    if (mapStatusesOfChartBands.containsKey(status.getName())) {
                        mapStatusesOfChartBands.get(status.getName()).add(status.getId());
                    } else {
                        List<Integer> statusIds = new ArrayList<Integer>();
                        statusIds.add(status.getId());
                        mapStatusesOfChartBands.put(status.getName(), statusIds);
                    }
                }
            }
        } else if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE)) {
            // Issue types with the same name are merged into one band holding all their ids.
            List<JiraIssueTypeBean> allIssueTypes = jiraRestService.getAllIssueTypes(dataSourceInfo, getRestConnectionParameters());
            for (JiraIssueTypeBean type : allIssueTypes) {
                if (mapStatusesOfChartBands.containsKey(type.getName())) {
                    mapStatusesOfChartBands.get(type.getName()).add(type.getId());
                } else {
                    List<Integer> issueTypeIds = new ArrayList<Integer>();
                    issueTypeIds.add(type.getId());
                    mapStatusesOfChartBands.put(type.getName(), issueTypeIds);
                }
            }
        } else if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
            // Each distinct field value becomes a band key. Readable names are applied later in
            // buildCompleteChartBeanFromCachedData.
            for (String val : treeSetWithUniqueListOfExtraFieldValues) {
                mapStatusesOfChartBands.put(val, null);
            }

        }

        return mapStatusesOfChartBands;

    }

    /*
     * This method calculates the labels for the X axis of the diagram
     */
    private SerieBean calculateSerieLabels(DateTime startDate, DateTime endDate, int totalIntervals, int daysInterval) {
        ArrayList<String> serieData = new ArrayList<>();

        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");

        if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
            //One month intervals
            //reduce the end date by one day as the query is not inclusive
            DateTime actualEndDate = endDate.minusDays(1);

            //intermediate labels start on the first day of each month
            DateTime normalizedStart = startDate.withDayOfMonth(1);

            // A single month shows only its last included day. The day branch always emits at
            // least a first and a last label.
            if (totalIntervals == 1) {
                serieData.add(actualEndDate.toString(formatter));
            } else {
                serieData.add(startDate.toString(formatter));
                for (int i = 1; i < totalIntervals - 1; i++) {
                    serieData.add(normalizedStart.plusMonths(i).toString(formatter));
                }
                //we add the actual end date
                serieData.add(actualEndDate.toString(formatter));
            }
        } else {
            // The first interval ends at the start of startDate, so its state is the one at the
            // end of the previous day, and each label is shifted back one day to match.
            startDate = startDate.minusDays(1);
            endDate = endDate.minusDays(1);
            //the interval will be processed at pure number of days
            serieData.add(startDate.toString(formatter));
            for (int i = 1; i < totalIntervals - 1; i++) {
                serieData.add(startDate.plusDays(i * daysInterval).toString(formatter));
            }
            serieData.add(endDate.toString(formatter));
        }

        return new SerieBean(SerieType.LABELS.toString(), serieData);
    }

    /*
     * returns the list of states that one issue had along the intervals
     * @param issueInfo the issue with its changelog
     * @param startDate date from where we start to follow the changes
     * @param endDate day before which the changes are followed
     * @param daysInterval number of days in between each interval (-28 for months)
     */
    private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo, DateTime startDate, DateTime endDate, int daysInterval) throws HttpRequestException, IOException {
        // Replays the issue's changelog and returns a sparse list: a state is added only for
        // intervals in which something changed, plus interval 0. Each state carries its interval
        // index, the tracked values, the status, the type, the band field value and a flag saying
        // whether it counts for the chart.
        ArrayList<IssueStateBean> arrayStatesForEachInterval;

        //set it to default values
        arrayStatesForEachInterval = new ArrayList<>();
        // Starting values are those at creation; a missing value counts as 0.0.
        double storyPoints = issueInfo.getStoryPointsAtCreationBasedOnCalculationField() == null ? 0.0 : issueInfo.getStoryPointsAtCreationBasedOnCalculationField().doubleValue();
        double originalTimeEstimate = issueInfo.getOriginalTimeEstimateAtCreation() == null ? 0.0 : issueInfo.getOriginalTimeEstimateAtCreation().doubleValue();
        double remainingTimeEstimate = issueInfo.getRemainingTimeEstimateAtCreation() == null ? 0.0 : issueInfo.getRemainingTimeEstimateAtCreation().doubleValue();
        double timeSpent = issueInfo.getTimeSpentAtCreation() == null ? 0.0 : issueInfo.getTimeSpentAtCreation().doubleValue();
        int status = issueInfo.getStatusAtCreation();
        int type = issueInfo.getTypeAtCreation();
        String customValue = issueInfo.getExtraFieldAtCreation(this.fieldForBands);

        //sprint area
        boolean isSprintDataSource = dataSourceInfo.getType().equals(DataSourceType.SPRINT);
        //Will be reevaluated in below statements if it's sprint DS
        boolean isInSprint = true;

        // For sprint sources, membership starts from the sprint at creation. An issue created
        // after the start date starts outside the sprint. It gets a synthetic SPRINT event at its
        // creation time, inserted at the head of its changelog, whose new value is that sprint, so
        // the replay adds it when it appears.
        if (isSprintDataSource) {
            DateTime creationDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters());
            isInSprint = issueInfo.getSprintAtCreation() == dataSourceInfo.getSprintId();
            if (creationDate.isAfter(startDate)) {
                isInSprint = false;
                IssueChangeInfoBean issueCreationEvent = new IssueChangeInfoBean(issueInfo.getKey(), issueInfo.getCreatedDate(), "",
                        Integer.valueOf(issueInfo.getSprintAtCreation()).toString(), IssueChangeType.SPRINT);
                //Add sprint changelog item to represent creation event
                ArrayList<IssueChangeInfoBean> currentChangelog = issueInfo.getChangeLogEvents();
                currentChangelog.add(0, issueCreationEvent);
                issueInfo.setChangeLogEvents(currentChangelog);
            }
        }

        int intervalWhenItHappened = 0;
        //It represents the maximum possible date for an interval (not inclusive)
        DateTime currentIntervalEndDateTime = jiraRestService.updateDateToRemoteServerTimeZone(startDate, getRestConnectionParameters()).withTimeAtStartOfDay();
        // In month mode the first boundary moves to the first of the next month, clamped to
        // endDate. Example: start Mar 15 gives Apr 1 as the first boundary.
        if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
            //It moves to the beginning of the next month using the current date
            currentIntervalEndDateTime = currentIntervalEndDateTime.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
            //the first interval does not go beyond the end date
            if (currentIntervalEndDateTime.isAfter(endDate)) {
                currentIntervalEndDateTime = endDate;
            }
        }

        List<IssueChangeInfoBean> eventsToProcess = issueInfo.getChangeLogEvents();
        // For a closed sprint, later events are dropped so the chart freezes at closure.
        if (sprintClosureDate != null) {
            List<IssueChangeInfoBean> eventsUntilSprintClosure = new ArrayList<>(eventsToProcess.size());

            for (IssueChangeInfoBean changeLog : eventsToProcess) {
                DateTime changeTime = jiraRestService.updateDateToRemoteServerTimeZone(changeLog.getChangeTime(), getRestConnectionParameters());
                if (!changeTime.isAfter(sprintClosureDate)) {
                    eventsUntilSprintClosure.add(changeLog);
                }
            }

            eventsToProcess = eventsUntilSprintClosure;
        }

        // True when the issue already existed before the first boundary.
        boolean wasCreatedInThisInterval = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime);
        boolean wasSomethingChanged = false;
        boolean wasFullIntervalCovered = false;
        // Each event is applied to the interval that contains it. The inner loop closes intervals
        // that end before the event, emitting a state for each one that saw changes. Events must
        // be in chronological order; events after endDate are never applied because the loop stops
        // once the boundary passes endDate.
        for (IssueChangeInfoBean changeLog : eventsToProcess) {
            boolean wasProcessed = false;

            //We loop until we add to the array all the previous intervals for which there are no updates as well
            while (!wasProcessed && (currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate))) {
                // Creation inside a later interval counts as a change, so that interval gets a
                // state.
                if (!wasCreatedInThisInterval) {
                    wasCreatedInThisInterval = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime);
                    if (wasCreatedInThisInterval) {
                        wasSomethingChanged = true;
                    }
                }
                if (jiraRestService.updateDateToRemoteServerTimeZone(changeLog.getChangeTime(), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime)) {
                    //we have a change that happened in this interval
                    //we apply the change to the tracked values
                    switch (changeLog.getChangeType()) {
                        // Next-gen estimates count only when that calculation field is chosen.
                        // Classic story point changes count for "fieldStoryPoints" and for custom
                        // fields. Time fields are always tracked, and unparsable numbers become 0.
                        case STORY_POINT_ESTIMATE:
                            if (this.calculationField.equals("fieldStoryPointEstimateNextGen")) {
                                storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
                                wasSomethingChanged = true;
                            }
                            break;
                        case STORY_POINTS:
                            if (this.calculationField.equals("fieldStoryPoints") || JiraUtil.isCustomField(this.calculationField)) {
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
                        case STATUS:
                            // Status changes are resolved to a numeric status id through the base
                            // helper.
                            status = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
                            wasSomethingChanged = true;
                            break;
                        case TYPE:
                            // A blank or literal "null" new type becomes -1.
                            if (!StringUtils.isBlank(changeLog.getNewValue()) && !"null".equals(changeLog.getNewValue())) {
                                type = Integer.valueOf(changeLog.getNewValue());
                            } else {
                                type = -1;
                            }
                            wasSomethingChanged = true;
                            break;
                        case EXTRA_FIELD:
                            // A blank or literal "null" band value becomes an empty string.
                            if (!StringUtils.isBlank(changeLog.getNewValue()) && !"null".equals(changeLog.getNewValue())) {
                                customValue = changeLog.getNewValue();
                            } else {
                                customValue = "";
                            }
                            wasSomethingChanged = true;
                            break;
                        case SPRINT:
                            //sprint report post processing
                            if (isSprintDataSource) {
                                String sprintNewValue = changeLog.getNewValue();
                                if (sprintNewValue == null) {
                                    sprintNewValue = "";
                                }
                                List<String> listSprintIDsNewValue = JiraUtil.getSprintIDsAsStringArray(sprintNewValue);
                                List<String> listSprintIDsOldValue = JiraUtil.getSprintIDsAsStringArray(changeLog.getOldValue());

                                if (listSprintIDsNewValue.contains(Integer.toString(dataSourceInfo.getSprintId()))) {
                                    isInSprint = true;
                                    wasSomethingChanged = true;
                                    break;
                                } else if (listSprintIDsOldValue.contains(Integer.toString(dataSourceInfo.getSprintId()))) {
                                    isInSprint = false;
                                    wasSomethingChanged = true;
                                }
                            }
                            break;
                    }
                    wasProcessed = true;
                } else {
                    //we have no more events that will affect this interval
                    //we check if there were any changes; If there were no changes, we will let the loop to continue to the next interval
                    //we assume that since all events are chronologically sorted that there will be no future changes for the working interval
                    if (wasSomethingChanged || intervalWhenItHappened == 0) {
                        Double calculationFieldValue = (this.calculationField.equals("fieldOriginalTimeEstimate") || this.calculationField.equals("allTimeFields")) ? originalTimeEstimate : storyPoints;
                        //When searching for calculationField value in sprint DS, we check to see if the issue was added at the end of the interval
                        boolean wasCreatedAtThatTime = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime);
                        // An interval counts for the sprint only if its boundary is not before the
                        // sprint start day and the issue both existed and was in the sprint.
                        boolean isAfterSprintStart = sprintStartDate == null || !currentIntervalEndDateTime.isBefore(sprintStartDate.withTimeAtStartOfDay());
                        boolean effectiveIsInSprint = isSprintDataSource
                                ? (isInSprint && wasCreatedAtThatTime && isAfterSprintStart)
                                : wasCreatedAtThatTime;

                        arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened, calculationFieldValue, remainingTimeEstimate, timeSpent,
                                effectiveIsInSprint, status, type, customValue));
                        log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size() - 1).toString());

                        wasSomethingChanged = false;
                    }
                    //we increment the intervals and we let the cycle continue until it covers all the dates
                    intervalWhenItHappened++;

                    // Month mode advances to the first of the following month; day mode advances
                    // by the interval length.
                    if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                        //We move the date to the beginning of the first day of the next month
                        currentIntervalEndDateTime = currentIntervalEndDateTime.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();
                    } else {
                        currentIntervalEndDateTime = currentIntervalEndDateTime.plusDays(daysInterval);
                    }

                    //the last interval is clamped to the end date
                    if (currentIntervalEndDateTime.isAfter(endDate) && wasFullIntervalCovered == false) {
                        wasFullIntervalCovered = true;
                        currentIntervalEndDateTime = endDate;
                    }
                }
            }
        }

        // Emits the last pending state after all events, or the only state when no interval was
        // closed. If creation lies before the current boundary, the state takes the current
        // interval. If no interval was closed and creation falls between the first boundary and
        // endDate, the state takes the interval computed from the creation date, minus one in
        // month mode. Otherwise the state is marked as not yet created.
        if (wasSomethingChanged || intervalWhenItHappened == 0) {
            Double calculationFieldValue = (this.calculationField.equals("fieldOriginalTimeEstimate") || this.calculationField.equals("allTimeFields")) ? originalTimeEstimate : storyPoints;
            boolean wasCreatedAtThatTime = true;
            int intervalCreated = 0;

            if ((jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isBefore(currentIntervalEndDateTime))) {
                wasCreatedAtThatTime = true;
                intervalCreated = intervalWhenItHappened;
            } else {
                if ((intervalWhenItHappened == 0)
                        && (jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isAfter(currentIntervalEndDateTime)
                        && (jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()).isBefore(endDate)))) {
                    //issue was created after the end date of the first interval, but in the interval of interest
                    wasCreatedAtThatTime = true;
                    intervalCreated = Util.getIntervalNumberForDate(jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(issueInfo.getCreatedDate()), getRestConnectionParameters()), startDate, daysInterval);


                    if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                        intervalCreated--;
                    }
                } else {
                    wasCreatedAtThatTime = false;
                }
            }

            //We check to see if the interval is after the sprint start
            boolean isAfterSprintStart;
            // Sprint start is checked against the boundary of the interval the state is assigned
            // to, rebuilt from startDate and intervalCreated.
            if (sprintStartDate == null) {
                isAfterSprintStart = true;
            } else {
                DateTime base = jiraRestService.updateDateToRemoteServerTimeZone(startDate, getRestConnectionParameters()).withTimeAtStartOfDay();
                DateTime intervalBoundary;
                if (daysInterval == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                    intervalBoundary = base.plusMonths(intervalCreated).withDayOfMonth(1).withTimeAtStartOfDay();
                } else {
                    intervalBoundary = base.plusDays(intervalCreated * daysInterval);
                }
                isAfterSprintStart = !intervalBoundary.isBefore(sprintStartDate.withTimeAtStartOfDay());
            }
            boolean effectiveIsInSprint = isSprintDataSource
                    ? (isInSprint && wasCreatedAtThatTime && isAfterSprintStart)
                    : wasCreatedAtThatTime;

            arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalCreated, calculationFieldValue, remainingTimeEstimate, timeSpent,
                    effectiveIsInSprint, status, type, customValue));
            log.debug(arrayStatesForEachInterval.get(arrayStatesForEachInterval.size() - 1).toString());

        }

        return arrayStatesForEachInterval;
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

    public void setParentModule(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }

    public void setCalculationField(String calculationField) {
        this.calculationField = calculationField;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    /**
     * Converts to the server time zone, then forces the caller's year, month and day, so the
     * chosen calendar day survives a time zone shift. jiraRestService and connection parameters
     * must already be set.
     */
    public void setStartDate(DateTime startDate) throws HttpRequestException, IOException
    {
    	// enforce to use server TZ to set date for the task parameter
    	this.startDate = jiraRestService.updateDateToRemoteServerTimeZone(startDate, getRestConnectionParameters())
    			.withDate(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth())
    			.withTimeAtStartOfDay();
    }

    public DateTime getEndDate() {
        return endDate;
    }

    /**
     * Same normalization as the start date, plus one day so the end is exclusive. Example: Mar 31
     * becomes Apr 1 00:00.
     */
    public void setEndDate(DateTime endDate) throws HttpRequestException, IOException
    {
    	// enforce to use server TZ to set date for the task parameter
    	this.endDate = jiraRestService.updateDateToRemoteServerTimeZone(endDate, getRestConnectionParameters())
                .withDate(endDate.getYear(), endDate.getMonthOfYear(), endDate.getDayOfMonth())
                .withTimeAtStartOfDay().plusDays(1);
    }

    public void setBandsCalculationMethod(CumulativeFlowBandsGenerationMethod bandsCalculationMethod) {
        this.bandsCalculationMethod = bandsCalculationMethod;
    }

    /**
     * Runs the whole calculation. It resolves scope and sprint data, tries the cache and patches a
     * hit, or else runs the full calculation, then publishes the result. Progress messages for the
     * user are set at each stage.
     */
    private void doWork() throws Exception {

        setLocalizedMessageForUser("scheduled-for-processing-msg");
        String taskKey = getTaskKey();
        RestConnectionParams restConnectionParameters = getRestConnectionParameters();
        CumulativeFlowChartCacheBean cachedBean = null;
        CumulativeFlowChartBean resultBean = null;
        String resultsKey = null;
        //we store the date of now in order to decide to remove data that goes beyond this day
        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());

        //If the end date has passed and data should still be displayed, the calculation goes until today
        DateTime endDateToUseForCalculation = continueToDisplayDataIfEndDatePassed && endDate.isBefore(currentDate) ? currentDate.plusDays(1).withTimeAtStartOfDay() : endDate;

        // True for month mode when the first and last included days are in the same month; such
        // results are never written to the cache.
        boolean isSingleMonthInterval = intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH
                && Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), endDateToUseForCalculation.minusDays(1).withDayOfMonth(1).withTimeAtStartOfDay()).getMonths() == 0;

        log.debug("Running task for getting cumulative flow chart data. useDbCaching = " + useDbCaching +
                "; cacheDeletionThreshold = " + cacheDeletionThreshold);


        // Board and sprint sources take the board's filter id. Cloud sprint calls later parse it
        // as an integer.
        if (dataSourceInfo.getType().equals(DataSourceType.BOARD) || dataSourceInfo.getType().equals(DataSourceType.SPRINT)) {
            dataSourceInfo.setFilterId(jiraRestService.getIdOfFilterForAgileBoard(dataSourceInfo.getBoardId(), restConnectionParameters).toString());
        }

        //we build the JQL used to get the base scope of issues
        String baseJQL = dataSourceInfo.buildBaseJQL(jiraRestService, getRestConnectionParameters());

        // On cloud, sprint sources that include subtasks OR in the subtasks of the sprint's parent
        // issues. This happens only when a sprint field id is known and parents exist.
        if (isCloudEnvironment() && dataSourceInfo.getType().equals(DataSourceType.SPRINT) && dataSourceInfo.getIncludeSubTasks() && dataSourceInfo.getSprintId() != null) {
            //include the subtasks of the sprint's parent issues
            if (StringUtils.isNotBlank(dataSourceInfo.getSprintCustomFieldId())) {
                List<String> parentKeys = jiraRestService.getParentIssueKeysFromSprint(dataSourceInfo.getSprintId(), Integer.parseInt(dataSourceInfo.getFilterId()), Collections.emptyList(), dataSourceInfo.getSprintCustomFieldId(), restConnectionParameters);
                if (!parentKeys.isEmpty()) {
                    String subtaskJQL = "parent IN (" + Util.getListElementsSeparatedByComma(parentKeys) + ") AND issuetype IN subtaskIssueTypes()";
                    baseJQL = "(" + baseJQL + ") OR (" + subtaskJQL + ")";
                }
            }
        }

        // Applied after the subtask clause, so the extra filter narrows both parts.
        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
        }

        // A fresh value map is created each run; it stays null for other band methods, and only
        // BY_EXTRA_FIELD code reads it.
        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
            mapWithUniqueListOfExtraFieldValuesAndStringValue = new HashMap<>();
        }

        // A completion date turns into sprintClosureDate, which later cuts events and points and
        // is part of the cache key.
        SprintInfoBean sprintInfo = getSprintInfo(restConnectionParameters);
        if (sprintInfo != null && sprintInfo.getCompleteDate() != null) {
            this.sprintClosureDate = jiraRestService.updateDateToRemoteServerTimeZone(sprintInfo.getCompleteDateAsDateTime(), restConnectionParameters);
        }

        //we use the cache to store the results of our queries
        try {
            log.debug("Trying to get data from cache");

            //the bands that do not depend on the issues are determined before reading the cache
            if (mapStatusesOfChartBands == null
                    && !bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES)
                    && !bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
                this.mapStatusesOfChartBands = determineStatusesForEachBand(this.bandsCalculationMethod, null, null, restConnectionParameters);
            }

            String bandsConcatenatedStatusIdsEncoded = bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES) || bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD) ? "" : getConcatenatedListsOfEncodedBandStatuses(mapStatusesOfChartBands);
            resultsKey = generateKeyForCache(baseJQL, calculationField, startDate, endDateToUseForCalculation, intervalsLength, bandsCalculationMethod, bandsConcatenatedStatusIdsEncoded, jiraRestService.getJiraDeploymentType(restConnectionParameters));
            log.debug("Cache results key is: " + resultsKey);

            // Entries are looked up per cloud region and key.
            Optional<Object> optResult = resultsCacheService.getResult(restConnectionParameters.getCloudRegion(), resultsKey);
            if (optResult.isPresent()) {
                cachedBean = (CumulativeFlowChartCacheBean) optResult.get();
                long cacheCreationDate = cachedBean.getDateWhenCacheDataWasStoredInMilliseconds();

                // An entry older than the threshold is deleted and the full calculation runs. A
                // threshold of 0 or less disables this check.
                if (cacheDeletionThreshold > 0 && cacheCreationDate < cacheDeletionThreshold) {
                    try {
                        //we cleanup the entry in the cache
                        setLocalizedMessageForUser("backend-clearing-cache-data-msg");
                        log.debug("Cleared " + resultsCacheService.deleteResult(restConnectionParameters.getCloudRegion(), resultsKey) + " cached entries for key: " + resultsKey);
                        cachedBean = null;
                    } catch (Exception e1) {
                        log.error("Unable to delete cache result entry for key: " + resultsKey, e1);
                    }
                } else {

                    //we create a copy of the main series from the cache
                    CumulativeFlowChartCacheBean initialCachedBean = new CumulativeFlowChartCacheBean(cachedBean);
                    boolean wasThereAnyIssueRemovedFromJira = false;
                    log.debug("Found data in cache: " + cachedBean);

                    setLocalizedMessageForUser("backend-cache-data-found-processing-latest-changes-msg");

                    //we calculate the date until which the cached data is used; the last cached intervals are recalculated
                    int numberOfCompletedIntervalsInCache = cachedBean.getListSeriesInDisplayOrder().get(0).getData().size() - 2;
                    DateTime dateUntilCacheDataIsUsed;
                    if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                        dateUntilCacheDataIsUsed = startDate.withDayOfMonth(1).plusMonths(numberOfCompletedIntervalsInCache);
                    } else {
                        dateUntilCacheDataIsUsed = startDate.plusDays(this.intervalsLength * numberOfCompletedIntervalsInCache);
                    }

                    log.debug("Date Until Cache Data Exists = " + dateUntilCacheDataIsUsed);

                    //we get the current list of IDs for filter
                    long start = System.currentTimeMillis();
                    log.debug("Getting the current list of issue IDs...");
                    // Fetches the current scope; for epic sources this also refreshes the
                    // remembered child keys.
                    List<Integer> listOfIDsFromCurrentFilterResult = getCurrentIssueIDsForDataSource(baseJQL, restConnectionParameters);
                    long end = System.currentTimeMillis();
                    log.debug("Time to get the current list of issue IDs... " + (end - start) + " ms");

                    List<Integer> listIssuesAdded = new ArrayList<>();
                    String issuesIDsEncodedCurrent = EncoderIntegersList.encodeListOfUniqueIntegers(listOfIDsFromCurrentFilterResult);
                    // Comparing the encoded strings first avoids decoding when the scope has not
                    // changed.
                    if (!cachedBean.getIssuesIDsEncoded().equals(issuesIDsEncodedCurrent)) {
                        log.debug("Detected some issue that were added or removed.");
                        //in order to get the difference between what we have in the cache and the current list of IDs, we decode the list of IDs from the cache
                        List<Integer> listOfIDsFromCachedFilterResult = EncoderIntegersList.decodeStringToListOfUniqueIntegers(cachedBean.getIssuesIDsEncoded());
                        log.debug("Encoded list of IDs from current filter: " + issuesIDsEncodedCurrent);
                        log.debug("Encoded list of IDs from cache: " + cachedBean.getIssuesIDsEncoded());

                        //we search the list of the issues that were removed (listOfIDsFromCachedFilterResult - listOfIDsFromCurrentFilterResult)
                        List<Integer> listToProcess = new ArrayList<>();
                        listToProcess.addAll(listOfIDsFromCachedFilterResult);
                        listToProcess.removeAll(listOfIDsFromCurrentFilterResult);

                        if (!listToProcess.isEmpty()) {
                            //check to see if issues were removed from JIRA
                            if (HelpersWsOp.wereAnyIssuesRemovedFromJira(listToProcess, jiraRestService, log, isCloudEnvironment(), restConnectionParameters)) {
                                wasThereAnyIssueRemovedFromJira = true;
                                cachedBean = null;
                            }

                            if (!wasThereAnyIssueRemovedFromJira) {
                                //Sprint report post processing
                                if (dataSourceInfo.getType().equals(DataSourceType.SPRINT)) {
                                    log.debug("Sprint data source: invalidating cache due to issues removed from sprint: " + listToProcess);
                                    cachedBean = null;
                                } else {
                                /*
                                 * we get the cumulative flow series for the removed issues
                                 * and we subtract them from the values in the cache
                                 */
                                    CumulativeFlowChartCacheBean beanMainSeriesRemoved = getMainSeriesForCumulativeFlowChart(baseJQL, FilteringType.LIST_OF_ISSUE_IDs,
                                            calculationField, startDate, endDateToUseForCalculation, intervalsLength, listToProcess, bandsCalculationMethod, restConnectionParameters);

                                    log.debug("Detected issues that were removed: " + listToProcess);
                                    log.debug("The series for removed issues were:");
                                    for (SerieBean serie : beanMainSeriesRemoved.getListSeriesInDisplayOrder()) {
                                        log.debug(serie.toString());
                                    }
                                    log.debug("Encoded list if issue IDs is: " + beanMainSeriesRemoved.getIssuesIDsEncoded());

                                    //remove the data for these issues from the cache
                                    cachedBean.mergeWith(beanMainSeriesRemoved, MergeType.MINUS);
                                    log.debug("Merged issues that were removed.");
                                    log.debug("The series after merging the removed issues were:");
                                    for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                                        log.debug(serie.toString());
                                    }
                                    log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                                }
                            }
                        }

                        /*
                         * we search the list of the issues that were added (listOfIDsFromCurrentFilterResult - listOfIDsFromCachedFilterResult),
                         * calculate their series and add them to the values in the cache
                         */
                        if (!wasThereAnyIssueRemovedFromJira && cachedBean != null) {
                            listToProcess.clear();
                            listToProcess.addAll(listOfIDsFromCurrentFilterResult);
                            listToProcess.removeAll(listOfIDsFromCachedFilterResult);

                            listIssuesAdded.addAll(listToProcess);
                            if (!listToProcess.isEmpty()) {
                                //get the series of cumulative values for the issues that were added
                                //stored on listToProcess between the start date and the end date
                                CumulativeFlowChartCacheBean beanMainSeriesAdded = getMainSeriesForCumulativeFlowChart(baseJQL, FilteringType.LIST_OF_ISSUE_IDs,
                                        calculationField, startDate, endDateToUseForCalculation, intervalsLength, listToProcess, bandsCalculationMethod, restConnectionParameters);

                                log.debug("Detected issues that were added: " + listToProcess);
                                log.debug("The series for added issues were:");
                                for (SerieBean serie : beanMainSeriesAdded.getListSeriesInDisplayOrder()) {
                                    log.debug(serie.toString());
                                }
                                log.debug("Encoded list if issue IDs is: " + beanMainSeriesAdded.getIssuesIDsEncoded());

                                //add the new data to the cache
                                cachedBean.mergeWith(beanMainSeriesAdded, MergeType.PLUS);
                                log.debug("Merged issues that were added.");
                                log.debug("The series after merging the added issues were:");
                                for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                                    log.debug(serie.toString());
                                }
                                log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                            }
                        }
                    }

                    if (!wasThereAnyIssueRemovedFromJira && cachedBean != null) {
                        /*
                         * after removing the issues that were deleted and adding the new issues,
                         * we recalculate the series for the issues updated from "dateUntilCacheDataIsUsed" on
                         * and concatenate them to the cached data
                         */
                        log.debug("Check to see if there were issues updated after this date: " + dateUntilCacheDataIsUsed);
                        // Issues updated or created since dateUntilCacheDataIsUsed are recomputed
                        // from that date to the end, so changes to issues already in the cache
                        // reach the recent intervals.
                        CumulativeFlowChartCacheBean beanMainSeriesForUpdatedIssues = getMainSeriesForCumulativeFlowChart(baseJQL, FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE,
                                calculationField, dateUntilCacheDataIsUsed, endDateToUseForCalculation, intervalsLength, null, bandsCalculationMethod, restConnectionParameters);
                        log.debug("The series for updated issues were:");
                        for (SerieBean serie : beanMainSeriesForUpdatedIssues.getListSeriesInDisplayOrder()) {
                            log.debug(serie.toString());
                        }
                        log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

						/*The above series need to be first made relative to their first element
						 * in order to be added to the latest cached data
						 */
                        beanMainSeriesForUpdatedIssues.transformDataSeriesInDifferenceRelativeToTheFirstElement();

                        log.debug("The series for updated issues after relative transformation were:");
                        for (SerieBean serie : beanMainSeriesForUpdatedIssues.getListSeriesInDisplayOrder()) {
                            log.debug(serie.toString());
                        }
                        log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

                        //merge the series that were partially updated with the data from the cache
                        cachedBean.concatenateBeanSeries(beanMainSeriesForUpdatedIssues);
                        log.debug("The series for updated issues were concatenated");

                        //update the list of issue IDs that will be used every time when the cache is used
                        cachedBean.setIssuesIDsEncoded(issuesIDsEncodedCurrent);
                        log.debug("The series after concatenation of updated issues were:");
                        for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                            log.debug(serie.toString());
                        }
                        log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());

                        // All-zero series are removed only when the band list is known to be
                        // complete: statuses without a board, issue types or extra-field values.
                        // This matches the full calculation path.
                        if ((bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES)
                                && (dataSourceInfo.getBoardId() == null || dataSourceInfo.getBoardId() < 1))
                                || bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE)
                                || bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
                            cachedBean.removeSeriesWithAllElementsZero();
                        }

                        //we prepare the data to be used for the final results
                        resultBean = buildCompleteChartBeanFromCachedData(new CumulativeFlowChartCacheBean(cachedBean));
                        //mark the cache entry with the current time
                        cachedBean.setDateWhenCacheDataWasStoredInMilliseconds(DateTime.now().getMillis());
                        // The entry is written back only when its content changed and the chart is
                        // not a single month.
                        if (!cachedBean.hasSameContentAs(initialCachedBean, false) && !isSingleMonthInterval) {
                            try {
                                resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, cachedBean);
                                log.debug("Successfully updated cache entry for key: " + resultsKey);
                                log.debug("The series were:");
                                for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                                    log.debug(serie.toString());
                                }
                                log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                            } catch (Exception e1) {
                                log.error("Error updating the cached results for key:" + taskKey, e1);
                            }
                        }
                    }
                }
            } else {
                log.info("No valid data in cache.");
            }

        } catch (Exception e) {
            log.error("Error retrieving cached results for key: " + resultsKey, e);
            cachedBean = null;
        }

        //when there is no data in the cache, we will do the normal calculation
        if (cachedBean == null) {
            log.info("No cached data. Trying to get it normally...");
            setLocalizedMessageForUser("backend-processing-data-might-take-long-msg");

            final CumulativeFlowChartCacheBean beanMainSeries = getMainSeriesForCumulativeFlowChart(baseJQL, FilteringType.ISSUE_FILTER, calculationField,
                    startDate, endDateToUseForCalculation, intervalsLength, null, bandsCalculationMethod, restConnectionParameters);

            //Remove series only when we know with certainty that we have all statuses not included in bands
            if ((bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES)
                    && (dataSourceInfo.getBoardId() == null || dataSourceInfo.getBoardId() < 1))
                    || bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE)
                    || bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
                beanMainSeries.removeSeriesWithAllElementsZero();
            }

            beanMainSeries.setDateWhenCacheDataWasStoredInMilliseconds(DateTime.now().getMillis());
            resultBean = buildCompleteChartBeanFromCachedData(new CumulativeFlowChartCacheBean(beanMainSeries));

            // Results are stored only when the start day has already begun and the chart is not a
            // single month.
            if (startDate.withTimeAtStartOfDay().isBefore(DateTime.now()) && !isSingleMonthInterval) {
                //we finished the calculation and now we store the results into cache
                try {
                    resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, beanMainSeries);
                    log.debug("Successfully inserted cache result for key: " + resultsKey);
                    log.debug("The series were:");
                    for (SerieBean serie : beanMainSeries.getListSeriesInDisplayOrder()) {
                        log.debug(serie.toString());
                    }
                    log.debug("Encoded list if issue IDs is: " + beanMainSeries.getIssuesIDsEncoded());
                } catch (Exception e1) {
                    log.error("Error caching results for key:" + taskKey, e1);
                }
            }
        }

        // Publishing the bean makes it visible to getResult.
        chartResultData.set(resultBean);
    }

    /**
     * Turns cached series into the displayed chart. It cuts the series at today or sprint closure
     * and gives extra-field bands readable names. It converts time fields to hours, merges bands
     * with equal names and adds the X-axis labels.
     */
    private CumulativeFlowChartBean buildCompleteChartBeanFromCachedData(CumulativeFlowChartCacheBean cachedBean) throws HttpRequestException, IOException {
        DateTime currentDate = jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), getRestConnectionParameters());
        //the total numbers of intervals in order to be able to calculate completely the data of the chart
        int totalIntervalsTillTheCompleteDate = getTotalIntervalsTillTheCompleteDate(startDate, continueToDisplayDataIfEndDatePassed && endDate.isBefore(currentDate) ? currentDate.plusDays(1).withTimeAtStartOfDay() : endDate, intervalsLength);

        int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;
        // Counts the points to keep in the same way as getMainSeriesForCumulativeFlowChart, but
        // month mode here adds 2 instead of 1.
        if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
            if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                totalIntervalsTillRelativeDay = 2 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), currentDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
            } else {
                totalIntervalsTillRelativeDay = 2 + Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays() / intervalsLength;
            }

        } else if (startDate.isAfter(currentDate)) {
            totalIntervalsTillRelativeDay = 1;
        }

        if (sprintClosureDate != null) {
            int totalIntervalsTillClosure;

            if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
                totalIntervalsTillClosure = 2 + Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), sprintClosureDate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
            } else {
                totalIntervalsTillClosure = 2 + Days.daysBetween(startDate.withTimeAtStartOfDay(), sprintClosureDate.withTimeAtStartOfDay()).getDays() / intervalsLength;
            }

            totalIntervalsTillRelativeDay = Math.min(totalIntervalsTillRelativeDay, totalIntervalsTillClosure);
        }

        //When extra field bands are used, we need to replace the name
        List<String> listUserAccountsToRetrieve = new ArrayList<String>();
        Map<String, String> mapFieldValuesNotFoundDuringIssueProcessing = new HashMap<String, String>();
        // For extra-field bands, the label gathered during issue processing wins. Otherwise the
        // name is resolved by field type: priorities and resolutions are loaded once, options are
        // looked up one by one, users are collected for one batch request and array values use
        // three fixed codes.
        for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
            if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
                String serieName = serie.getName();
                serieName = mapWithUniqueListOfExtraFieldValuesAndStringValue.get(serieName);
                if (StringUtils.isNotBlank(serieName)) {
                    serie.setName(serieName);
                } else {
                    //values without a known label are resolved depending on the field type
                    switch (fieldForBandsType) {
                        case "priority":
                            // An empty lookup map means nothing has been loaded yet, so priorities
                            // are fetched only once per call.
                            if (mapFieldValuesNotFoundDuringIssueProcessing.isEmpty()) {
                                //Loads all system priorities
                                jiraRestService.getJiraPriorities(getRestConnectionParameters()).forEach(jiraPriorityBean -> mapFieldValuesNotFoundDuringIssueProcessing.put(String.valueOf(jiraPriorityBean.getId()), jiraPriorityBean.getName()));
                            }
                            break;
                        case "resolution":
                            if (mapFieldValuesNotFoundDuringIssueProcessing.isEmpty()) {
                                //Loads all system resolutions
                                mapFieldValuesNotFoundDuringIssueProcessing.putAll(jiraRestService.getJiraResolutions(getRestConnectionParameters()));
                            }
                            break;
                        case "option":
                            // A series named "N/A" keeps that name; an option whose lookup returns
                            // nothing is named "N/A".
                            if (!serie.getName().equals("N/A")) {
                                //this field type is native select boxes
                                String optionName = jiraRestService.getCustomFieldOptionById(serie.getName(), getRestConnectionParameters());
                                mapFieldValuesNotFoundDuringIssueProcessing.put(serie.getName(), optionName == null ? "N/A" : optionName);
                            }
                            break;
                        case "user":
                            // "Unassigned" stays as it is; other user ids are resolved together
                            // after the loop.
                            if (!serie.getName().equals("Unassigned")) {
                                listUserAccountsToRetrieve.add(serie.getName());
                            }
                            break;
                        case "array":
                            switch (serie.getName()) {
                                case "1000":
                                    mapFieldValuesNotFoundDuringIssueProcessing.put(serie.getName(), "Negative");
                                    break;
                                case "2000":
                                    mapFieldValuesNotFoundDuringIssueProcessing.put(serie.getName(), "Neutral");
                                    break;
                                case "3000":
                                    mapFieldValuesNotFoundDuringIssueProcessing.put(serie.getName(), "Positive");
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    serieName = mapFieldValuesNotFoundDuringIssueProcessing.get(serie.getName());
                    if (StringUtils.isNotBlank(serieName)) {
                        serie.setName(serieName);
                    }
                }
            }
            // Every series is cut at the same point count, whatever the band method.
            serie.dropDataAfterIndex(totalIntervalsTillRelativeDay);
        }

        //By resolving the users after the loop, we get the full map of id -> names in one api hit
        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD) && !listUserAccountsToRetrieve.isEmpty()) {
            Map<String, String> mapUserDetails = jiraRestService.getUsersById(listUserAccountsToRetrieve, getRestConnectionParameters());
            for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                String name = mapUserDetails.get(serie.getName());
                if (StringUtils.isNotBlank(name)) {
                    serie.setName(name);
                }
            }
        }


        boolean wasTransformedToHours = false;
        List<SerieBean> seriesTransformedInHours = new ArrayList<>();
        //transform in hours only if necessary
        if (this.calculationField.equals("fieldOriginalTimeEstimate") || this.calculationField.equals("allTimeFields")) {
            wasTransformedToHours = true;

            for (SerieBean serie : cachedBean.getListSeriesInDisplayOrder()) {
                SerieBean newSerieTransformedInHours = new SerieBean(serie.getName(), serie.getData());
                if (!isAzureEnvironment()) { // No need to convert
                    newSerieTransformedInHours.transformInHours();
                }
                seriesTransformedInHours.add(newSerieTransformedInHours);
            }
        }

        boolean wasMerged = false;
        List<SerieBean> seriesMergedByName = new ArrayList<>();
        //when custom field values are used for bands, we will merge all the series that have the same name
        //by summing their values
        if (bandsCalculationMethod.equals(CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD)) {
            wasMerged = true;
            List<String> listSerieNamesAdded = new ArrayList<>();
            for (SerieBean serie : wasTransformedToHours ? seriesTransformedInHours : cachedBean.getListSeriesInDisplayOrder()) {
                SerieBean serieToAdd = new SerieBean(serie);
                //we search if the serie we want to add has the same name as a serie that was already added
                int indexOf = listSerieNamesAdded.indexOf(serieToAdd.getName());
                if (indexOf >= 0) {
                    seriesMergedByName.get(indexOf).mergeByAddingElementsOfSerie(serieToAdd);
                } else {
                    seriesMergedByName.add(serieToAdd);
                    listSerieNamesAdded.add(serieToAdd.getName());
                    log.debug(serieToAdd.toString());
                }
            }
        }


        //we build the labels either until present date or until final end date depending on checkbox value
        DateTime lastDateInChart = endDate;
        // Labels run to tomorrow 00:00 when display continues past an end date that has passed,
        // which matches the calculation range set in doWork.
        if (continueToDisplayDataIfEndDatePassed && lastDateInChart.isBefore(currentDate)) {
            lastDateInChart = currentDate.plusDays(1).withTimeAtStartOfDay();
        }

        SerieBean serieOxLabels = calculateSerieLabels(startDate, lastDateInChart, totalIntervalsTillTheCompleteDate, intervalsLength);


        // Merged series take priority, then hour-converted series, then the cached ones.
        List<SerieBean> seriesToUse = wasTransformedToHours ? seriesTransformedInHours : cachedBean.getListSeriesInDisplayOrder();
        if (wasMerged) {
            seriesToUse = seriesMergedByName;
        }

        CumulativeFlowChartBean result = new CumulativeFlowChartBean(serieOxLabels, seriesToUse);
        result.setIssuesIDsEncoded(cachedBean.getIssuesIDsEncoded());
        return result;
    }

    /**
     * Month mode counts the months from the start month to the month of the last included day,
     * plus one. Example: Jan 15 to an exclusive Apr 1 gives 2 + 1 = 3. Day mode uses 1 + days /
     * interval, plus one more for a remainder. Example: 21 days with 7 gives 4, and 19 days with 7
     * also gives 4.
     */
    private int getTotalIntervalsTillTheCompleteDate(DateTime startDate, DateTime endDate, int intervalDays) {

        if (intervalDays == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {

            return Months.monthsBetween(startDate.withDayOfMonth(1).withTimeAtStartOfDay(), endDate.minusDays(1).withDayOfMonth(1).withTimeAtStartOfDay()).getMonths() + 1;

        } else {
            //we add 1 to include the first day
            int totalIntervalsTillTheCompleteDate = 1 + Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() / intervalDays;

            if (Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() % intervalDays > 0)
                totalIntervalsTillTheCompleteDate++;

            return totalIntervalsTillTheCompleteDate;
        }
    }

    /**
     * This method returns all the issue IDs from the filter in order to easily compare them.
     * If user selected Epics source, we make special processing to retrieve epic children
     */
    private List<Integer> getCurrentIssueIDsForDataSource(String filterJQL, RestConnectionParams params) throws IOException, HttpRequestException {
        // Epic sources with subtasks use a dedicated call; a fresh key list is passed so nothing
        // from an earlier computation carries over into it.
        if (dataSourceInfo.getType() == DataSourceType.EPICS && dataSourceInfo.getIncludeSubTasks()) {
            //we need to reset any list which was filled in the past
            listEpicChildrenKeys = new ArrayList<>();
            return jiraRestService.getIssueIDsFromFilterIncludingSubTasks(filterJQL, isCloudEnvironment(), listEpicChildrenKeys, params);
        }

        return jiraRestService.getIssueIDsFromFilter(filterJQL, isCloudEnvironment(), params);
    }

    /*
     * builds the cache key from the chart parameters; the JQL and band statuses are hashed with MD5
     */
    private String generateKeyForCache(String baseJQL, String calculationField, DateTime startDate, DateTime endDate, int intervalsLength, CumulativeFlowBandsGenerationMethod bandsGenerationMethod, String bandsConcatenatedStatusIdsEncoded, JiraDeploymentType deploymentType) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder(256);
        final String separator = "|";

        if (deploymentType == JiraDeploymentType.CLOUD || deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
            result.append(getRestConnectionParameters().getJiraBaseUrl());
            result.append("|");
        }

        result.append(TaskCumulativeGetFlowDiagramChartData.class.getSimpleName());
        result.append("|");
        result.append(calculationField);
        result.append("|");
        result.append(startDate.toString());
        result.append("|");
        if (intervalsLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH) {
            result.append(endDate.toString());
            result.append("|");
        }
        result.append(intervalsLength);
        if (sprintClosureDate != null) {
            result.append("|");
            result.append(sprintClosureDate.toString());
        }
        result.append("|");
        result.append(bandsGenerationMethod.getValue());

        result.append("|");
        // Azure scopes hash the team id for team sources and the query id otherwise; other
        // deployments hash the board id.
        if (deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
            result.append(Util.generateMD5HashForString((dataSourceInfo.getType() == DataSourceType.AZURE_TEAM ? dataSourceInfo.getTeamId() : dataSourceInfo.getQueryId()) + "|" + baseJQL + "|" + bandsConcatenatedStatusIdsEncoded));
        } else {
            result.append(Util.generateMD5HashForString(dataSourceInfo.getBoardId() + "|" + baseJQL + "|" + bandsConcatenatedStatusIdsEncoded));
        }
        result.append("|");
        result.append(dataSourceInfo.getIncludeSubTasks());

        result.append("|");
        result.append(fieldForBands);
        result.append("|");

        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            result.append(Util.generateMD5HashForString(extraFilteringJQL));
            result.append("|");
        }

        // A fixed suffix, plus another one for Azure sources; changing it makes every earlier
        // entry unreachable.
        result.append("v08");
        if (dataSourceInfo.isAzureDataSource()) {
            result.append("a1");
        }

        // Keys longer than 255 characters are cut, so only their first 255 characters tell entries
        // apart.
        return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
    }

    public void setContinueToDisplayDataIfEndDatePassed(boolean continueToDisplayDataIfEndDatePassed) {
        this.continueToDisplayDataIfEndDatePassed = continueToDisplayDataIfEndDatePassed;
    }

    /**
     * Epoch milliseconds; cached entries stored before it are deleted. A value of 0 or less
     * disables deletion.
     */
    public void setCacheDeletionThreshold(long cacheDeletionThreshold) {
        this.cacheDeletionThreshold = cacheDeletionThreshold;
    }

    public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setFieldForBands(String fieldForBands) {
        this.fieldForBands = fieldForBands;
    }

    public void setFieldForBandsType(String fieldForBandsType) {
        this.fieldForBandsType = fieldForBandsType;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }
}
