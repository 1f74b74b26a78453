/*
 * Computes the series for a release burnup/burndown chart as a background task and publishes the
 * finished BurnChartBean for getResult to read. Execution runs doWork, which resolves the done
 * statuses and then takes one of two paths. It either refreshes a cached series set incrementally
 * (subtracting issues that left the query, adding new ones, appending changes since the last
 * complete interval) or rebuilds it with getMainSeriesForReleaseBurnUpAndBurnDownChart, which
 * replays each issue's change log into per-interval states. buildCompleteBurnChartFromCachedData
 * then derives the ideal, remaining, forecast and label series. The services, dataSourceInfo,
 * dates, calculationField and doneCriteria must be set before execution.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.EncoderIntegersList;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.BusinessLogic;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.BurnChartBean;
import com.teltetro.great.gadgets.common.ws.beans.BurnChartCachedBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.PreviousVelocityCalculationResultBean;
import com.teltetro.great.gadgets.common.ws.beans.SerieBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.FilteringType;
import com.teltetro.great.gadgets.common.ws.enums.IdealSeriesCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.MergeType;
import com.teltetro.great.gadgets.common.ws.enums.SerieType;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that asynchronously computes the data for the release burnup/burndown chart.
 * The result can be requested later by using the task key.
 */
public class TaskGetReleaseChartData extends TaskBase {
  private final static Logger log = LoggerFactory.getLogger(TaskGetReleaseChartData.class);

  /**
   * Source of every remote query in this task: issues, change logs, statuses, field IDs, and the
   * remote server's time zone used for "now".
   */
  private JiraRestService jiraRestService;
  /**
   * Keeps series between runs under the key from generateKeyForCache, separated by the
   * connection's cloud region.
   */
  private ResultsCacheService resultsCacheService;
  private WsModuleGadgetServices parentModule;

  /**
   * Interval boundaries are counted from startDate in steps of sprintDuration days. endDate is
   * exclusive for display, since the reported end date and the last label are shifted one day back
   * from it.
   */
  private DateTime startDate, endDate;

  /**
   * Part of the task key and forwarded to each series computation.
   */
  private Integer boardId;

  private String teamId;

  /**
   * Chooses where the done status IDs come from in doWork: the system's Done category, the
   * statuses in listSelectedStatusesIds, or otherwise the agile board. It must be non-null,
   * because doWork calls equals on it.
   */
  private DoneCriteria doneCriteria;

  /**
   * Length of one chart interval in days and the divisor of all interval arithmetic, so it must be
   * at least 1. A value of 1 switches the ideal lines to the weekend-aware variants.
   */
  private int sprintDuration;

  /**
   * One of the keys handled in getMainSeriesForReleaseBurnUpAndBurnDownChart ("fieldStoryPoints",
   * "fieldStoryPointEstimateNextGen", "fieldOriginalTimeEstimate", "fieldIssueCount",
   * "allTimeFields") or a custom field ID. The two time-based keys make velocities and messages
   * use time formatting, and outside Azure they convert the output series to hours.
   */
  private String calculationField;

  /**
   * When true and the release end has passed, calculation runs up to the start of tomorrow instead
   * of endDate. Clickable links also stay available, and the forecast is not switched off for a
   * finished release.
   */
  private boolean displayDataAfterReleaseEndDate = false;

  /**
   * When true, doWork looks up, refreshes and stores series in resultsCacheService. When false,
   * every run rebuilds the series from the issue data.
   */
  private boolean useDbCaching = true;

  /**
   * Enables the velocity, the ETA and the forecast burned, remaining and burndown series in
   * buildCompleteBurnChartFromCachedData.
   */
  private boolean displayForecast = false;

  /**
   * Adds the projected scope line up to endDate, based on the scope change per interval.
   */
  private boolean showForecastScope = false;

  /**
   * Number of completed intervals the historical velocity is averaged over; 0 averages from the
   * first point of the burned series.
   */
  private int forecastVelocityIntervals = 0;

  /**
   * A value above 0 replaces the historical velocity. Time-based fields take it as hours and scale
   * it by 3600 (hours to seconds) before use.
   */
  private float forecastUserProvidedVelocityValue = 0f;

  /**
   * Completed intervals used for the historical scope change rate, with the same 0 rule as
   * forecastVelocityIntervals.
   */
  private int scopeForecastIntervals = 0;

  /**
   * Null means the scope change rate comes from the scope series. Any non-null value, including 0
   * or a negative number, is used as the change per interval.
   */
  private Float scopeForecastUserProvidedVelocityValue = null;

  /**
   * When true, the ETA simulation adds the daily scope change to the remaining work, and the
   * forecast scope series is rebuilt to reach the ETA point.
   */
  private boolean cbConsiderScopeForecast = false;

  /**
   * Used as the ideal-line scope only with IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE.
   */
  private float userProvidedScopeValue = 0f;

  /**
   * Picks the scope the ideal lines start from: the first scope point, the latest scope point
   * within the chart, or userProvidedScopeValue. BY_CURRENT_SCOPE also lets the forecast burndown
   * start from the forecast scope.
   */
  private IdealSeriesCalculationMethod idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CURRENT_SCOPE;

  /**
   * Epoch milliseconds; a cached entry stored earlier than this is deleted and rebuilt. A value of
   * 0 or below disables the check.
   */
  private long cacheDeletionThreshold = -1;

  /**
   * Describes the issue source. It builds the base JQL and supplies the type, filter ID,
   * include-sub-tasks flag, and the query strings and keys hashed into the task key.
   */
  private DataSourceInfoBean dataSourceInfo;

  /**
   * Extra JQL ANDed with the base query for the series, the cache key and the clickable links;
   * blank means no extra condition.
   */
  private String extraFilteringJQL = "";

  /**
   * Status IDs chosen for DoneCriteria.SPECIFIC_STATUSES; each is expanded to every status with
   * the same name.
   */
  private List<Integer> listSelectedStatusesIds = new ArrayList<>();

  /**
   * When true, each issue's final scope and burned contribution is logged as CSV at info level.
   */
  private boolean isUrlWhitelistedForLogResultDataForDebug = false;

  /**
   * Comma-separated fix version names. When non-blank, contributions are limited by membership in
   * these versions, the JQL gains a fixVersion clause, and the cache key hash includes this value.
   */
  private String fixVersionsToTrack;

  /**
   * Parent keys whose sub-tasks are fetched for epics with sub-tasks. A full fetch or
   * getCurrentIssueIDsForDataSource fills it, and the incremental "updated after date" fetch reads
   * it.
   */
  private List<String> listEpicChildrenKeys = new ArrayList<>();

  /**
   * Null until doWork completes, then the finished chart; the AtomicReference makes the value set
   * by the worker visible to getResult on another thread.
   */
  private AtomicReference<BurnChartBean> burnChart = new AtomicReference<>();


  /**
   * Builds the task's identity from every parameter that affects the output, joined by "|". The
   * base URL leads only in cloud environments. The JQL string, query ID, extra JQL, epic keys and
   * initiative keys are folded into one hash by Util.generateMD5HashForStrings, whose
   * NoSuchAlgorithmException is rethrown unchecked.
   */
  @Override
  public String getTaskKey() {
    try {
      return (this.isCloudEnvironment() ? this.getRestConnectionParameters().getJiraBaseUrl() : "") + "|"
          + dataSourceInfo.getType().toString() + "|"
          + dataSourceInfo.getBoardId() + "|"
          + dataSourceInfo.getFilterId() + "|"
          + dataSourceInfo.getIncludeSubTasks() + "|"
          + startDate + "|"
          + endDate + "|"
          + calculationField + "|"
          + sprintDuration + "|" + forecastVelocityIntervals + "|"
          + forecastUserProvidedVelocityValue + "|" + showForecastScope + "|" + cbConsiderScopeForecast + "|"
          + scopeForecastUserProvidedVelocityValue + "|"
          + displayDataAfterReleaseEndDate + "|" + displayForecast + "|"
          + idealSeriesCalculationMethod.getKey() + "|" + userProvidedScopeValue + "|"
          + cacheDeletionThreshold + "|" + doneCriteria  + "|" + boardId + "|" +
          Util.getListOfIntegerElementsSeparatedByComma(listSelectedStatusesIds) + "|" +
          Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), dataSourceInfo.getQueryId(),
          extraFilteringJQL, dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys()) + "|" + fixVersionsToTrack;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Base URL of the connection this task queries.
   */
  @Override
  public String getJiraBaseUrl() {
    return this.getRestConnectionParameters().getJiraBaseUrl();
  }

  /**
   * Combines the base task result with the chart. The execution result stays null until doWork has
   * published it.
   */
  @Override
  public TaskResult getResult() {
    TaskResult result = this.getBaseResult();
    result.setExecutionResult(this.burnChart.get());
    return result;
  }

  @Override
  protected void execute() throws Throwable {
    // Wall-clock timing around doWork, logged with the task key. An exception from doWork
    // propagates and skips the log line.
    long start = System.currentTimeMillis();

    this.doWork();

    long end = System.currentTimeMillis();
    String completionMessage = String.format("%d ms for key %s", (end - start), this.getTaskKey());
    log.info(completionMessage);
  }

