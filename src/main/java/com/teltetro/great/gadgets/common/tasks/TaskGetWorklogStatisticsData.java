/*
 * Builds the data set for a pivot-table gadget. The caller sets the data source, the field lists,
 * the date range, an optional filter field and extra JQL through setters. When execute runs,
 * doWork assembles the effective query and asks JiraRestService for the issues as CSV, including
 * their worklogs when a worklog field is chosen. The CSV is kept in a field that getResult
 * returns. getTaskKey folds every input that shapes the result into one string, so tasks with
 * equal inputs share a key. All setters must run before execute, because doWork and getTaskKey
 * read the fields directly.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskGetWorklogStatisticsData extends TaskBase {

    private static final Logger log = LoggerFactory.getLogger(TaskGetWorklogStatisticsData.class);

    private JiraRestService jiraRestService;
    private DataSourceInfoBean dataSourceInfo;
    /**
     * Empty by default, so the blank check in doWork skips wrapping the query and the hash in
     * getTaskKey receives a non-null value.
     */
    private String extraFilteringJQL = "";
    /**
     * A TreeMap keeps its keys sorted, so getFieldDisplayModeAsString yields the same string
     * whatever order the JSON keys arrived in, and the task key stays stable.
     */
    private Map<String, String> fieldsDisplayModeMap = new TreeMap<>();
    private String issueFieldIDsUsedInGadgetConfiguration;
    private String fieldIDsUsedInPivotTable;
    private String pivotTableIssuesInCSVFormat;
    private RestConnectionParams params;
    private DateTime startDate;
    private DateTime endDate;
    private String filterByFieldId;

    /**
     * Worklog field IDs; if any of them is selected, worklogs are read as well
     */
    private static final Set<String> WORKLOG_FIELD_IDS = new HashSet<>(Arrays.asList(
        "worklogAuthor", "worklogDate", "worklogComment",
        "worklogTimeSpentSeconds", "worklogTotalTimeSpent"
    ));

    public void setParams(RestConnectionParams params) {
        this.params = params;
    }

    public void setIssueFieldIDsUsedInGadgetConfiguration(String issueFieldIDsUsedInGadgetConfiguration) {
        this.issueFieldIDsUsedInGadgetConfiguration = issueFieldIDsUsedInGadgetConfiguration;
    }

    public void setFieldIDsUsedInPivotTable(String fieldIDsUsedInPivotTable) {
        this.fieldIDsUsedInPivotTable = fieldIDsUsedInPivotTable;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public void setFilterByFieldId(String filterByFieldId) {
        this.filterByFieldId = filterByFieldId;
    }

    /**
     * Determines whether worklogs should be included based on whether any worklog-related
     * field IDs are present in the selected pivot fields or the "Filter by" field.
     */
    private boolean shouldIncludeWorklogs() {
        // A blank pivot field list means no worklogs, even when filterByFieldId names a worklog
        // field.
        if (StringUtils.isBlank(fieldIDsUsedInPivotTable)) {
            return false;
        }
        
        // Check fieldIDsUsedInPivotTable
        List<String> pivotFieldIds = new ArrayList<>(Arrays.asList(fieldIDsUsedInPivotTable.split(",")));
        
        // Also check filterByFieldId if set
        if (filterByFieldId != null) {
            // The split result was copied into an ArrayList above because the fixed-size list from
            // Arrays.asList would throw on add.
            pivotFieldIds.add(filterByFieldId);
        }

        for (String fieldId : pivotFieldIds) {
            // Trimming lets entries with a space after the comma match: "status, worklogDate"
            // splits into "status" and " worklogDate", and the second one matches once trimmed.
            if (WORKLOG_FIELD_IDS.contains(fieldId.trim())) {
                return true;
            }
        }
        return false;
    }

    public void setFieldsDisplayMode(String fieldsDisplayMode) {
        if (StringUtils.isNotBlank(fieldsDisplayMode)) {
            try {
                // Entries are merged into the existing map, so a second call adds or overwrites
                // keys without clearing earlier ones; if parsing fails partway, the keys already
                // put stay in the map.
                JSONObject fieldsDisplayModeAsJSONObject = new JSONObject(fieldsDisplayMode);
                Iterator<String> keys = fieldsDisplayModeAsJSONObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fieldsDisplayModeMap.put(key, fieldsDisplayModeAsJSONObject.getString(key));
                }

            } catch (Exception e) {
                log.error("Invalid format for fieldsDisplayMode");
                // Exception is ignored, and the application will proceed without throwing an error.
            }
        }
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public String getTaskKey() {
        try {
            // Joins the site URL, the data source identity, the field lists, the date range and
            // the filter field with "|". The free-text parts (JQL, query, team, epic and
            // initiative keys, display modes with the user key, extra JQL) are reduced to one MD5
            // hash, so their length does not grow the key. On cloud, a JQL specific to the current
            // user also appends the user key, so different users get different keys.
            return getRestConnectionParameters().getJiraBaseUrl() + "|" +
                    dataSourceInfo.getType().toString() + "|" +
                    dataSourceInfo.getBoardId() + "|" +
                    dataSourceInfo.getFilterId() + "|" +
                    dataSourceInfo.getIncludeSubTasks() + "|" +
                    String.join(";", issueFieldIDsUsedInGadgetConfiguration) + "|" +
                    fieldIDsUsedInPivotTable +
                           (
                           isCloudEnvironment() && dataSourceInfo.isJQLSpecificToCurrentUser() ?
                           getRestConnectionParameters().getUserKey() : "") + "|" +
                    (startDate != null ? startDate.toString("yyyy-MM-dd") : "null") + "|" +
                    (endDate != null ? endDate.toString("yyyy-MM-dd") : "null") + "|" +
                    (filterByFieldId != null ? filterByFieldId : "none") + "|" +
                    Util.generateMD5HashForStrings(
                    dataSourceInfo.getJqlString(),
                    dataSourceInfo.getQueryId(),
                    dataSourceInfo.getTeamId(),
                    dataSourceInfo.getEpicKeys(),
                    dataSourceInfo.getInitiativeKeys(),
                    getFieldDisplayModeAsString() + "|" +
                            getRestConnectionParameters().getUserKey(),
                    extraFilteringJQL);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception from the hash helper is rethrown unchecked, so callers of
            // getTaskKey need no try block.
            throw new RuntimeException(e);
        }
    }

    private String getFieldDisplayModeAsString() {
        if (fieldsDisplayModeMap.isEmpty()) {
            return "";
        }

        String concatenatedKeysAndValues = "";

        for (String key : fieldsDisplayModeMap.keySet()) {
            // Example: {status=icon, assignee=name} gives "assignee-name|status-icon|", with keys
            // in sorted order and a trailing separator.
            concatenatedKeysAndValues += key + "-" + fieldsDisplayModeMap.get(key) + "|";
        }

        return concatenatedKeysAndValues;
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        // Null until doWork has finished, since that is the only place this field is assigned.
        result.setExecutionResult(pivotTableIssuesInCSVFormat);
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();

        doWork();

        long end = System.currentTimeMillis();

        // getTaskKey is computed here, after end was taken, so its hashing is not counted in the
        // logged duration.
        String completionMessage = String.format("%d ms for key %s", (end - start), getTaskKey());
        log.info(completionMessage);
    }

    private void doWork() throws Exception {

        setLocalizedMessageForUser("scheduled-for-processing-msg");

        boolean includeWorklogs = shouldIncludeWorklogs();

        // Only an EPICS source with sub-tasks included takes this path, where separate JQLs for
        // the sub-tasks of the epic's children are built from the child keys.
        boolean needsWidenedJQLForEpics = dataSourceInfo.getType() == DataSourceType.EPICS &&
                dataSourceInfo.getIncludeSubTasks();

        // Built once and used both to fetch the epic children and as the base of the final query.
        String effectiveJQL = dataSourceInfo.buildBaseJQL(jiraRestService, params);

        // Stays empty for every other case, and that empty list is what setAdditionalJQLs receives
        // when only extra filtering applies.
        List<String> listSubTaskJQLs = Collections.emptyList();

        if (needsWidenedJQLForEpics) {
            // extraFilteringJQL is not yet applied to effectiveJQL here, so the Epic Children list
            // covers all children. The sub-task JQLs get the filter instead.
            List<String> listEpicChildrenKeys = jiraRestService.getIssueKeysFromFilter(
                    effectiveJQL, isCloudEnvironment(), params);

            listSubTaskJQLs = dataSourceInfo.buildJQLsForSubTasksOfEpicChildren(
                    listEpicChildrenKeys, extraFilteringJQL);
        }

        // Apply extraFilteringJQL to effectiveJQL.
        boolean hasExtraFilteringJQL = StringUtils.isNotBlank(extraFilteringJQL);
        if (hasExtraFilteringJQL) {
            // The parentheses keep precedence: base "project = A OR project = B" with extra
            // "status = Done" becomes "(project = A OR project = B) AND (status = Done)". Without
            // them, AND would bind only to the second project.
            effectiveJQL = "(" + effectiveJQL + ") AND (" + extraFilteringJQL + ")";
        }

        // When we need to widen or apply additional filtering, use a JQL data source
        DataSourceInfoBean effectiveDataSourceInfo = dataSourceInfo;
        // Setters run on a new bean, not on the task's dataSourceInfo field, so getTaskKey reads
        // the same type and keys after doWork as before it.
        if (needsWidenedJQLForEpics || hasExtraFilteringJQL) {
            effectiveDataSourceInfo = new DataSourceInfoBean(dataSourceInfo);
            effectiveDataSourceInfo.setJqlString(effectiveJQL);
            // Switched to JQL because effectiveJQL already holds the whole base query built from
            // the original source, plus any extra filter.
            effectiveDataSourceInfo.setDataSourceType(DataSourceType.JQL);
            effectiveDataSourceInfo.setAdditionalJQLs(listSubTaskJQLs);
        }

        // If this call throws, the CSV field keeps its previous value and the exception propagates
        // out of execute.
        pivotTableIssuesInCSVFormat = jiraRestService.getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(
                effectiveDataSourceInfo,
                issueFieldIDsUsedInGadgetConfiguration,
                fieldIDsUsedInPivotTable,
                this,
                fieldsDisplayModeMap,
                isCloudEnvironment(),
                true,
                includeWorklogs,
                startDate,
                endDate,
                filterByFieldId,
                params);

    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }
}
