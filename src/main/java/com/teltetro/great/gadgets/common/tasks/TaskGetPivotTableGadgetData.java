/*
 * Loads the issues of a configured data source as CSV for a pivot table gadget. The setters supply
 * the inputs: connection params, the data source, the field ID strings, the display modes and an
 * optional extra JQL filter. execute runs doWork and then logs how long it took. doWork derives
 * the query to run, widening it for epics with sub-tasks or narrowing it with the extra filter,
 * and asks JiraRestService for the CSV. The CSV is kept in a field that getResult returns, so the
 * inputs must be set before execute, and execute must run before getResult.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for loading the data for the Pivot Table gadget
 *
 */
public class TaskGetPivotTableGadgetData extends TaskBase {
    private static final Logger log = LoggerFactory.getLogger(TaskGetPivotTableGadgetData.class);

    private JiraRestService jiraRestService;
    private DataSourceInfoBean dataSourceInfo;
    /**
     * Defaults to empty so that, when no filter is set, doWork skips the AND-wrapping and the
     * hashed key part gets an empty string.
     */
    private String extraFilteringJQL = "";
    /**
     * A TreeMap keeps the field IDs sorted, so getFieldDisplayModeAsString gives the same text
     * whatever the key order in the JSON, and the task key stays stable.
     */
    private Map<String, String> fieldsDisplayModeMap = new TreeMap<String, String>();

    private String issueFieldIDsUsedInGadgetConfiguration;
    private String fieldIDsUsedInPivotTable;
    /**
     * Set only by doWork, so it stays null until execute has run.
     */
    private String pivotTableIssuesInCSVFormat;

    private RestConnectionParams params;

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

    /**
     * Each call adds to the map without clearing it. Blank input leaves the map as it is, and any
     * exception is only logged, so entries read before the failure stay.
     */
    public void setFieldsDisplayMode(String fieldsDisplayMode) {
        if (StringUtils.isNotBlank(fieldsDisplayMode)) {
            try {
                JSONObject fieldsDisplayModeAsJSONObject = new JSONObject(fieldsDisplayMode);
                Iterator<String> keys = fieldsDisplayModeAsJSONObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fieldsDisplayModeMap.put(key, fieldsDisplayModeAsJSONObject.getString(key));
                }
            } catch (Exception e) {
                log.error("Invalid format for fieldsDisplayMode");
            }
        }
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    /**
     * Builds the cache key from the data source, the requested fields, the display modes and the extra filtering JQL.
     */
    @Override
    public String getTaskKey() {
        try {
            // On cloud, when the data source JQL is user-specific, the user key is appended right
            // after fieldIDsUsedInPivotTable with no separator, so each user gets their own entry.
            // The remaining inputs are hashed to keep the key short, and the display modes are
            // joined with the user key before hashing.
            return getRestConnectionParameters().getJiraBaseUrl() + '|' + dataSourceInfo.getType().toString() + '|' + dataSourceInfo.getBoardId() + '|' + dataSourceInfo.getFilterId() + '|'
                    + dataSourceInfo.getIncludeSubTasks() + '|' + String.join(";", issueFieldIDsUsedInGadgetConfiguration) + '|' + fieldIDsUsedInPivotTable
                    + (isCloudEnvironment() && dataSourceInfo.isJQLSpecificToCurrentUser() ? getRestConnectionParameters().getUserKey() : "")
                    + '|' +
                    Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), dataSourceInfo.getQueryId(), dataSourceInfo.getTeamId(),
                                              dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys(),
                                              getFieldDisplayModeAsString() + '|' + getRestConnectionParameters().getUserKey(), extraFilteringJQL);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so callers of getTaskKey need not handle the hashing failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: a map of {a=x, b=y} gives "a-x|b-y|". Because the map is sorted, the order is fixed
     * by key.
     */
    private String getFieldDisplayModeAsString() {
        if (fieldsDisplayModeMap.isEmpty()) {
            return "";
        }
        String concatenatedKeysAndValues = "";
        for (String key : fieldsDisplayModeMap.keySet()) {
            concatenatedKeysAndValues += key + "-" + fieldsDisplayModeMap.get(key) + "|";
        }
        return concatenatedKeysAndValues;
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(pivotTableIssuesInCSVFormat);
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        long start = System.currentTimeMillis();

        doWork();

        long end = System.currentTimeMillis();
        // The key is computed after the work, so a failure in doWork skips this log line.
        String completionMessage = String.format("%d ms for key %s", end - start, getTaskKey());
        log.info(completionMessage);
    }

    private void doWork() throws Exception {
        setLocalizedMessageForUser("scheduled-for-processing-msg");

        // Only an epics data source that includes sub-tasks needs the extra per-child queries.
        boolean needsWidenedJQLForEpics = dataSourceInfo.getType() == DataSourceType.EPICS && dataSourceInfo.getIncludeSubTasks();
        String effectiveJQL = dataSourceInfo.buildBaseJQL(jiraRestService, params);

        List<String> listSubTaskJQLs = Collections.emptyList();
        if (needsWidenedJQLForEpics) {
            // The keys come from the base JQL before any extra filter is ANDed in, so the sub-task
            // JQLs are built from all matched children, with the extra filter passed along
            // separately.
            List<String> listEpicChildrenKeys = jiraRestService.getIssueKeysFromFilter(effectiveJQL, isCloudEnvironment(), params);
            listSubTaskJQLs = dataSourceInfo.buildJQLsForSubTasksOfEpicChildren(listEpicChildrenKeys, extraFilteringJQL);
        }

        boolean hasExtraFilteringJQL = StringUtils.isNotBlank(extraFilteringJQL);
        if (hasExtraFilteringJQL) {
            // The parentheses keep an OR in either part from binding across the AND. For example,
            // "a OR b" with "c" becomes "(a OR b) AND (c)".
            effectiveJQL = '(' + effectiveJQL + ") AND (" + extraFilteringJQL + ')';
        }

        DataSourceInfoBean effectiveDataSourceInfo = dataSourceInfo;
        // The changes go on a new bean, not the injected one. Its type becomes JQL so that the
        // combined query string and the sub-task queries are used in place of the original source
        // settings.
        if (needsWidenedJQLForEpics || hasExtraFilteringJQL) {
            effectiveDataSourceInfo = new DataSourceInfoBean(dataSourceInfo);
            effectiveDataSourceInfo.setJqlString(effectiveJQL);
            effectiveDataSourceInfo.setDataSourceType(DataSourceType.JQL);
            effectiveDataSourceInfo.setAdditionalJQLs(listSubTaskJQLs);
        }

        // The CSV returned here is what getResult hands back.
        pivotTableIssuesInCSVFormat = jiraRestService.getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(effectiveDataSourceInfo, issueFieldIDsUsedInGadgetConfiguration, fieldIDsUsedInPivotTable, this, fieldsDisplayModeMap, isCloudEnvironment(), false, false, null, null, null, params);
    }

    /**
     * A null or blank value leaves the base JQL unwrapped in doWork.
     */
    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }
}