  /**
   * Builds the "Burned" series and the "Current Scope" series.
   *
   * @param filteringType       An enum defining the type of filtering to be used for building the series.
   * @param startDate           The start date of the time interval
   * @param endDate             The last date of the time interval (all series will not have a value for dates after it)
   * @param daysInterval        The number of calendar days in any interval, including weekends (min. 1 day)
   * @param listDoneStatuses    A list with the IDs of all statuses that qualify for the "Done" state.
   * @param boardId             The ID of the Jira board (optional)
   * @param fieldName           The field name used for calculating both "Burned" and "Current Scope" series.
   * @param issueIDsToProcess   The IDs of the issues to process
   * @param connectionParameters contains the parameters for accessing the REST API
   * @return a POJO if no error occured.
   * @throws IOException            if an I/O error occurs.
   * @throws HttpRequestException   when something went wrong in getting data from jira (like the jira instance is not reachable, username/password are invalid,
   *                                some error in the REST query, etc.)
   */
  private BurnChartCachedBean getMainSeriesForReleaseBurnUpAndBurnDownChart(FilteringType filteringType, DateTime startDate,
                                                                            DateTime endDate, int daysInterval, List<Integer> listDoneStatuses,
                                                                            Integer boardId, String fieldName, List<Integer> issueIDsToProcess,
                                                                            RestConnectionParams connectionParameters) throws IOException, HttpRequestException {

    BurnChartCachedBean result = new BurnChartCachedBean();

    // Per issue key, the states recorded at the interval boundaries where something changed;
    // determineIssueStatesAlongTheTimeInterval fills it.
    Map<String, ArrayList<IssueStateBean>> mapIssueDetails = new HashMap<>();

    // Current time in the remote server's zone, used to decide how many intervals have begun.
    DateTime currentDate = this.jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), connectionParameters);

    String calculationFieldId = null;
    CalculationFieldType calculationFieldType = null;

    // Maps the calculation key to the field ID requested with the issues and to the type
    // BusinessLogic uses for contributions. "fieldIssueCount" still requests the original estimate
    // field, while "allTimeFields" requests original estimate, remaining estimate and time spent
    // together.
    switch(fieldName) {
    case "fieldStoryPoints":
      calculationFieldId = this.jiraRestService.getStoryPointsCustomFieldId(connectionParameters);
      calculationFieldType = CalculationFieldType.STORY_POINTS;
      break;
    case "fieldStoryPointEstimateNextGen":
      calculationFieldId = this.jiraRestService.getStoryPointsCustomFieldIdForNextGenProjects(connectionParameters);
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
    // Azure sources accept any name as a custom field. Elsewhere only names JiraUtil.isCustomField
    // accepts are mapped, and other names leave both ID and type null.
    default:
      if (this.isAzureEnvironment())
      {
        calculationFieldId = fieldName;
        calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
      }
      else if (JiraUtil.isCustomField(fieldName)) {
        calculationFieldId = fieldName;
        calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
      }
    }

    CalculationFieldBean calculationFieldInfo = new CalculationFieldBean(calculationFieldId,
                                                                         calculationFieldType);

    // The readable field name is looked up by ID only for custom fields outside cloud
    // environments.
    if (calculationFieldType.equals(CalculationFieldType.CUSTOM_FIELD) && !this.isCloudEnvironment())
    {
      calculationFieldInfo.setCalculationFieldName(this.jiraRestService.getFieldNameById(calculationFieldId,
                                                                                         this.getRestConnectionParameters()));
    }

    // Collects the numeric ID of every processed issue, appended sub-tasks included, for the
    // encoded list stored with the series.
    List<Integer> issueIDs = new ArrayList<>();

    // Series JQL: the data source query, then a fixVersion WAS IN clause so issues that were ever
    // in the tracked versions are fetched and their earlier membership replayed, then the extra
    // JQL ANDed around both.
    String baseJQL = dataSourceInfo.buildBaseJQL(this.jiraRestService, connectionParameters);
    baseJQL = this.buildFixVersionFilterJQL(baseJQL, true);
    if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
      baseJQL = "(" + baseJQL + ") AND (" + this.extraFilteringJQL + ")";
    }

    // These stay null or false without tracked fix versions, so no extra field is requested.
    List<String> listExtraFieldIDs = null;
    boolean isScopeByFixVersion = false;
    String extraFieldName = null;
    List<String> listFixVersionsForReleaseScope = new ArrayList<>();

    // With tracked fix versions, the fixVersions field is fetched as the extra field, and
    // contributions are judged against listFixVersionsForReleaseScope.
    if (StringUtils.isNotBlank(this.fixVersionsToTrack)) {
      listFixVersionsForReleaseScope = Util.extractValuesFromCommaSeparatedStringByRemovingLeadingAndTrailingSpaces(this.fixVersionsToTrack);
      listExtraFieldIDs = new ArrayList<>();
      listExtraFieldIDs.add("fixVersions");
      extraFieldName = "Fix versions";
      isScopeByFixVersion = true;
    }

    List<IssueInfoBean> issuesToBeProcessed = null;

    // Three fetch modes: everything the JQL returns; only issues in the JQL updated or created
    // after startDate (the incremental tail); or a fixed list of issue IDs. The ID mode works from
    // issueIDsToProcess instead of baseJQL.
    switch (filteringType) {
      case ISSUE_FILTER:
        log.debug("Calling getIssueDetailsFromFilter...");
        issuesToBeProcessed = this.jiraRestService.getIssueDetailsFromFilter(baseJQL, calculationFieldInfo, false, false,
                                                                             listExtraFieldIDs, extraFieldName, this.isCloudEnvironment(), connectionParameters);
        log.debug("getIssueDetailsFromFilter returned items: " + issuesToBeProcessed.size());
        break;
      case ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE:
        log.debug("Calling getIssueDetailsFromFilterUpdatedOrCreatedAfterDate...");
        issuesToBeProcessed = this.jiraRestService.getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(baseJQL, startDate, calculationFieldInfo, false, false,
                                                                                                      listExtraFieldIDs, extraFieldName, this.isCloudEnvironment(), connectionParameters);
        log.debug("getIssueDetailsFromFilterUpdatedOrCreatedAfterDate returned items: " + issuesToBeProcessed.size());
        break;
      case LIST_OF_ISSUE_IDs:
        log.debug("Calling getIssueDetailsFromFilterAndWithSpecificIDs...");
        issuesToBeProcessed = this.jiraRestService.getIssueDetailsFromFilterAndWithSpecificIDs(issueIDsToProcess, calculationFieldInfo,
                                                                                               this.dataSourceInfo.getIncludeSubTasks(), false, false,
                                                                                               listExtraFieldIDs, extraFieldName, this.isCloudEnvironment(), connectionParameters);
        log.debug("getIssueDetailsFromFilterAndWithSpecificIDs returned items: " + issuesToBeProcessed.size());
        break;
    }

    // For epics with sub-tasks, the sub-tasks are fetched separately and appended. The ID-list
    // mode is excluded, since its IDs are the exact issues to process.
    if (this.dataSourceInfo.getType() == DataSourceType.EPICS && this.dataSourceInfo.getIncludeSubTasks() &&
        filteringType != FilteringType.LIST_OF_ISSUE_IDs && issuesToBeProcessed != null)
    {
      List<String> listParentKeys = new ArrayList<>();
      DateTime subTasksUpdatedOrCreatedAfter = null;
      // In incremental mode the parents come from listEpicChildrenKeys, and only sub-tasks changed
      // after startDate are requested. In full mode every fetched issue is a parent, and the keys
      // are saved for later incremental runs.
      if (filteringType == FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE)
      {
        listParentKeys.addAll(this.listEpicChildrenKeys);
        subTasksUpdatedOrCreatedAfter = startDate;
      }
      else
      {
        for (IssueInfoBean issue : issuesToBeProcessed) {
          listParentKeys.add(issue.getKey());
        }

        this.listEpicChildrenKeys = new ArrayList<>(listParentKeys);
      }

      // Keys already present, so a sub-task the main query also returned is added only once. The
      // contains check on an ArrayList scans linearly.
      List<String> listKeysAlreadyProcessed = new ArrayList<>();

      for (IssueInfoBean issue : issuesToBeProcessed) {
        listKeysAlreadyProcessed.add(issue.getKey());
      }

      for (IssueInfoBean subTask : this.jiraRestService.getIssueDetailsForSubTasksByParentList(listParentKeys, calculationFieldInfo,
                                                                                               listExtraFieldIDs, extraFieldName,
                                                                                               subTasksUpdatedOrCreatedAfter, false,
                                                                                               this.isCloudEnvironment(), connectionParameters)) {
        if (!listKeysAlreadyProcessed.contains(subTask.getKey())) {
          issuesToBeProcessed.add(subTask);
          listKeysAlreadyProcessed.add(subTask.getKey());
        }
      }
    }

    // Now determine the issue state state for all issues
    log.debug("Now determining the issue state state for all issues: " + (issuesToBeProcessed == null ? "null" : issuesToBeProcessed.size()));

    // In cloud environments the change log is used as delivered with the issue. Elsewhere the
    // complete change log is fetched per issue when the issue data did not hold all of it. Either
    // way, fix version changes are recomputed when tracked, and the issue's states are built. IDs
    // must be numeric strings for parseInt.
    if (this.isCloudEnvironment()) {
      for (IssueInfoBean issue : issuesToBeProcessed) {
        issueIDs.add(Integer.parseInt(issue.getId()));

        if (listExtraFieldIDs != null && listExtraFieldIDs.contains("fixVersions")) {
          issue.recalculateFixVersionsChangesBasedOnCompleteChangeLog();
        }

        this.determineIssueStatesAlongTheTimeInterval(startDate, endDate, issue, daysInterval, mapIssueDetails);
      }
    } else {
      for (IssueInfoBean issue : issuesToBeProcessed) {
        issueIDs.add(Integer.parseInt(issue.getId()));

        if (!issue.wasAllChangeLogReadWithIssueData()) {
          issue.recalculateBasedOnCompleteChangeLog(this.jiraRestService.getChangeLogForIssue(issue.getKey(),
                                                                                              connectionParameters),
                                                                                              listExtraFieldIDs,
                                                                                              extraFieldName);
        }

        if (listExtraFieldIDs != null && listExtraFieldIDs.contains("fixVersions")) {
          issue.recalculateFixVersionsChangesBasedOnCompleteChangeLog();
        }

        this.determineIssueStatesAlongTheTimeInterval(startDate, endDate, issue, daysInterval, mapIssueDetails);
      }
    }
    log.debug("Finishing determineIssueStatesAlongTheTimeInterval for all issues");

    // Number of chart points: one for the start, one per full interval, and one more for a partial
    // last interval. A 14-day span with 7-day intervals gives 1 + 14/7 = 3 points; a 15-day span
    // gives 3 + 1 = 4.
    int totalIntervalsTillTheCompleteDate = 1 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() / daysInterval);
    if (Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() % daysInterval > 0) totalIntervalsTillTheCompleteDate++;

    // Points that have begun: all of them for a finished release, 1 for one not yet started,
    // otherwise 2 plus the full intervals elapsed. Ten days into 7-day intervals gives 2 + 10/7 =
    // 3, the last being the current partial interval.
    int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;
    if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
      totalIntervalsTillRelativeDay = 2 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays() / daysInterval);
    } else if (startDate.isAfter(currentDate)) {
      totalIntervalsTillRelativeDay = 1;
    }

    // Running totals per point, summed over all issues and pre-filled with zeros so every index
    // exists.
    ArrayList<Double> serieDataCurrentScope = new ArrayList<>();
    ArrayList<Double> serieDataBurned = new ArrayList<>();

    for(int i = 0; i < totalIntervalsTillTheCompleteDate; i++)
    {
      serieDataCurrentScope.add(0d);
      serieDataBurned.add(0d);
    }

    String strDoneStatuses = "";

    for (Integer status : listDoneStatuses) {
      strDoneStatuses += status + "; ";
    }

    log.debug("##Release Burndown Chart");
    log.debug("##Filter: " + this.dataSourceInfo.getFilterId());
    log.debug("##Start Date: " + startDate);
    log.debug("##End Date: " + endDate);
    log.debug("##Release Done statuses: " + strDoneStatuses);

    // One CSV line per issue (key, final scope, final burned) is collected only when the debug
    // flag is on.
    StringBuilder outputDataForDebug = new StringBuilder("key,scope,burned\n");
    for (Map.Entry<String, ArrayList<IssueStateBean>> mapEntry : mapIssueDetails.entrySet()) {
      ArrayList<IssueStateBean> states = mapEntry.getValue();

      // Null marks points where the issue has no recorded state; these are filled forward below.
      ArrayList<Double> currentIssueContributionToCurrentScope = new ArrayList<>();
      ArrayList<Double> currentIssueContributionToBurnedItems = new ArrayList<>();

      for(int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
        currentIssueContributionToCurrentScope.add(null);
        currentIssueContributionToBurnedItems.add(null);
      }

      // Each state is placed at its own interval index, and states whose index is past the last
      // point are skipped. The loop also stops after as many states as there are points.
      for(int i = 0; i < states.size() && i < totalIntervalsTillTheCompleteDate; i++)
      {
        IssueStateBean state = states.get(i);

        if (state.getIntervalWhenItHappened() < totalIntervalsTillTheCompleteDate){
          currentIssueContributionToCurrentScope.set(state.getIntervalWhenItHappened(),
          BusinessLogic.getContributionToReleaseScope(state, fieldName, isScopeByFixVersion, listFixVersionsForReleaseScope, this.isAzureEnvironment()));

          currentIssueContributionToBurnedItems.set(state.getIntervalWhenItHappened(),
          BusinessLogic.getContributionToReleaseBurnedItems(state, listDoneStatuses, fieldName, isScopeByFixVersion, listFixVersionsForReleaseScope, this.isAzureEnvironment()));
        }
      }

      // Forward fill: a point without a state inherits the previous value, starting at 0 before
      // the first state. States at points 0 (value 3) and 2 (value 5) over four points give 3, 3,
      // 5, 5, each added to the totals.
      double currentValueContributionToScope = 0;
      double currentValueContributionToBurned = 0;

      for(int i = 0; i < totalIntervalsTillTheCompleteDate; i++) {
        if (currentIssueContributionToCurrentScope.get(i) != null){
          currentValueContributionToScope = currentIssueContributionToCurrentScope.get(i);
        } else {
          currentIssueContributionToCurrentScope.set(i, currentValueContributionToScope);
        }

        serieDataCurrentScope.set(i, serieDataCurrentScope.get(i) + currentIssueContributionToCurrentScope.get(i));


        if (currentIssueContributionToBurnedItems.get(i) != null){
          currentValueContributionToBurned = currentIssueContributionToBurnedItems.get(i);
        } else {
          currentIssueContributionToBurnedItems.set(i, currentValueContributionToBurned);
        }

        serieDataBurned.set(i, serieDataBurned.get(i) + currentIssueContributionToBurnedItems.get(i));
      }

      if (this.isUrlWhitelistedForLogResultDataForDebug){
        outputDataForDebug.append(mapEntry.getKey()).append(",").append(currentValueContributionToScope).append(",")
        .append(currentValueContributionToBurned).append("\n");
      }

    }

    if (this.isUrlWhitelistedForLogResultDataForDebug){
      log.info("Release Burndown Data Output for URL " + connectionParameters.getJiraBaseUrl() + " with cacheDeletionThreshold="
      + cacheDeletionThreshold + "and JQL='" + baseJQL + "' was:\n" + outputDataForDebug);
    }

    // Both series are cut at totalIntervalsTillRelativeDay through dropDataAfterIndex, so points
    // for intervals that have not begun are left out.
    SerieBean serieCurrentScope = new SerieBean(serieDataCurrentScope, SerieType.CURRENT_SCOPE.toString());

    SerieBean serieBurned = new SerieBean(serieDataBurned, SerieType.BURNED.toString());
    serieBurned.dropDataAfterIndex(totalIntervalsTillRelativeDay);
    serieCurrentScope.dropDataAfterIndex(totalIntervalsTillRelativeDay);

    result.setSerieCurrentScope(serieCurrentScope);
    result.setSerieBurned(serieBurned);
    // The encoded ID list lets the cache path detect added and removed issues by comparing two
    // encodings.
    result.setIssuesIDsEncoded(EncoderIntegersList.encodeListOfUniqueIntegers(issueIDs));

    log.debug("The series are:");
    log.debug(serieCurrentScope.toString());
    log.debug(serieBurned.toString());
    log.debug("Encoded list if issue IDs is: " + result.getIssuesIDsEncoded());

    return result;
  }

  /**
   * Stores the issue's interval states under its key; a second issue with the same key would
   * replace the first.
   */
  private void determineIssueStatesAlongTheTimeInterval(DateTime startDate, DateTime endDate, IssueInfoBean issue, int daysInterval,
                                                        Map<String, ArrayList<IssueStateBean>> mapIssueDetails)
                                                        throws HttpRequestException, IOException {

    ArrayList<IssueStateBean> dataIssues = determineIssueStatesAlongTheTimeInterval(issue, startDate, endDate, daysInterval);
    mapIssueDetails.put(issue.getKey(), dataIssues);
  }

  /**
   * Labels are dated one day before their boundary, formatted MM/dd/yyyy. The first is startDate
   * minus one day, middle ones add i * daysInterval to it, and the last is endDate minus one day,
   * which also covers a partial last interval. With three points this gives start - 1, start - 1 +
   * daysInterval and end - 1; with a single point the loop is skipped and two labels are still
   * produced.
   */
  private SerieBean calculateSerieLabels(DateTime startDate, DateTime endDate, int totalIntervals, int daysInterval) {
    ArrayList<String> serieData = new ArrayList<>();
    DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");

    startDate = startDate.minusDays(1);
    endDate = endDate.minusDays(1);

    serieData.add(startDate.toString(formatter));

    for(int i = 1; i < (totalIntervals - 1); i++) {
      serieData.add(startDate.plusDays(i * daysInterval).toString(formatter));
    }

    serieData.add(endDate.toString(formatter));

    return new SerieBean(SerieType.LABELS.toString(), serieData);
  }

  /**
   * Remaining per point is scope minus burned, rounded to two decimals by formatting and
   * reparsing. The result is as long as the shorter input series.
   */
  private SerieBean calculateSerieRemaining(ArrayList<Double> dataSerieCurrentScope, ArrayList<Double> dataSerieBurned, Float scope) {
    int minimumNumberOfElements = (dataSerieCurrentScope.size() > dataSerieBurned.size() ? dataSerieBurned.size() : dataSerieCurrentScope.size());
    ArrayList<Double> serieData = new ArrayList<>();

    for(int i = 0; i < minimumNumberOfElements; i++) {
      serieData.add(Double.parseDouble(JiraUtil.formatDoubleWithTwoDecimals(dataSerieCurrentScope.get(i) - dataSerieBurned.get(i))));
    }

    return new SerieBean(serieData, SerieType.REMAINING.toString());
  }

  /**
   * Replays the change log to record the values the issue held at each interval boundary. Boundary
   * i is startDate's day start plus i * daysInterval, with the first boundary past endDate clamped
   * to endDate. Events before the current boundary are applied to running values. When an event
   * lies past it, a state is recorded for that boundary (if something changed, or at boundary 0)
   * and the boundary advances. Events after endDate are dropped, and boundaries only move forward,
   * so events are placed correctly only when they arrive in time order.
   */
  private ArrayList<IssueStateBean> determineIssueStatesAlongTheTimeInterval(IssueInfoBean issueInfo,
                                                                             DateTime startDate,
                                                                             DateTime endDate,
                                                                             int daysInterval) throws HttpRequestException, IOException {

    ArrayList<IssueStateBean> arrayStatesForEachInterval = new ArrayList<>();

    // Values at creation, with null read as 0; the change log is applied on top of them.
    double storyPoints = issueInfo.getStoryPointsAtCreationBasedOnCalculationField() == null ? 0 : issueInfo.getStoryPointsAtCreationBasedOnCalculationField();
    double originalTimeEstimate = issueInfo.getOriginalTimeEstimateAtCreation() == null ? 0 : issueInfo.getOriginalTimeEstimateAtCreation();
    double remainingTimeEstimate = issueInfo.getRemainingTimeEstimateAtCreation() == null ? 0 : issueInfo.getRemainingTimeEstimateAtCreation();
    double timeSpent = issueInfo.getTimeSpentAtCreation() == null ? 0 : issueInfo.getTimeSpentAtCreation();
    int status = issueInfo.getStatusAtCreation();
    String customValue = issueInfo.getExtraFieldAtCreation("fixVersions");

    int intervalWhenItHappened = 0;

    DateTime currentIntervalEndDateTime = new DateTime(startDate).withTimeAtStartOfDay();

    // Tracks whether the issue exists before the current boundary. The boundary where creation is
    // first crossed counts as a change, so a state is emitted for the interval in which the issue
    // appears.
    boolean wasCreatedInThisInterval = DateTime.parse(issueInfo.getCreatedDate()).isBefore(currentIntervalEndDateTime);
    boolean wasSomethingChanged = false;
    boolean wasFullIntervalCovered = false;

    for(IssueChangeInfoBean changeLog : issueInfo.getChangeLogEvents()) {
      boolean wasProcessed = false;

      // Advances boundaries until the event is applied or the boundary moves past endDate.
      while(!wasProcessed && (currentIntervalEndDateTime.isBefore(endDate) || currentIntervalEndDateTime.isEqual(endDate))) {
        if(!wasCreatedInThisInterval) {
          wasCreatedInThisInterval = DateTime.parse(issueInfo.getCreatedDate()).isBefore(currentIntervalEndDateTime);
          if (wasCreatedInThisInterval){
            wasSomethingChanged = true;
          }
        }

        // An event strictly before the boundary belongs to the state recorded at that boundary.
        if(changeLog.getChangeTime().isBefore(currentIntervalEndDateTime)) {

          switch(changeLog.getChangeType()) {
            // Story point events only change the value for the matching calculation field:
            // next-gen estimates for "fieldStoryPointEstimateNextGen", classic story points for
            // "fieldStoryPoints" or a custom field. Unparseable values become 0.
            case STORY_POINT_ESTIMATE:
              if (calculationField.equals("fieldStoryPointEstimateNextGen")) {
                storyPoints = JiraUtil.parseDoubleAndReturnZeroIfInvalid(changeLog.getNewValue());
                wasSomethingChanged = true;
              }

              break;
            case STORY_POINTS:
              if(calculationField.equals("fieldStoryPoints") || JiraUtil.isCustomField(calculationField)) {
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
            // getStatusIdFromStatusChangeLogEntry turns the change log value into a status ID.
            case STATUS:
              status = getStatusIdFromStatusChangeLogEntry(changeLog.getNewValue(), issueInfo, log);
              wasSomethingChanged = true;
              break;
            case EXTRA_FIELD:
              // A missing or literal "null" value means the extra field was cleared, and it is
              // kept as the empty string.
              if (changeLog.getNewValue() != null && !"null".equals(changeLog.getNewValue())) {
                customValue = changeLog.getNewValue();
              } else {
                customValue = "";
              }
              wasSomethingChanged = true;
              break;
          }
          wasProcessed = true;
        } else {
          // Snapshot at this boundary. Time-based calculation fields record the original estimate,
          // others the story point value, and the remaining estimate, time spent, status and extra
          // field travel alongside.
          if(wasSomethingChanged || intervalWhenItHappened == 0) {
            Double calculationFieldValue = calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ? originalTimeEstimate : storyPoints;
            boolean wasCreatedAtThatTime = DateTime.parse(issueInfo.getCreatedDate()).isBefore(currentIntervalEndDateTime);

            arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalWhenItHappened,
                                                              calculationFieldValue, remainingTimeEstimate,
                                                              timeSpent, wasCreatedAtThatTime, status, -1, customValue));

            wasSomethingChanged = false;
          }

          // Moves to the next boundary. Worked case with 7-day intervals and events on days 3 and
          // 10: a state is recorded at boundary 0 (before day 3), then at boundary 1 (day 7,
          // including day 3), and after the loop at boundary 2 (day 14, including day 10).
          intervalWhenItHappened++;
          currentIntervalEndDateTime = currentIntervalEndDateTime.plusDays(daysInterval);

          if (currentIntervalEndDateTime.isAfter(endDate) && !wasFullIntervalCovered) {
            wasFullIntervalCovered = true;
            currentIntervalEndDateTime = endDate;
          }
        }
      }
    }

    // Final state after the last event, carrying changes not yet recorded. An issue without events
    // gets exactly one state here.
    if(wasSomethingChanged || intervalWhenItHappened == 0) {
      Double calculationFieldValue = calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ? originalTimeEstimate : storyPoints;

      boolean wasCreatedAtThatTime = true;
      // The final state's interval is the current boundary if the issue was created before it. If
      // no boundary was passed and creation falls between the first boundary and endDate,
      // Util.getIntervalNumberForDate derives the interval from the creation date. Otherwise the
      // state is marked as not created, at interval 0.
      int intervalCreated = 0;

      //Deal with the cases when at the end of the sprint the issue wasn't created yet
      if (DateTime.parse(issueInfo.getCreatedDate()).isBefore(currentIntervalEndDateTime)) {
        wasCreatedAtThatTime = true;
        intervalCreated = intervalWhenItHappened;
      } else if (intervalWhenItHappened == 0 && DateTime.parse(issueInfo.getCreatedDate()).isAfter(currentIntervalEndDateTime)
        && DateTime.parse(issueInfo.getCreatedDate()).isBefore(endDate)) {
          wasCreatedAtThatTime = true;
          intervalCreated = Util.getIntervalNumberForDate(DateTime.parse(issueInfo.getCreatedDate()), startDate, daysInterval);
      } else {
        wasCreatedAtThatTime = false;
      }

      arrayStatesForEachInterval.add(new IssueStateBean(issueInfo.getKey(), intervalCreated, calculationFieldValue,
                                                        remainingTimeEstimate, timeSpent, wasCreatedAtThatTime,
                                                        status, -1, customValue));
    }

    return arrayStatesForEachInterval;
  }

  /**
   * Linear ideal burndown from scope to 0 across totalIntervals points; a scope of 30 over 4
   * points gives 30, 20, 10, 0. With one point the loop is skipped and only the starting value is
   * emitted.
   */
  private SerieBean calculateSerieIdealForBurndownChart(DateTime startDate, float scope, int totalIntervals, int daysInterval) {
    ArrayList<String> serieDataIdeal = new ArrayList<String>();

    float step = scope / (totalIntervals - 1);
    float currentStep = scope;

    serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 1; i < totalIntervals; i++) {
      currentStep -= step;
      serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.IDEAL_BURN_DOWN.toString(), serieDataIdeal);
  }

  /**
   * Forecast remaining: "NaN" placeholders for points already shown, then a straight line from the
   * current remaining value down to 0 at the last point. Remaining 12 with two passed points and
   * five in total gives NaN, NaN, 12, 6, 0.
   */
  private SerieBean calculateSerieForecastRemaining(float remaining,
      int passedIntervals, int totalIntervals, int daysInterval) {
    ArrayList<String> serieDataForecast = new ArrayList<String>();

    for (int i = 0; i < passedIntervals; i++) {
      serieDataForecast.add("NaN");
    }
    int totalRemainingIntervalForForecastLine = totalIntervals - passedIntervals - 1;

    float currentStep = remaining;
    float step = remaining / totalRemainingIntervalForForecastLine;

    serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 0; i < totalRemainingIntervalForForecastLine; i++) {
      currentStep -= step;
      serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.TRENDLINE_REMAINING.toString(), serieDataForecast);
  }

  /**
   * Forecast burned: placeholders, then the current burned value raised by the velocity per
   * interval. Burned 10, two passed, five in total, velocity 4 gives NaN, NaN, 10, 14, 18.
   */
  private SerieBean calculateSerieForecastBurned(float burnedCurrent,
      int passedIntervals, int totalIntervals, float currentVelocity) {
    ArrayList<String> serieDataForecast = new ArrayList<String>();

    for (int i = 0; i < passedIntervals; i++) {
      serieDataForecast.add("NaN");
    }
    int totalRemainingIntervalForForecastLine = totalIntervals - passedIntervals - 1;

    float currentStep = burnedCurrent;
    float step = currentVelocity;

    serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 0; i < totalRemainingIntervalForForecastLine; i++) {
      currentStep += step;
      serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.TRENDLINE_BURNED.toString(), serieDataForecast);
  }

  /**
   * Same shape for scope, changed by the scope change per interval, which may be negative. Scope
   * 40, two passed, five in total, change 2 gives NaN, NaN, 40, 42, 44.
   */
  private SerieBean calculateSerieForecastScope(float scopeCurrent, int passedIntervals,
      int totalIntervals, float currentVelocity) {
    ArrayList<String> serieDataForecast = new ArrayList<String>();

    for (int i = 0; i < passedIntervals; i++) {
      serieDataForecast.add("NaN");
    }
    int totalRemainingIntervalForForecastLine = totalIntervals - passedIntervals - 1;

    float currentStep = scopeCurrent;
    float step = currentVelocity;

    serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 0; i < totalRemainingIntervalForForecastLine; i++) {
      currentStep += step;
      serieDataForecast.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.TRENDLINE_SCOPE.toString(), serieDataForecast);
  }

  /**
   * Same linear descent as the ideal burndown, typed as the forecast burndown. The caller passes
   * the number of points up to the ETA, so the line reaches 0 at the ETA point.
   */
  private SerieBean calculateSerieForecastBurndownChart(DateTime startDate, float scope, int totalIntervals, int daysInterval) {
    ArrayList<String> serieDataIdeal = new ArrayList<String>();

    float step = scope / (totalIntervals - 1);
    float currentStep = scope;

    serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 1; i < totalIntervals; i++) {
      currentStep -= step;
      serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }
    return new SerieBean(SerieType.TRENDLINE_BURNDOWN.toString(), serieDataIdeal);
  }

  /**
   * Linear ideal burnup from 0 to scope; a scope of 30 over 4 points gives 0, 10, 20, 30.
   */
  private SerieBean calculateSerieIdealForBurnupChart(DateTime startDate, float scope,
                                                      int totalIntervals, int daysInterval) {
    ArrayList<String> serieDataIdeal = new ArrayList<String>();

    float step = scope / (totalIntervals - 1);
    float currentStep = 0;

    serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 1; i < totalIntervals; i++) {
      currentStep += step;
      serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.IDEAL_BURN_UP.toString(), serieDataIdeal);
  }

  public Integer getBoardId() {
    return boardId;
  }

  public void setBoardId(Integer boardId) {
    this.boardId = boardId;
  }

  public String getTeamId() {
    return teamId;
  }

  public void setTeamId(String teamId) {
    this.teamId = teamId;
  }

  /**
   * Reads doneCriteria under the DoneMeans name.
   */
  public DoneCriteria getDoneMeans() {
    return doneCriteria;
  }

  public void setDoneMeans(DoneCriteria doneCriteria) {
    this.doneCriteria = doneCriteria;
  }

  public int getSprintDuration() {
    return sprintDuration;
  }

  public void setSprintDuration(int sprintDuration) {
    this.sprintDuration = sprintDuration;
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

  public void setResultsCacheService(ResultsCacheService resultsCacheService)
  {
    this.resultsCacheService = resultsCacheService;
  }

  public void setParentModule(WsModuleGadgetServices parentModule) {
    this.parentModule = parentModule;
  }

  public DateTime getStartDate() {
    return startDate;
  }

  public void setStartDate(DateTime startDate) {
    this.startDate = startDate;
  }

  public DateTime getEndDate() {
    return endDate;
  }

  public void setEndDate(DateTime endDate) {
    this.endDate = endDate;
  }

  public void setCalculationField(String calculationField) {
    this.calculationField = calculationField;
  }

  public int getForecastVelocityIntervals() {
    return forecastVelocityIntervals;
  }

  public void setForecastVelocityIntervals(int forecastVelocityIntervals) {
    this.forecastVelocityIntervals = forecastVelocityIntervals;
  }

  public float getForecastUserProvidedVelocityValue() {
    return forecastUserProvidedVelocityValue;
  }

  public void setForecastUserProvidedVelocityValue(
      float forecastUserProvidedVelocityValue) {
    this.forecastUserProvidedVelocityValue = forecastUserProvidedVelocityValue;
  }

  public void setIdealSeriesCalculationMethod(IdealSeriesCalculationMethod idealSeriesCalculationMethod) {
    this.idealSeriesCalculationMethod = idealSeriesCalculationMethod;
  }

  /**
   * Runs the whole computation: resolves dates, link JQL and done statuses, tries the cache, falls
   * back to a full build, then sets links and dates and publishes the chart. An exception inside
   * the cache block is logged and leaves resultBean null, so the full build runs; exceptions
   * elsewhere end the task.
   */
  private void doWork() throws Exception {
    RestConnectionParams restConnectionParameters = this.getRestConnectionParameters();
    this.setLocalizedMessageForUser("scheduled-for-processing-msg");

    String taskKey = this.getTaskKey();
    BurnChartBean resultBean = null;
    String resultsKey = null;

    DateTime currentDate = this.jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), restConnectionParameters);
    // When showing data after the release end and that end has passed, calculation runs to the
    // start of tomorrow in remote time so today's changes count. Otherwise it runs to endDate.
    DateTime endDateToUseForCalculation =
      (this.displayDataAfterReleaseEndDate && this.endDate.isBefore(currentDate) ? currentDate.plusDays(1).withTimeAtStartOfDay() : this.endDate);

    log.debug("Running task for getting release chart data. useDbCaching = " + useDbCaching +
              "; cacheDeletionThreshold = " + this.cacheDeletionThreshold);

    // Today's start in the remote zone. Since endDate minus one day is the last displayed day, the
    // release counts as past once that day is before today.
    DateTime now = this.jiraRestService.updateDateToRemoteServerTimeZone(DateTime.now(), restConnectionParameters).withTimeAtStartOfDay();

    // Links are offered for releases still running, or for past ones shown beyond their end, and
    // never for epics with sub-tasks.
    boolean isTimeIntervalInPast = endDate.minusDays(1).isBefore(now),
            isCalculationByAllTimeFields = calculationField.equals("allTimeFields"),
            isEpicsWithSubTasks = this.dataSourceInfo.getType() == DataSourceType.EPICS && this.dataSourceInfo.getIncludeSubTasks(),
            hasClickableLinks = (!isTimeIntervalInPast || this.displayDataAfterReleaseEndDate) && !isEpicsWithSubTasks;

    String jqlForScopeClickableLink = null, burnedJqlCondition = null, remainingJqlCondition = null;

    if (hasClickableLinks){
      // The link JQL adds fixVersion IN (current membership), while the series use WAS IN, so a
      // link lists the issues in the versions now.
      jqlForScopeClickableLink = this.dataSourceInfo.buildBaseJQL(this.jiraRestService, restConnectionParameters);

      if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
        jqlForScopeClickableLink = "(" + jqlForScopeClickableLink + ") AND (" + this.extraFilteringJQL + ")";
      }
      jqlForScopeClickableLink = this.buildFixVersionFilterJQL(jqlForScopeClickableLink, false);
    }

    // Done status IDs; every series computation receives them, and their encoding is part of the
    // cache key.
    List<Integer> listDoneStatuses = new ArrayList<>();

    // Category branch: done statuses come from the system, and the link conditions use
    // statusCategory. For "allTimeFields", burned means time was logged or estimate remains on a
    // done issue, and remaining means estimate is left on an unfinished one.
    if (this.doneCriteria.equals(DoneCriteria.STATUS_IN_CATEGORY_DONE)) {
      log.debug("Calling getIdOfDoneStatusesFromSystem...");
      listDoneStatuses = this.jiraRestService.getIdOfDoneStatusesFromSystem(this.dataSourceInfo, restConnectionParameters);

      if (hasClickableLinks){
        if(isCalculationByAllTimeFields){
          burnedJqlCondition = "(timespent > 0 OR (remainingEstimate > 0 AND statusCategory = Done))";
          remainingJqlCondition = "(remainingEstimate > 0 AND statusCategory != Done)";
        } else {
          burnedJqlCondition = "statusCategory = Done";
          remainingJqlCondition = "statusCategory != Done";
        }
      }
      log.debug("getIdOfDoneStatusesFromSystem found statuses: " + listDoneStatuses.size());
    } else if (this.doneCriteria.equals(DoneCriteria.SPECIFIC_STATUSES)) {
      List<JiraStatusBean> allStatuses = this.jiraRestService.getAllStatuses(this.dataSourceInfo, restConnectionParameters);
      Set<String> doneStatusesNames = new HashSet<>();

      for(Integer statusId : this.listSelectedStatusesIds) {
        for (JiraStatusBean status : this.jiraRestService.extractStatusesThatHaveTheSameNameAsASpecifiedStatus(allStatuses, false, statusId,
                                                                                                               restConnectionParameters)) {
          listDoneStatuses.add(Integer.valueOf(status.getId()));

          if (hasClickableLinks){
            doneStatusesNames.add("\"" + status.getName() + "\"");
          }
        }
      }

      String doneStatusesNamesStr = String.join(",", doneStatusesNames);

      if (hasClickableLinks){
        if(isCalculationByAllTimeFields){
          burnedJqlCondition = "(timespent > 0 OR (remainingEstimate > 0 AND status in (" + doneStatusesNamesStr + ")))";
          remainingJqlCondition = "(remainingEstimate > 0 AND status not in (" + doneStatusesNamesStr + "))";
        } else {
          burnedJqlCondition = "status in (" + doneStatusesNamesStr + ")";
          remainingJqlCondition = "status not in (" + doneStatusesNamesStr + ")";
        }
      }
    } else {
      // Board branch, used for any other criteria: done statuses come from the agile board, and
      // the JQL lists them by ID.
      log.debug("Calling getIdOfDoneStatusesForAgileBoard...");
      listDoneStatuses = this.jiraRestService.getIdOfDoneStatusesForAgileBoard(this.dataSourceInfo,
          restConnectionParameters);

      String listDoneStatusesStr = Util.getListOfIntegerElementsSeparatedByComma(listDoneStatuses);

      if (hasClickableLinks){
        if(isCalculationByAllTimeFields){
          burnedJqlCondition = "(timespent > 0 OR (remainingEstimate > 0 AND status in (" + listDoneStatusesStr + ")))";
          remainingJqlCondition = "(remainingEstimate > 0 AND status not in (" + listDoneStatusesStr + "))";
        } else {
          burnedJqlCondition = "status in (" + listDoneStatusesStr + ")";
          remainingJqlCondition = "status not in (" + listDoneStatusesStr + ")";
        }
      }
      log.debug("getIdOfDoneStatusesForAgileBoard found statuses: " + listDoneStatuses.size());
    }

    // Cache path: the key leaves out the end date, so a cached series can be extended as time
    // passes instead of being rebuilt.
    if (this.useDbCaching == true) {
      try {
        BurnChartCachedBean cachedBean = null;
        log.debug("Trying to get data from cache");

        {
          RestConnectionParams params = restConnectionParameters;
          // Done statuses are part of the key, so changing them on the board or in the selection
          // leads to a different cache entry.
          String doneStatusIdsEncoded = EncoderIntegersList.encodeListOfUniqueIntegers(listDoneStatuses);

          boolean wasThereAnyIssueRemovedFromJira = false;
          String cacheBaseJQL = this.dataSourceInfo.buildBaseJQL(this.jiraRestService, restConnectionParameters);
          if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
           cacheBaseJQL = "(" + cacheBaseJQL + ") AND (" + this.extraFilteringJQL + ")";
          }
          resultsKey = generateKeyForCache(cacheBaseJQL,
            startDate, this.sprintDuration, doneStatusIdsEncoded, calculationField,
            this.jiraRestService.getJiraDeploymentType(params));

          log.debug("Cache results key for filter [" + this.dataSourceInfo.getFilterId() + "] is: " + resultsKey);

          // A present entry is assumed to be a BurnChartCachedBean; any failure here is caught
          // below and leads to the full build.
          Optional<Object> optResult = this.resultsCacheService.getResult(restConnectionParameters.getCloudRegion(), resultsKey);
          if (optResult.isPresent()) {
            cachedBean = (BurnChartCachedBean) optResult.get();
            BurnChartCachedBean initialCachedBean = new BurnChartCachedBean(cachedBean);
            log.debug("Found data in cache: " + cachedBean.toString());
            long cacheCreationDate = cachedBean.getDateWhenCacheDataWasStoredInMilliseconds();

            // Entries stored before a positive threshold are deleted. cachedBean becomes null and
            // resultBean stays null, so the full build below replaces them.
            if (cacheDeletionThreshold > 0 && cacheCreationDate < cacheDeletionThreshold)
            {
              //Delete the whole cache entry...
              this.setLocalizedMessageForUser("backend-clearing-cache-data-msg");
              log.debug("Cleared " + this.resultsCacheService.deleteResult(restConnectionParameters.getCloudRegion(), resultsKey)
                + " cached entries for key: " + resultsKey);

              cachedBean = null;
            }
            else
            {
              this.setLocalizedMessageForUser("backend-cache-data-found-processing-latest-changes-msg");

              // Cached data is reused up to the second-to-last point, since point i sits at
              // startDate + i * sprintDuration. Five cached points with 7-day intervals give
              // startDate + 21 days, the start of the last cached interval, which is recomputed
              // because it may have been partial.
              DateTime dateUntilCacheDataIsUsed = startDate.plusDays(this.sprintDuration * (cachedBean.getSerieCurrentScope().getData().size() - 2));
              log.debug("Date Until Cache Data Exists = " + dateUntilCacheDataIsUsed);

              long start = System.currentTimeMillis();
              log.debug("Getting the current list of issue IDs...");

              String filterBaseJQL = this.dataSourceInfo.buildBaseJQL(this.jiraRestService, params);
              if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
                filterBaseJQL = "(" + filterBaseJQL + ") AND (" + this.extraFilteringJQL + ")";
              }
              // Current IDs come from the same WAS IN JQL and lookup that the full build stores,
              // so the two encodings are built the same way.
              String filterJQLForIDComparison = this.buildFixVersionFilterJQL(filterBaseJQL, true);
              List<Integer> listOfIDsFromCurrentFilterResult = getCurrentIssueIDsForDataSource(filterJQLForIDComparison, params);

              long end = System.currentTimeMillis();

              log.debug("Time to get the current list of issue IDs... " + (end - start) + " ms");
              List<Integer> listIssuesAdded = new ArrayList<>();

              String issuesIDsEncodedCurrent = EncoderIntegersList.encodeListOfUniqueIntegers(listOfIDsFromCurrentFilterResult);

              if (!cachedBean.getIssuesIDsEncoded().equals(issuesIDsEncodedCurrent)) {
                log.debug("Detected some issue that were added or removed.");

                //1. First step: get series for issues removed
                List<Integer> listOfIDsFromCachedFilterResult = EncoderIntegersList.decodeStringToListOfUniqueIntegers(cachedBean.getIssuesIDsEncoded());

                log.debug("Encoded list of IDs from current filter: " + issuesIDsEncodedCurrent);
                log.debug("Encoded list of IDs from cache: " + cachedBean.getIssuesIDsEncoded());

                // Removed issues are the cached IDs minus the current IDs.
                List<Integer> listToProcess = new ArrayList<>();
                listToProcess.addAll(listOfIDsFromCachedFilterResult);
                listToProcess.removeAll(listOfIDsFromCurrentFilterResult);

                if (!listToProcess.isEmpty()) {
                  log.debug("Checking if cached issues were removed from Jira. Issues to process... " + listToProcess.size());
                  // If any removed issue no longer exists at all, the cached series are abandoned,
                  // and the full build runs instead.
                  if (HelpersWsOp.wereAnyIssuesRemovedFromJira(listToProcess, this.jiraRestService, log, this.isCloudEnvironment(), params)) {
                    wasThereAnyIssueRemovedFromJira = true;
                    cachedBean = null;
                  }
                  log.debug("Finished checking if cached issues were removed from filter" + listToProcess.size());

                  // When tracking fix versions, cached issues that still match the base filter are not treated as removed.
                  if (!wasThereAnyIssueRemovedFromJira && StringUtils.isNotBlank(this.fixVersionsToTrack)) {
                    // The check reruns the base query without the fixVersion clause, limited to
                    // the removed IDs.
                    String jqlCheckBaseFilter = "(" + filterBaseJQL + ") AND id IN (" + Util.getListOfIntegerElementsSeparatedByComma(listToProcess) + ")";
                    List<Integer> issuesStillInBaseFilter = this.jiraRestService.getIssueIDsFromFilter(jqlCheckBaseFilter, false, params);
                    if (!issuesStillInBaseFilter.isEmpty()) {
                      log.debug("Fix version tracking: " + issuesStillInBaseFilter.size() + " removed issue(s) still match base filter, skipping MINUS merge for them: " + issuesStillInBaseFilter);
                      listToProcess.removeAll(issuesStillInBaseFilter);
                    }
                  }

                  // The full-span series of the removed issues are subtracted from the cached
                  // series.
                  if (!wasThereAnyIssueRemovedFromJira && !listToProcess.isEmpty()) {
                    log.debug("Getting series for issues removed from filter...");

                    BurnChartCachedBean beanMainSeriesRemoved = getMainSeriesForReleaseBurnUpAndBurnDownChart(
                      FilteringType.LIST_OF_ISSUE_IDs, startDate, endDateToUseForCalculation, this.sprintDuration,
                      listDoneStatuses, this.boardId, calculationField, listToProcess, restConnectionParameters);

                    log.debug("Detected issues that were removed: " + listToProcess.toString());
                    log.debug("The series for removed issues were:");
                    log.debug(beanMainSeriesRemoved.getSerieCurrentScope().toString());
                    log.debug(beanMainSeriesRemoved.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + beanMainSeriesRemoved.getIssuesIDsEncoded());

                    //2. Second step: merge using Minus Union all the values.
                    cachedBean.mergeWith(beanMainSeriesRemoved, MergeType.MINUS);

                    log.debug("Merged issues that were removed.");
                    log.debug("The series after merging the removed issues were:");
                    log.debug(cachedBean.getSerieCurrentScope().toString());
                    log.debug(cachedBean.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                  }
                }

                // Added issues are the current IDs minus the cached IDs. Their full-span series
                // are added to the cached series.
                if (!wasThereAnyIssueRemovedFromJira) {
                  //3. Third step: get series for issues added and merge using Plus Union all the values
                  listToProcess.clear();
                  listToProcess.addAll(listOfIDsFromCurrentFilterResult);
                  listToProcess.removeAll(listOfIDsFromCachedFilterResult);
                  listIssuesAdded.addAll(listToProcess);

                  if (!listToProcess.isEmpty()) {
                    log.debug("Getting series for issues added to filter. Issues added: " + listToProcess.size());

                    BurnChartCachedBean beanMainSeriesAdded = getMainSeriesForReleaseBurnUpAndBurnDownChart(
                      FilteringType.LIST_OF_ISSUE_IDs, startDate, endDateToUseForCalculation, this.sprintDuration,
                      listDoneStatuses, this.boardId, calculationField, listToProcess, restConnectionParameters);

                    log.debug("Detected issues that were added: " + listToProcess.toString());
                    log.debug("The series for added issues were:");
                    log.debug(beanMainSeriesAdded.getSerieCurrentScope().toString());
                    log.debug(beanMainSeriesAdded.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + beanMainSeriesAdded.getIssuesIDsEncoded());

                    //Merge using Plus Union all the values.
                    cachedBean.mergeWith(beanMainSeriesAdded, MergeType.PLUS);

                    log.debug("Merged issues that were added.");
                    log.debug("The series after merging the added issues were:");
                    log.debug(cachedBean.getSerieCurrentScope().toString());
                    log.debug(cachedBean.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                  }
                }
              }

              // Refreshes the tail: a series from dateUntilCacheDataIsUsed for issues updated or
              // created since then is made relative to its first point and appended. The first
              // point of that series falls on the boundary of the cached second-to-last point.
              if (!wasThereAnyIssueRemovedFromJira) {
                log.debug("Check to see if there were issues updated after this date: " + dateUntilCacheDataIsUsed.toString());
                //1. First step: get series for issues updated.
                BurnChartCachedBean beanMainSeriesForUpdatedIssues = getMainSeriesForReleaseBurnUpAndBurnDownChart(
                  FilteringType.ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE, dateUntilCacheDataIsUsed, endDateToUseForCalculation, this.sprintDuration,
                  listDoneStatuses, this.boardId, calculationField, null, restConnectionParameters);

                log.debug("The series for updated issues were:");
                log.debug(beanMainSeriesForUpdatedIssues.getSerieCurrentScope().toString());
                log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
                log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

                //2. Second step: transform the series in relative (difference to the first value)
                beanMainSeriesForUpdatedIssues.transformDataSeriesInDifferenceRelativeToTheFirstElement();

                log.debug("The series for updated issues after relative transformation were:");
                log.debug(beanMainSeriesForUpdatedIssues.getSerieCurrentScope().toString());
                log.debug(beanMainSeriesForUpdatedIssues.getSerieBurned().toString());
                log.debug("Encoded list if issue IDs is: " + beanMainSeriesForUpdatedIssues.getIssuesIDsEncoded());

                //3. Third step: concatenate the series
                cachedBean.concatenateBeanSeries(beanMainSeriesForUpdatedIssues);

                log.debug("The series for updated issues were concatenated");

                //4. Fourth step: update the encoded list of issue keys to match the latest list
                cachedBean.setIssuesIDsEncoded(issuesIDsEncodedCurrent);

                log.debug("The series after concatenation of updated issues were:");
                log.debug(cachedBean.getSerieCurrentScope().toString());
                log.debug(cachedBean.getSerieBurned().toString());
                log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());

                //5. Fifth step: build the complete burn chart
                resultBean = buildCompleteBurnChartFromCachedData(cachedBean);

                // The stored timestamp is compared with cacheDeletionThreshold on later runs.
                cachedBean.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());

                // initialCachedBean was built from the cached bean before any change, so the entry
                // is rewritten only when this run altered it. A failed write is logged, and the
                // computed chart is still returned.
                if (cachedBean.hasSameContentAs(initialCachedBean, false, false) == false) {
                  //We need to update the cache
                  try {
                    this.resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, cachedBean);

                    log.debug("Successfully updated cache entry for key: " + resultsKey);
                    log.debug("The series were:");
                    log.debug(cachedBean.getSerieCurrentScope().toString());
                    log.debug(cachedBean.getSerieBurned().toString());
                    log.debug("Encoded list if issue IDs is: " + cachedBean.getIssuesIDsEncoded());
                  } catch (Exception e) {
                    log.error("Error updating the cached results for key: " + taskKey, e);
                  }
                }
              }
            }
          } else {
            log.debug("No valid data in cache.");
          }
        }
      } catch (Exception e) {
        log.error("Error retrieving cached results for key: " + resultsKey, e);
      }
    }

    // Full build, reached when caching is off, the cache had nothing usable, the entry was
    // cleared, or the cache path failed.
    if (resultBean == null) {
      log.debug("No cached data. Trying to get it normally...");
      this.setLocalizedMessageForUser("backend-processing-data-might-take-long-msg");
      BurnChartCachedBean beanMainSeries = getMainSeriesForReleaseBurnUpAndBurnDownChart(FilteringType.ISSUE_FILTER,
                                                                                          startDate, endDateToUseForCalculation,
                                                                                          this.sprintDuration,
                                                                                          listDoneStatuses, this.boardId,
                                                                                          calculationField, null, restConnectionParameters);

      resultBean = buildCompleteBurnChartFromCachedData(beanMainSeries);

      beanMainSeries.setDateWhenCacheDataWasStoredInMilliseconds(currentDate.getMillis());

      // With tracked fix versions, the stored ID list is replaced by one fetched with the same WAS
      // IN JQL and lookup the cache path uses, so the next run compares lists obtained the same
      // way. For epics with sub-tasks, this lookup also refills listEpicChildrenKeys.
      if (StringUtils.isNotBlank(this.fixVersionsToTrack)) {
        String baseJQL = this.dataSourceInfo.buildBaseJQL(this.jiraRestService, restConnectionParameters);
        if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
          baseJQL = "(" + baseJQL + ") AND (" + this.extraFilteringJQL + ")";
        }
        String narrowedJQL = this.buildFixVersionFilterJQL(baseJQL, true);
        List<Integer> narrowedIDs = this.getCurrentIssueIDsForDataSource(narrowedJQL, restConnectionParameters);
        beanMainSeries.setIssuesIDsEncoded(EncoderIntegersList.encodeListOfUniqueIntegers(narrowedIDs));
      }

      // Only releases whose start lies before now are stored, under the key built in the cache
      // block.
      if (this.useDbCaching == true && startDate.withTimeAtStartOfDay().isBefore(jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(),
                                                                                                                 restConnectionParameters))) {
        //Insert the data in the cache so that we do not need to load it again next time

        try {
          this.resultsCacheService.updateResultOrInsertIfNotExists(restConnectionParameters.getCloudRegion(), resultsKey, beanMainSeries);
          log.debug("Successfully inserted cache result for key: " + resultsKey);
          log.debug("The series were:");
          log.debug(beanMainSeries.getSerieCurrentScope().toString());
          log.debug(beanMainSeries.getSerieBurned().toString());
          log.debug("Encoded list if issue IDs is: " + beanMainSeries.getIssuesIDsEncoded());
        }
        catch(Exception e) {
          log.error("Error caching results for key: " + taskKey, e);
        }
      }
    }

    // Build JQL clickable links
    if (hasClickableLinks)
    {
      // The scope link is the base query, and the burned and remaining links append the conditions
      // chosen with the done statuses. These values replace any links copied from the cached bean.
      resultBean.setJqlForScopeClickableLink(jqlForScopeClickableLink);
      resultBean.setJqlForBurnedClickableLink(jqlForScopeClickableLink + " AND " + burnedJqlCondition);
      resultBean.setJqlForRemainingClickableLink(jqlForScopeClickableLink + " AND " + remainingJqlCondition);

    }
    else
    {
      // Without links all three are cleared, so the output never carries stale JQL.
      resultBean.setJqlForScopeClickableLink(null);
      resultBean.setJqlForBurnedClickableLink(null);
      resultBean.setJqlForRemainingClickableLink(null);
    }

    // Set start and end dates
    resultBean.setStartDate(this.startDate.toString());
    resultBean.setEndDate(this.endDate.minusDays(1).toString());  // The last day that is displayed on any report is one day less than  the end date.

    // Publishing last means getResult returns the chart only after every field above is set.
    this.burnChart.set(resultBean);
  }

  /**
   * Derives the displayed chart from the scope and burned series: ideal lines, remaining, optional
   * scope and velocity forecasts with an ETA, unit conversion to hours, and date labels. Both the
   * cached and the freshly built paths pass through here.
   */
  private BurnChartBean buildCompleteBurnChartFromCachedData(BurnChartCachedBean cachedBean)
      throws HttpRequestException, IOException {
    DateTime currentDate = this.jiraRestService.updateDateToRemoteServerTimeZone(new DateTime(), this.getRestConnectionParameters());

    // Two point counts: one up to the calculation end (tomorrow when showing data past a finished
    // release) for the series and labels, one up to the planned end for the ideal lines.
    int totalIntervalsTillTheCompleteDate = getTotalIntervalsTillTheCompleteDate(
        startDate, this.displayDataAfterReleaseEndDate && endDate.isBefore(currentDate) ? currentDate.plusDays(1).withTimeAtStartOfDay() : endDate, this.sprintDuration);
    int totalIntervalsTillTheReleaseDate = getTotalIntervalsTillTheCompleteDate(
        startDate, endDate, this.sprintDuration);

    SerieBean serieCurrentScope = cachedBean.getSerieCurrentScope();
    SerieBean serieBurned = cachedBean.getSerieBurned();

    // Ideal scope index: 0 for BY_INITIAL_SCOPE, otherwise the last scope point within the chart,
    // that is min(points available, total) - 1. With 3 scope points in a 5-point chart this is
    // index 2. BY_CUSTOM_SCOPE ignores the index and uses userProvidedScopeValue.
    int indexIdealScope = (this.idealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_INITIAL_SCOPE) ? 0 :
      cachedBean.getSerieCurrentScope().getData().size() >= totalIntervalsTillTheCompleteDate ? totalIntervalsTillTheCompleteDate - 1 :
                            cachedBean.getSerieCurrentScope().getData().size() - 1) ;
    float valueIdealScope = (this.idealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE)) ? this.userProvidedScopeValue :
                            Float.parseFloat(cachedBean.getSerieCurrentScope().getData().get(indexIdealScope));

    // Daily intervals use the weekend-aware ideal lines, which stay flat on Saturdays and Sundays;
    // longer intervals use straight lines.
    SerieBean serieIdealBurnDown = (this.sprintDuration == 1) ?
                    calculateSerieIdealForBurndownChartLikeForSprintBurnup(startDate, valueIdealScope, totalIntervalsTillTheReleaseDate, this.sprintDuration, false) :
                    calculateSerieIdealForBurndownChart(startDate, valueIdealScope, totalIntervalsTillTheReleaseDate, this.sprintDuration);
    SerieBean serieIdealBurnUp = (this.sprintDuration == 1) ?
                    calculateSerieIdealForBurnupChartLikeForSprintBurnup(startDate, valueIdealScope, totalIntervalsTillTheReleaseDate, this.sprintDuration, false) :
                    calculateSerieIdealForBurnupChart(startDate, valueIdealScope, totalIntervalsTillTheReleaseDate, this.sprintDuration);

    // Remaining is computed before trimming, from the full scope and burned series.
    SerieBean serieRemaining = (calculateSerieRemaining(cachedBean.getSerieCurrentScope().getDataAsDoubleList(), cachedBean.getSerieBurned().getDataAsDoubleList(),
                                                               Float.parseFloat(cachedBean.getSerieCurrentScope().getData().get(cachedBean.getSerieCurrentScope().getData().size() - 1 ))));

    // Same "points begun so far" rule as in the series builder, applied to the burned, scope and
    // remaining series.
    int totalIntervalsTillRelativeDay = totalIntervalsTillTheCompleteDate;
    if (startDate.isBefore(currentDate) && endDate.isAfter(currentDate)) {
      totalIntervalsTillRelativeDay = 2
          + (Days.daysBetween(startDate.withTimeAtStartOfDay(), currentDate.withTimeAtStartOfDay()).getDays() / this.sprintDuration);
    } else if (startDate.isAfter(currentDate)) {
      totalIntervalsTillRelativeDay = 1;
    }

    serieBurned.dropDataAfterIndex(totalIntervalsTillRelativeDay);
    serieCurrentScope.dropDataAfterIndex(totalIntervalsTillRelativeDay);
    serieRemaining.dropDataAfterIndex(totalIntervalsTillRelativeDay);

    // The ETA, its chart date and the last chart date default to endDate and move only with a
    // valid forecast.
    DateTime eta                   = endDate;
    DateTime etaForCharts          = endDate;

    DateTime lastDateInChart       = endDate; // Last date shown on the chart; extended up to the ETA when the forecast goes past the end date.

    SerieBean serieForecastBurndown  = null;
    SerieBean serieForecastRemaining = null;
    SerieBean serieForecastBurned    = null;
    SerieBean serieForecastScope     = null;  // forecasts the scope based on the scope change ratio per day

    // The scope change rate is needed when the scope forecast is shown or considered. It comes
    // from the user's value (time fields scaled from hours by 3600) or from the scope history.
    PreviousVelocityCalculationResultBean velocityCalculationInfoForScope = null;

    // The scope change ratio is needed when the scope forecast is shown or considered in the forecast.
    if(this.showForecastScope || (this.displayForecast && this.cbConsiderScopeForecast) ) {
      if(this.scopeForecastUserProvidedVelocityValue != null) {
        velocityCalculationInfoForScope = determineScopeChangeRatioPerDayBasedUserProvidedVelocityPerInterval(
                (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields")) ?
                this.scopeForecastUserProvidedVelocityValue * 3600 : this.scopeForecastUserProvidedVelocityValue, this.sprintDuration);
      } else {
        velocityCalculationInfoForScope = determineScopeChangeRatioPerDayBasedOnPreviousIntervals(serieCurrentScope, this.scopeForecastIntervals,
          this.sprintDuration);
      }

      if (this.showForecastScope)
      {
        // The shown scope forecast starts at the latest scope point and runs to the planned end.
        int totalIntervalsUntilEndDate = this.getTotalIntervalsTillTheCompleteDate(startDate, endDate, this.sprintDuration);
        serieForecastScope = calculateSerieForecastScope(Float.parseFloat(serieCurrentScope.getLastDataElement()),
                        serieCurrentScope.getData().size() - 1, totalIntervalsUntilEndDate,
                        velocityCalculationInfoForScope.getCalculatedCurrentVelocityPerInterval());
      }
    }

    PreviousVelocityCalculationResultBean velocityCalculationInfo = null;

    if (displayForecast)
    {
      // Planned velocity per interval is the ideal scope over the number of steps, so 30 over 4
      // points gives 10. The velocity checks compare against a minimum share of it.
      float idealVelocityPerInterval = valueIdealScope / (totalIntervalsTillTheCompleteDate - 1);
      if(this.forecastUserProvidedVelocityValue > 0 ) {
        velocityCalculationInfo = determineVelocityPerDayBasedUserProvidedVelocityPerInterval(
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields")) ?
        this.forecastUserProvidedVelocityValue * 3600 : this.forecastUserProvidedVelocityValue, idealVelocityPerInterval, this.sprintDuration);
      } else {
        velocityCalculationInfo = determineVelocityPerDayBasedOnPreviousIntervals(serieBurned, idealVelocityPerInterval, this.forecastVelocityIntervals, this.sprintDuration);
      }

      // These checks turn the forecast off even when a velocity was found: no remaining work, a
      // release already ended (unless data after the end is shown), or a release not yet started
      // without a user velocity.
      if(Float.parseFloat(serieRemaining.getLastDataElement()) <= 0.0f) {
        velocityCalculationInfo.setValid(false);
        velocityCalculationInfo.setMessageForUser("Forecast not displayed because there is no remaining work to do.");
        velocityCalculationInfo.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-no-work-to-do\"}");
      }

      if(endDate.isBefore(currentDate) && !(this.displayDataAfterReleaseEndDate)) {
        velocityCalculationInfo.setValid(false);
        velocityCalculationInfo.setMessageForUser("Forecast not displayed because the release is already finished. The release end date " + JiraUtil.getOnlyDateAsString(endDate) + " is in the past.");
        velocityCalculationInfo.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-release-finished\", \"param1\":\""
            + JiraUtil.getOnlyDateAsString(endDate) + "\" }");
      }

      if(startDate.isAfter(currentDate) && forecastUserProvidedVelocityValue <= 0 ) {
        velocityCalculationInfo.setValid(false);
        velocityCalculationInfo.setMessageForUser("Forecast not displayed because the release start date " + JiraUtil.getOnlyDateAsString(startDate) + " is in the future and the velocity cannot be determined.");
        velocityCalculationInfo.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-release-not-started\", \"param1\":\""
            + JiraUtil.getOnlyDateAsString(startDate) + "\" }");
      }

      // When scope change is considered, the daily scope rate is fed into the day-by-day
      // simulation, which is limited to three times the planned days. A null result means the ETA
      // lies beyond that limit.
      float currentVelocityPerDay = velocityCalculationInfo.getCalculatedCurrentVelocityPerDay();

      Float daysNeeded = determineDaysNeededToFinishRemainingWork(Float.parseFloat(serieRemaining.getLastDataElement()),
                                                    currentVelocityPerDay,
                                                    cbConsiderScopeForecast ? velocityCalculationInfoForScope.getCalculatedCurrentVelocityPerDay() : 0,
                                                    Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays());

      if(daysNeeded == null) {
        velocityCalculationInfo.setValid(false);
        velocityCalculationInfoForScope.setValid(false);
        velocityCalculationInfo.setMessageForUser("Forecast not displayed because the ETA is too far; it exceeds at least 3 times the planned duration.");
        velocityCalculationInfo.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-with-scope-not-displayed-eta-too-far\", \"param1\":\"3\" }");
      }

      //If velocity can be calculated, then forecast is available
      if (velocityCalculationInfo != null && velocityCalculationInfo.isValid() == true) {
        // The ETA counts from the start date for a release not yet started, otherwise from now.
        // Days become minutes, so 2.5 days add 3600 minutes, and the chart ETA is the start of the
        // following day.
        if(startDate.isAfter(currentDate)) {
          eta = startDate.plusMinutes((int)(daysNeeded * 24 * 60));
        } else {
          eta = currentDate.plusMinutes((int)(daysNeeded * 24 * 60));
        }

        etaForCharts = eta.plusDays(1).withTimeAtStartOfDay();
        int totalIntervalsUntilEta = getTotalIntervalsTillTheCompleteDate(startDate, etaForCharts, this.sprintDuration);

        // An ETA after the end date extends the chart and its point count up to the ETA.
        if (eta.isAfter(endDate)) {
          lastDateInChart = etaForCharts;
          totalIntervalsTillTheCompleteDate = totalIntervalsUntilEta;
        }

        // With scope change considered, the scope forecast is rebuilt to end at the ETA point
        // instead of the planned end.
        if(cbConsiderScopeForecast) {
          serieForecastScope = calculateSerieForecastScope(Float.parseFloat(serieCurrentScope.getLastDataElement()),
                                                       serieCurrentScope.getData().size() - 1, totalIntervalsUntilEta,
                                                       velocityCalculationInfoForScope.getCalculatedCurrentVelocityPerInterval());
        }

        // The forecast burndown starts from the forecast scope at the ETA when scope change is
        // considered with BY_CURRENT_SCOPE, otherwise from the ideal scope.
        serieForecastBurndown = calculateSerieForecastBurndownChart(startDate, cbConsiderScopeForecast && idealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_CURRENT_SCOPE) ?
        Float.parseFloat(serieForecastScope.getLastDataElement()) : valueIdealScope, totalIntervalsUntilEta, this.sprintDuration);

        // Forecast remaining and burned begin at the last shown point and end at the ETA point.
        serieForecastRemaining = calculateSerieForecastRemaining( Float.parseFloat(serieRemaining.getLastDataElement()),
                                                      serieBurned.getData().size() - 1,
                                                      totalIntervalsUntilEta, this.sprintDuration);

        serieForecastBurned = calculateSerieForecastBurned(Float.parseFloat(serieBurned.getLastDataElement()),
                                                      serieBurned.getData().size() - 1, totalIntervalsUntilEta,
                                                      velocityCalculationInfo.getCalculatedCurrentVelocityPerInterval());

        // The user message embeds HTML bold tags and shows velocities in hours for time-based
        // fields, and the JSON object carries the matching text ID.
        velocityCalculationInfo.setMessageForUser("Forecast: the current remaining work is expected to finish on <b>"  +
                                                  velocityCalculationInfo.getEtaIdentifier() + "</b>, with an average velocity of " +
                                                  (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
                                                       JiraUtil.transformSecondsInHoursAsString(velocityCalculationInfo.getCalculatedCurrentVelocityPerInterval()) :
                                                       JiraUtil.formatDoubleWithTwoDecimals(velocityCalculationInfo.getCalculatedCurrentVelocityPerInterval()))  + " " +
                                                  BusinessLogic.getVelocityUnitMeasureForCalculationField(calculationField, sprintDuration) + (!cbConsiderScopeForecast ? ", if the scope remains unchanged." :
                                                  ", if the scope change ration is " + (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?  JiraUtil.transformSecondsInHoursAsString(velocityCalculationInfoForScope.getCalculatedCurrentVelocityPerInterval()) :
                                                        JiraUtil.formatDoubleWithTwoDecimals(velocityCalculationInfoForScope.getCalculatedCurrentVelocityPerInterval()))  +
                                                        BusinessLogic.getVelocityUnitMeasureForCalculationField(calculationField, sprintDuration)));

        velocityCalculationInfo.setMessageForUserJSONObject("{\"text-id\":\"" + (cbConsiderScopeForecast ? "backend-internal-message-forecast-displayed-with-scope-changes" : "backend-internal-message-forecast-displayed") + "\"}");
        velocityCalculationInfo.setEta(eta.toString());
      }
    }

    // Scope and burned output series are new SerieBeans built from the name and data, so the hour
    // conversion below is applied to these output objects.
    SerieBean serieCurrentScopeHours = new SerieBean(serieCurrentScope.getName(), serieCurrentScope.getData());
    SerieBean serieBurnedHours       = new SerieBean(serieBurned.getName(), serieBurned.getData());

    // Time-based fields outside Azure are converted to hours. Forecast series are converted only
    // with a valid velocity, since they are created only then.
    if (!this.isAzureEnvironment() && (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields")))
    {
      serieCurrentScopeHours.transformInHours();
      serieBurnedHours.transformInHours();

      serieIdealBurnDown.transformInHours();
      serieIdealBurnUp.transformInHours();

      serieRemaining.transformInHours();
      if (velocityCalculationInfo != null && velocityCalculationInfo.isValid()) {
        serieForecastBurndown.transformInHours();
        serieForecastRemaining.transformInHours();
        serieForecastBurned.transformInHours();
      }

      if (velocityCalculationInfoForScope != null && velocityCalculationInfoForScope.isValid() && serieForecastScope != null) {
        serieForecastScope.transformInHours();
      }
    }

    // When showing data after the end, the labels run to tomorrow even without a forecast.
    if(this.displayDataAfterReleaseEndDate && lastDateInChart.isBefore(currentDate)) {
      lastDateInChart = currentDate.plusDays(1).withTimeAtStartOfDay();
    }

    // The label count follows totalIntervalsTillTheCompleteDate, which an ETA past the end date
    // may have enlarged.
    SerieBean serieOxLabels = calculateSerieLabels(startDate, lastDateInChart, totalIntervalsTillTheCompleteDate, this.sprintDuration);

    BurnChartBean result = new BurnChartBean();

    result.setSerieOxLabels(serieOxLabels);

    result.setSerieCurrentScope(serieCurrentScopeHours);
    result.setSerieBurned(serieBurnedHours);
    result.setSerieIdealBurnDown(serieIdealBurnDown);
    result.setSerieIdealBurnUp(serieIdealBurnUp);

    result.setSerieRemaining(serieRemaining);
    // The days-off series is always empty for this chart.
    result.setSerieDaysOff(new SerieBean(new ArrayList<Double>(), SerieType.DAYS_OFF.toString()));
    result.setSerieForecastBurndown(serieForecastBurndown);
    result.setSerieForecastRemaining(serieForecastRemaining);
    result.setSerieForecastBurned(serieForecastBurned);
    result.setSerieForecastScope(serieForecastScope);
    result.setVelocityCalculationInfo(velocityCalculationInfo);
    result.setVelocityCalculationInfoForScope(velocityCalculationInfoForScope);
    result.setIssuesIDsEncoded(cachedBean.getIssuesIDsEncoded());
    // Links are copied from the input bean here, and doWork overwrites them afterwards.
    result.setJqlForScopeClickableLink(cachedBean.getJqlForScopeClickableLink());
    result.setJqlForBurnedClickableLink(cachedBean.getJqlForBurnedClickableLink());
    result.setJqlForRemainingClickableLink(cachedBean.getJqlForRemainingClickableLink());

    return result;
  }

  /**
   * Without scope change, days = remaining / velocity per day, so 12 at 1.5 per day gives 8. With
   * scope change, the method simulates day by day, adding the scope rate and subtracting the
   * velocity, and returns the first day index where the work drops below 0. Remaining 10, scope
   * 0.5, velocity 2.5 gives 8, 6, 4, 2, 0, -2, so it returns 5. It returns null if that is not
   * reached within three times the release days, for example when the scope rate is at least the
   * velocity.
   */
  private static Float determineDaysNeededToFinishRemainingWork(float remainingWork,
      float currentVelocityPerDay, float scopeChangeRatioPerDay, int releaseDays) {

    if(scopeChangeRatioPerDay == 0) {
      return remainingWork / currentVelocityPerDay;
    }

    for(int i = 0; i < releaseDays * 3; i++) {
      remainingWork = remainingWork + scopeChangeRatioPerDay - currentVelocityPerDay;
      if(remainingWork < 0) {
        return (float)i;
      }
    }

    return null;
  }

  /**
   * Same count as in the series builder: a 14-day span with 7-day intervals gives 3 points, 15
   * days give 4, and the same day gives 1.
   */
  private int getTotalIntervalsTillTheCompleteDate(DateTime startDate,
      DateTime endDate, int sprintDuration) {
    int totalIntervalsTillTheCompleteDate = 1 + (Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() / sprintDuration);

    if(Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays() % sprintDuration > 0) totalIntervalsTillTheCompleteDate++;
    return totalIntervalsTillTheCompleteDate;
  }

  /**
   * Averages burned work per completed interval. The last point is the current partial interval,
   * so there are points - 2 completed intervals, and the window ends at index size - 2. The result
   * is rejected when it is zero or negative, or below the minimum share of the planned velocity
   * that the result bean reports.
   */
  private PreviousVelocityCalculationResultBean determineVelocityPerDayBasedOnPreviousIntervals(SerieBean serieBurned, float idealVelocityPerInterval, int minCompleteIntervalsToCalculate, int intervalDuration)  {
    PreviousVelocityCalculationResultBean result = new PreviousVelocityCalculationResultBean();
    result.setIntervalsUsedForCalculation(minCompleteIntervalsToCalculate);

    // Fewer than three points leaves no completed interval, and the forecast is refused.
    int currentCompleteIntervals = ((serieBurned.getData().size() - 2) < 0 ) ? 0 : serieBurned.getData().size() - 2;
    if ( currentCompleteIntervals < 1)
    {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed due to insufficient completed time intervals for determining the current velocity. At least " +
                               (minCompleteIntervalsToCalculate > currentCompleteIntervals ? minCompleteIntervalsToCalculate : 1) +
                               " completed time intervals are necessary. The current number of completed time intervals is " + currentCompleteIntervals + ".");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-insufficient-intervals\", \"param1\":\"" +
                                         (minCompleteIntervalsToCalculate > currentCompleteIntervals ? minCompleteIntervalsToCalculate : 1) +
                                         "\", \"param2\":\"" + currentCompleteIntervals + "\"}");
      return result;
    }

    // If the user specified explicitly the number of completed time intervals, as little as 1 completed time interval is allowed.
    // If minCompleteIntervalsToCalculate is 0, the number of completed time intervals is determined automatically.
    if(minCompleteIntervalsToCalculate > 0 && serieBurned.getData().size() < (2 + minCompleteIntervalsToCalculate))
    {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed due to insufficient completed time intervals for determining the current velocity. At least " +
                               minCompleteIntervalsToCalculate + " completed time intervals are necessary. The current number of completed time intervals is " +
                               currentCompleteIntervals + ".");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-insufficient-intervals\", \"param1\":\"" + minCompleteIntervalsToCalculate +
                                         "\", \"param2\":\"" + currentCompleteIntervals + "\"}");
      return result;
    }

    ArrayList<String> dataSerieBurned = serieBurned.getData();

    int toCalculationIndex = dataSerieBurned.size() - 2;
    int fromCalculationIndex = minCompleteIntervalsToCalculate > 0 ?
                               toCalculationIndex - minCompleteIntervalsToCalculate : 0;

    // Burned 0, 5, 12, 20, 22 with a window of 2 gives (20 - 5) / 2 = 7.5 per interval; with 0 it
    // gives (20 - 0) / 3 ≈ 6.67. Dividing by the interval length then gives the rate per day.
    float burned = Float.parseFloat(dataSerieBurned.get(toCalculationIndex)) - Float.parseFloat(dataSerieBurned.get(fromCalculationIndex));

    float averageVelocityPerInterval = burned / ((float)(toCalculationIndex - fromCalculationIndex));
    float averageVelocityPerDay      = averageVelocityPerInterval / (float)intervalDuration;

    float minRequiredVelocity = result.getMinPercentRequiredFromIdealVelocity() * idealVelocityPerInterval;

    if(averageVelocityPerInterval <= 0) {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed because the current velocity (" + JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval) + ") is zero or negative.");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-velocity-zero-or-negative\", \"param1\":\"" + JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval) + "\"}");
      return result;
    } else if (averageVelocityPerInterval < minRequiredVelocity) {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed because the current velocity (" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(averageVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval))
        + ") is too low. It must be at least "+
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(minRequiredVelocity) : JiraUtil.formatDoubleWithTwoDecimals(minRequiredVelocity)) +
        " (" + (result.getMinPercentRequiredFromIdealVelocity() * 100) + "% from the planned velocity of " +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
        JiraUtil.transformSecondsInHoursAsString(idealVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(idealVelocityPerInterval)) +
        ").");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-velocity-too-low\", \"param1\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(averageVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval)) +
        "\",\"param2\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(minRequiredVelocity) :  JiraUtil.formatDoubleWithTwoDecimals(minRequiredVelocity)) +
        "\",\"param3\":\"" + (result.getMinPercentRequiredFromIdealVelocity() * 100) +
        "\",\"param4\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
        JiraUtil.transformSecondsInHoursAsString(idealVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(idealVelocityPerInterval)) +
        "\"}");
      return result;
    }

    result.setValid(true);
    result.setCalculatedCurrentVelocityPerInterval(averageVelocityPerInterval);
    result.setCalculatedCurrentVelocityPerDay(averageVelocityPerDay);
    return result;
  }

  /**
   * Same windowing applied to the scope series, with no minimum: the rate may be zero or negative
   * and is valid whenever enough points exist. Scope 20, 20, 24, 26, 26 with a window of 0 gives
   * (26 - 20) / 3 = 2 per interval.
   */
  private PreviousVelocityCalculationResultBean determineScopeChangeRatioPerDayBasedOnPreviousIntervals(SerieBean serieScope, int minCompleteIntervalsToCalculate, int intervalDuration)  {
    PreviousVelocityCalculationResultBean result = new PreviousVelocityCalculationResultBean();
    result.setIntervalsUsedForCalculation(minCompleteIntervalsToCalculate);

    int currentCompleteIntervals = ((serieScope.getData().size() - 2) < 0 ) ? 0 : serieScope.getData().size() - 2;
    if ( currentCompleteIntervals < 1)
    {
      result.setValid(false);
      result.setMessageForUser("Scope forecast not displayed due to insufficient completed time intervals for determining the current scope change ratio. At least " +
                               (minCompleteIntervalsToCalculate > currentCompleteIntervals ? minCompleteIntervalsToCalculate : 1) +
                               " completed time intervals are necessary. The current number of completed time intervals is " + currentCompleteIntervals + ".");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-scope-not-displayed-insufficient-intervals\", \"param1\":\"" +
                                         (minCompleteIntervalsToCalculate > currentCompleteIntervals ? minCompleteIntervalsToCalculate : 1) +
                                         "\", \"param2\":\"" + currentCompleteIntervals + "\"}");
      return result;
    }

    // If the user specified explicitly the number of completed time intervals, as little as 1 completed time interval is allowed.
    // If minCompleteIntervalsToCalculate is 0, the number of completed time intervals is determined automatically.
    if(minCompleteIntervalsToCalculate > 0 && serieScope.getData().size() < (2 + minCompleteIntervalsToCalculate))
    {
      result.setValid(false);
      result.setMessageForUser("Scope forecast not displayed due to insufficient completed time intervals for determining the current scope change ratio. At least " +
                               minCompleteIntervalsToCalculate + " completed time intervals are necessary. The current number of completed time intervals is " +
                               currentCompleteIntervals + ".");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-scope-not-displayed-insufficient-intervals\", \"param1\":\"" + minCompleteIntervalsToCalculate +
                                         "\", \"param2\":\"" + currentCompleteIntervals + "\"}");
      return result;
    }

    ArrayList<String> dataSerieScope = serieScope.getData();

    int toCalculationIndex = dataSerieScope.size() - 2;
    int fromCalculationIndex = minCompleteIntervalsToCalculate > 0 ?
                               toCalculationIndex - minCompleteIntervalsToCalculate : 0;

    float scopeChange = Float.parseFloat(dataSerieScope.get(toCalculationIndex)) - Float.parseFloat(dataSerieScope.get(fromCalculationIndex));

    float averageScopePerInterval = scopeChange / ((float)(toCalculationIndex - fromCalculationIndex));
    float averageScopeChangePerDay      = averageScopePerInterval / (float)intervalDuration;

    result.setValid(true);
    result.setCalculatedCurrentVelocityPerInterval(averageScopePerInterval);  // WE STORE THE SCOPE CHANGE RATION PER INTERVAL IN THE VELOCITY PROPERTIES OF RESULT
    result.setCalculatedCurrentVelocityPerDay(averageScopeChangePerDay);      // WE STORE THE SCOPE CHANGE RATION PER DAY IN THE VELOCITY PROPERTIES OF RESULT

    return result;
  }

  /**
   * Applies the same rejections as the historical velocity to a user value. The per-day rate is
   * the value over the interval length, so 14 per 7-day interval gives 2 per day. An interval
   * count of -1 marks the value as user-provided.
   */
  private PreviousVelocityCalculationResultBean determineVelocityPerDayBasedUserProvidedVelocityPerInterval(float averageUserProvidedVelocityPerInterval, float idealVelocityPerInterval, int intervalDuration) {
    PreviousVelocityCalculationResultBean result = new PreviousVelocityCalculationResultBean();

    result.setIntervalsUsedForCalculation(-1);

    float averageVelocityPerInterval = averageUserProvidedVelocityPerInterval;
    float averageVelocityPerDay      = averageVelocityPerInterval / (float)intervalDuration;

    float minRequiredVelocity = result.getMinPercentRequiredFromIdealVelocity() * idealVelocityPerInterval;

    if(averageVelocityPerInterval <= 0) {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed because the entered velocity (" + JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval) + ") is zero or negative.");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-entered-velocity-zero-or-negative\", \"param1\":\"" + JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval) + "\"}");
      return result;
    } else if (averageVelocityPerInterval < minRequiredVelocity) {
      result.setValid(false);
      result.setMessageForUser("Forecast not displayed because the entered velocity (" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(averageVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval))
        + ") is too low. It must be at least "+
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(minRequiredVelocity) : JiraUtil.formatDoubleWithTwoDecimals(minRequiredVelocity)) +
        " (" + (result.getMinPercentRequiredFromIdealVelocity() * 100) + "% from the planned velocity of " +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(idealVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(idealVelocityPerInterval)) +
        ").");
      result.setMessageForUserJSONObject("{\"text-id\":\"backend-forecast-not-displayed-entered-velocity-too-low\", \"param1\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(averageVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(averageVelocityPerInterval)) +
        "\",\"param2\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(minRequiredVelocity) :  JiraUtil.formatDoubleWithTwoDecimals(minRequiredVelocity)) +
        "\",\"param3\":\"" + (result.getMinPercentRequiredFromIdealVelocity() * 100) +
        "\",\"param4\":\"" +
        (calculationField.equals("fieldOriginalTimeEstimate") || calculationField.equals("allTimeFields") ?
          JiraUtil.transformSecondsInHoursAsString(idealVelocityPerInterval) : JiraUtil.formatDoubleWithTwoDecimals(idealVelocityPerInterval)) +
        "\"}");
      return result;
    }

    result.setValid(true);
    result.setCalculatedCurrentVelocityPerInterval(averageVelocityPerInterval);
    result.setCalculatedCurrentVelocityPerDay(averageVelocityPerDay);
    return result;
  }

  /**
   * A user-provided scope rate is always accepted, whatever its sign, and split into per-day units
   * the same way.
   */
  private PreviousVelocityCalculationResultBean determineScopeChangeRatioPerDayBasedUserProvidedVelocityPerInterval(float averageUserProvidedVelocityPerInterval, int intervalDuration) {
    PreviousVelocityCalculationResultBean result = new PreviousVelocityCalculationResultBean();

    result.setIntervalsUsedForCalculation(-1);

    float averageVelocityPerInterval = averageUserProvidedVelocityPerInterval;
    float averageVelocityPerDay      = averageVelocityPerInterval / (float)intervalDuration;

    result.setValid(true);
    result.setCalculatedCurrentVelocityPerInterval(averageVelocityPerInterval);
    result.setCalculatedCurrentVelocityPerDay(averageVelocityPerDay);
    return result;
  }

  /**
   * Cache key from the query, start date, interval length, calculation field, done statuses,
   * sub-task flag and extra JQL. The end date is not part of it, so the same entry serves a
   * release whose end moves.
   */
  private String generateKeyForCache(String baseJQL, DateTime startDate, int intervalDuration, String doneStatusesIDsEncoded, String calculationField, JiraDeploymentType deploymentType) throws NoSuchAlgorithmException {
    StringBuilder result = new StringBuilder(256);
    String separator = "|";

    // For cloud deployments the site's base URL leads the key, so equal queries on different sites
    // get different keys.
    if (deploymentType == JiraDeploymentType.CLOUD || deploymentType == JiraDeploymentType.AZURE_DEVOPS_CLOUD) {
      result.append(this.getRestConnectionParameters().getJiraBaseUrl());
      result.append(separator);
    }

    result.append(TaskGetReleaseChartData.class.getSimpleName());
    result.append(separator);

    result.append(startDate.toString());
    result.append(separator);

    result.append(intervalDuration);
    result.append(separator);

    result.append(calculationField);
    result.append(separator);

    // Tracked fix versions are hashed together with the JQL, so changing them selects another
    // entry.
    if (StringUtils.isNotBlank(this.fixVersionsToTrack)) {
      result.append(Util.generateMD5HashForStrings(baseJQL, this.fixVersionsToTrack));
    } else {
      result.append(Util.generateMD5HashForString(baseJQL));
    }
    result.append(separator);

    result.append(doneStatusesIDsEncoded);
    result.append(separator);

    result.append(this.dataSourceInfo.getIncludeSubTasks());
    result.append(separator);

    // The extra JQL hash is appended only when present, although doWork already ANDs the extra JQL
    // into baseJQL.
    if (StringUtils.isNotBlank(this.extraFilteringJQL))
    {
      result.append(Util.generateMD5HashForString(this.extraFilteringJQL));
      result.append(separator);
    }

    // Fixed suffixes; changing either makes new keys differ from those already stored, so older
    // entries are no longer found.
    result.append("v5");

    if (this.dataSourceInfo.isAzureDataSource())
    {
      result.append("a1");
    }

    // The key passes through JiraUtil.makeResultKeySafe and is cut to its first 255 characters.
    return Util.getLeftString(JiraUtil.makeResultKeySafe(result.toString()), 255);
  }

  public void setCacheDeletionThreshold(long cacheDeletionThreshold)
  {
    this.cacheDeletionThreshold = cacheDeletionThreshold;
  }

  public void setDisplayDataAfterReleaseEndDate(boolean displayDataAfterReleaseEndDate) {
    this.displayDataAfterReleaseEndDate = displayDataAfterReleaseEndDate;
  }

  public void setDisplayForecast(boolean displayForecast) {
    this.displayForecast = displayForecast;
  }

  /**
   * Weekend-aware ideal burndown, anchored one day before startDate. The step is the value over
   * the working-day count from Util.getNumberOfWorkingDays. With daily intervals, a point that
   * falls on Saturday or Sunday keeps the previous value, so the line reaches 0 only on working
   * days.
   */
  private SerieBean calculateSerieIdealForBurndownChartLikeForSprintBurnup(DateTime startDate,
                                                                           float initialValue, int totalIntervals,
                                                                           int daysInterval, boolean considerWeekendsAsWorkingDays) {
    startDate = startDate.minusDays(1);
    ArrayList<String> serieDataIdeal = new ArrayList<String>();

    float step = considerWeekendsAsWorkingDays ? (initialValue / (totalIntervals - 1)) :
                                                 (initialValue / (Util.getNumberOfWorkingDays(startDate, totalIntervals)));
    float currentStep = initialValue;

    serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 1; i < totalIntervals; i++) {
      if(considerWeekendsAsWorkingDays ||  daysInterval != 1 || (startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SATURDAY
          && startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SUNDAY)) {
        currentStep -= step;
      }
      serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.IDEAL_BURN_DOWN.toString(), serieDataIdeal);
  }

  /**
   * Burnup counterpart of the weekend-aware burndown: it rises from 0 by the same step and stays
   * flat on weekend points when intervals are one day long.
   */
  private SerieBean calculateSerieIdealForBurnupChartLikeForSprintBurnup(DateTime startDate, float initialValue,
                                                      int totalIntervals, int daysInterval, boolean considerWeekendsAsWorkingDays) {
    startDate = startDate.minusDays(1);
    ArrayList<String> serieDataIdeal = new ArrayList<String>();

    float step = considerWeekendsAsWorkingDays ? (initialValue / (totalIntervals - 1)) :
                                                 (initialValue / (Util.getNumberOfWorkingDays(startDate, totalIntervals)));
    float currentStep = 0;

    serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));

    for (int i = 1; i < totalIntervals; i++) {
      if(considerWeekendsAsWorkingDays ||  daysInterval != 1 || (startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SATURDAY
        && startDate.plusDays(i).getDayOfWeek() != DateTimeConstants.SUNDAY)) {
        currentStep += step;
      }
      serieDataIdeal.add(JiraUtil.formatDoubleWithTwoDecimals(currentStep));
    }

    return new SerieBean(SerieType.IDEAL_BURN_UP.toString(), serieDataIdeal);
  }

  public void setUserProvidedScopeValue(float userProvidedScopeValue) {
    this.userProvidedScopeValue = userProvidedScopeValue;
  }

  /**
   * Must be set before execution; key building, JQL building and the epic checks all dereference
   * it.
   */
  public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
    this.dataSourceInfo = dataSourceInfo;
  }

  public void setListSelectedStatusesIds(List<Integer> listSelectedStatusesIds) {
    this.listSelectedStatusesIds = listSelectedStatusesIds;
  }

  public void setScopeForecastIntervals(int scopeForecastIntervals) {
    this.scopeForecastIntervals = scopeForecastIntervals;
  }

  public void setScopeForecastUserProvidedVelocityValue(
      Float scopeForecastUserProvidedVelocityValue) {
    this.scopeForecastUserProvidedVelocityValue = scopeForecastUserProvidedVelocityValue;
  }

  public void setCbConsiderScopeForecast(boolean cbConsiderScopeForecast) {
    this.cbConsiderScopeForecast = cbConsiderScopeForecast;
  }

  public void setShowForecastScope(boolean showForecastScope) {
    this.showForecastScope = showForecastScope;
  }

  public void setUrlWhitelistedForLogResultDataForDebug(boolean urlWhitelistedForLogResultDataForDebug) {
    this.isUrlWhitelistedForLogResultDataForDebug = urlWhitelistedForLogResultDataForDebug;
  }

  public void setExtraFilteringJQL(String extraFilteringJQL) {
    this.extraFilteringJQL = extraFilteringJQL;
  }

  public void setFixVersionsToTrack(String fixVersionsToTrack) {
    this.fixVersionsToTrack = fixVersionsToTrack;
  }

  /**
   * For epics with sub-tasks, this also rebuilds listEpicChildrenKeys. Incremental sub-task
   * fetches in getMainSeriesForReleaseBurnUpAndBurnDownChart depend on that list.
   */
  private List<Integer> getCurrentIssueIDsForDataSource(String filterJQL, RestConnectionParams params)
      throws IOException, HttpRequestException
  {
    // A fresh list replaces the old one before the lookup, so parent keys from an earlier lookup
    // are not carried over.
    if (this.dataSourceInfo.getType() == DataSourceType.EPICS && this.dataSourceInfo.getIncludeSubTasks())
    {
      this.listEpicChildrenKeys = new ArrayList<>();
      return this.jiraRestService.getIssueIDsFromFilterIncludingSubTasks(filterJQL, this.isCloudEnvironment(), listEpicChildrenKeys, params);
    }
    else
    {
      return this.jiraRestService.getIssueIDsFromFilter(filterJQL, this.isCloudEnvironment(), params);
    }
  }

  /**
   * Returns baseJQL unchanged when no versions are tracked. Otherwise it wraps the query in
   * parentheses and ANDs a fixVersion clause: WAS IN (any past membership) when
   * includeIssuesRemovedFromFixVersion is true, IN (current membership) otherwise. Tracking "R1,
   * R2" yields (base) AND fixVersion WAS IN ("R1", "R2").
   */
  private String buildFixVersionFilterJQL(String baseJQL, boolean includeIssuesRemovedFromFixVersion)
  {
    if (StringUtils.isBlank(this.fixVersionsToTrack))
    {
      return baseJQL;
    }

    List<String> versions = Util.extractValuesFromCommaSeparatedStringByRemovingLeadingAndTrailingSpaces(this.fixVersionsToTrack);
    StringBuilder sb = new StringBuilder();

    sb.append("(").append(baseJQL).append(") AND fixVersion ").append(includeIssuesRemovedFromFixVersion ? "WAS IN " : "IN ").append("(");

    for (int i = 0; i < versions.size(); i++)
    {
      if (i > 0)
      {
        sb.append(", ");
      }
      // Backslashes are escaped before quotes, so the backslash added for a quote is not doubled;
      // a"b becomes "a\"b".
      sb.append("\"").append(versions.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
    }

    sb.append(")");
    return sb.toString();
  }

}
