package com.teltetro.great.gadgets.common.services.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.ParentInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

	private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

	
	public static interface JsonIssueConverter<T> {
        T convert(final JSONObject jsonIssue);
    }
    
    /**
     * This writes a list value as an array of objects such as [{"id":1},{"id":2}]. The value must
     * be a List, or the cast throws ClassCastException.
     */
    protected static class SprintIdAdditionalPropertyConverterToJSON extends AdditionalPropertyConverterToJSON {
        public static final SprintIdAdditionalPropertyConverterToJSON INSTANCE = new SprintIdAdditionalPropertyConverterToJSON();

        @Override
        public void convert(JsonGenerator gen, String fieldName, Object fieldValue) throws IOException {
            gen.writeArrayFieldStart(fieldName);
            for (Object val : (List<Object>) fieldValue) {
                gen.writeStartObject();
                gen.writeObjectField("id", val);
                gen.writeEndObject();
            }
            gen.writeEndArray();
        }
    }
    
    @Override
    public List<IssueInfoBean> getOutsideParentIssueDetailsFromSprint(SprintInfoBean sprint, List<String> listQuickFilterJQLs, DateTime startDate, DateTime endDate,
                                                                      int boardFilterId, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo, RestConnectionParams params)
            throws IOException, HttpRequestException {

        // Only the start date is shifted to the remote server time zone before it is formatted
        // into JQL. The end date is used as given.
        startDate = updateDateToRemoteServerTimeZone(startDate, params);

        // Define the JQL search query based on the given sprint and settings
        String jql = "(" + JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " IS EMPTY OR " + JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " NOT IN (" + sprint.getId() + ")) " +
                "AND updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate) + "\" AND createdDate < \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\" " +
                "AND filter=" + boardFilterId + " " +
                "AND issuetype IN standardIssueTypes()";

        // Construct the final query with optional quick filters
        List<String> listQuickFilterJQLToUse = new ArrayList<>(listQuickFilterJQLs);
        // The sprint query is appended after the quick filter clauses. The input list is copied
        // first so the caller's list is not modified.
        listQuickFilterJQLToUse.add(jql);
        jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

        // These ids are passed as the changelog field list and also appended to the requested
        // fields. The calculation field, sprint field and status must stay in both.
        final String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
        String fields = "id,key,created,parent,issuetype," + changelogFieldIds;

        // Construct the Jira expression to map data to key-value pairs
        String jiraExpression = "{";
        jiraExpression += "ids: issues.map(i => i.id),";
        jiraExpression += "keys: issues.map(i => i.key),";
        jiraExpression += "created: issues.map(i => i.created),";
        jiraExpression += "parentKeys: issues.map(i => i.parent?.key),";
        // The generated mappings are inserted between fixed entries, so they must end with a
        // comma.
        jiraExpression += generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo);
        // The sprint field may be absent on an issue, so ?? [] yields an empty id list instead of
        // failing the expression. Only sprint ids are returned, which matches the id-object shape
        // written by SprintIdAdditionalPropertyConverterToJSON.
        jiraExpression += sprintCustomFieldId + ": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id)),";
        jiraExpression += "issueTypeIds: issues.map(i => i.issueType.id),";
        jiraExpression += "issueTypeNames: issues.map(i => i.issueType.name),";
        jiraExpression += "hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel),";
        // This is the last entry, so it has no trailing comma. Any entry added after it needs a
        // comma between them, or the expression becomes invalid.
        jiraExpression += "statusIds: issues.map(i => i.status.id)";
        jiraExpression += "}";

        // The batch size depends on the number of requested fields. Adding fields to the list
        // above changes the page size used for expression requests.
        int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);

        JsonIssueConverter<IssueInfoBean> converter = (JsonIssueConverter<IssueInfoBean>) jsonIssue -> new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, false);

        // The sprint field is serialized with the converter below, so its values are written as
        // objects with an id instead of bare ids.
        return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds, null, jiraExpression, converter, batchSize, false, params, Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE));
    }
    
    @Override
    public List<String> getOutsideParentIssueKeysFromSprint(SprintInfoBean sprint, DateTime startDate, DateTime endDate, int boardFilterId, String sprintCustomFieldId,
                                                            RestConnectionParams params) throws IOException, HttpRequestException {

        startDate = updateDateToRemoteServerTimeZone(startDate, params);

        // Construct the JQL expression to search for issues
        String jql = "(" + JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " IS EMPTY OR " + JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " NOT IN (" + sprint.getId() + ")) " +
                "AND updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate) + "\" AND createdDate < \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\" " +
                "AND filter=" + boardFilterId + " " +
                "AND issuetype IN standardIssueTypes()";

        // Perform the search and retrieve the list of issue keys
        return searchForIssues(jql, "key", false, false, 5000, jsonIssue -> jsonIssue.getString("key"), params);
    }
    
    @Override
    public List<IssueInfoBean> getParentIssueDetailsRemovedFromSprintWithSpecificKeys(List<String> issueKeys, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo,
                                                                                      RestConnectionParams params) throws IOException, HttpRequestException {

        ArrayList<IssueInfoBean> list = new ArrayList<>();

        final int defaultBatchSize = 50;

        // Query the issue keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= issueKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfIssueKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < issueKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfIssueKeys.add(issueKeys.get(i));
            }

            list.addAll(rawGetParentIssueDetailsRemovedFromSprintWithSpecificKeys(chunkOfIssueKeys, sprintCustomFieldId, calculationFieldInfo, params));
        }

        return list;
    }
    
    private List<IssueInfoBean> rawGetParentIssueDetailsRemovedFromSprintWithSpecificKeys(List<String> issueKeys, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo,
                                                                                          RestConnectionParams params) throws IOException, HttpRequestException {

        // Empty chunks come from the batching loop whenever the key count is an exact multiple of
        // 50. Returning here avoids sending a query with an empty IN clause.
        if (issueKeys == null || issueKeys.isEmpty()) {
            return new ArrayList<>();
        }

        // The calculation field id is put into the requested field list below, so a blank id would
        // produce an invalid field list.
        if (calculationFieldInfo == null || StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) {
            throw new RuntimeException("Could not determine the id of the calculation field.");
        }

        // Construct the JQL expression to search for issues based on provided keys
        final String inClause = String.join(",", issueKeys);
        // Keys are joined without quoting, so each entry must already be a valid JQL issue key. No
        // more than 50 keys arrive per call, which keeps the IN clause bounded.
        final String jql = "key IN (" + inClause + ") " + " AND issuetype IN standardIssueTypes()";

        return searchForIssues(
                jql,
                "id,key,created,parent,issuetype," + calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status",
                true,
                false,
                null,
                jsonIssue -> new IssueInfoBean(jsonIssue, calculationFieldInfo, sprintCustomFieldId, null, false),
                params);
    }
    
    
    private Map<String, ParentInfoBean> getParentInfoForListOfIssueKeys(List<String> listIssueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        return getParentInfoForListOfIssueKeys(listIssueKeys, false, params);
    }

    private Map<String, ParentInfoBean> getParentInfoForListOfIssueKeys(List<String> listIssueKeys, boolean includeDueDate, RestConnectionParams params) throws IOException, HttpRequestException {

        Map<String, ParentInfoBean> result = new HashMap<String, ParentInfoBean>();

        final int defaultBatchSize = 50;

        // Query the issue keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listIssueKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfIssueKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listIssueKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfIssueKeys.add(listIssueKeys.get(i));
            }

            result.putAll(rawGetParentInfoForListOfIssueKeys(chunkOfIssueKeys, includeDueDate, params));
        }

        return result;
    }

    private Map<String, ParentInfoBean> rawGetParentInfoForListOfIssueKeys(List<String> issueKeys, boolean includeDueDate, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, ParentInfoBean> result = new HashMap<>();

        if (issueKeys == null || issueKeys.isEmpty()) {
            return result;
        }

        // Construct the JQL expression to search for issues based on provided keys
        final String inClause = String.join(",", issueKeys);
        final String jql = "key IN (" + inClause + ")";

        Map<String, String> issueKeyToParentKey = new HashMap<>();
        searchForIssues(
                jql,
                "id,key,summary,parent",
                false,
                true,
                null,
                (response, jsonIssues) -> {
                    for (int i = 0; i < jsonIssues.length(); i++) {
                        final JSONObject issueObj = jsonIssues.getJSONObject(i);
                        boolean wasFound = false;

                        final JSONObject issueFieldsObj = issueObj.optJSONObject("fields");
                        final String issueKey = issueObj.optString("key", null);

                        // An issue without a key is skipped completely. An issue with a key but no
                        // usable parent always gets a placeholder entry below.
                        if (issueKey != null && issueFieldsObj != null) {
                            final JSONObject parentFieldObj = issueFieldsObj.optJSONObject("parent");

                            if (parentFieldObj != null) {
                                final String parentKey = parentFieldObj.optString("key", null);
                                final JSONObject parentFieldsObj = parentFieldObj.optJSONObject("fields");

                                if (parentKey != null && parentFieldsObj != null) {
                                    final JSONObject issueTypeObj = parentFieldsObj.optJSONObject("issuetype");

                                    if (issueTypeObj != null && parentFieldsObj.has("summary")) {
                                        // A missing hierarchyLevel counts as 0, so that parent is
                                        // treated as not found and the issue gets the placeholder.
                                        int hierarchyLevel = issueTypeObj.optInt("hierarchyLevel", 0);

                                        // Only parents at hierarchy level 1 or above are used
                                        if (hierarchyLevel >= 1) {
                                            // The summary is cut to 64 characters with dots, and
                                            // the key is placed in front as "KEY: summary".
                                            ParentInfoBean parentInfo = new ParentInfoBean(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentFieldsObj.getString("summary"), 64), issueTypeObj.getString("name"));
                                            result.put(issueKey, parentInfo);

                                            // Only issues with a real parent are recorded here, so
                                            // due dates are fetched only for those parents.
                                            issueKeyToParentKey.put(issueKey, parentKey);
                                            wasFound = true;
                                        }
                                    }
                                }
                            }
                        }

                        if (!wasFound && issueKey != null) {
                            result.put(issueKey, new ParentInfoBean(JiraUtil.getEmptyValueStringForIssueField("parent"), JiraUtil.getEmptyValueStringForIssueField("parent")));
                        }
                    }

                    return true;
                }, params);

        if (includeDueDate && !issueKeyToParentKey.isEmpty()) {
            // The parent keys are deduplicated, so a parent shared by several issues is queried
            // once.
            List<String> parentKeysNeedingDueDate = new ArrayList<>(new HashSet<>(issueKeyToParentKey.values()));
            Map<String, String> dueDateByParentKey = getDueDateForListOfIssueKeys(parentKeysNeedingDueDate, params);

            for (Map.Entry<String, String> entry : issueKeyToParentKey.entrySet()) {
                ParentInfoBean parentInfo = result.get(entry.getKey());
                
                if (parentInfo != null) {
                    // If a parent has no entry in the due date map, the due date is set to null.
                    parentInfo.setDueDate(dueDateByParentKey.get(entry.getValue()));
                }
            }
        }

        return result;
    }

    private Map<String, String> getDueDateForListOfIssueKeys(List<String> listIssueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<String, String>();

        final int defaultBatchSize = 50;

        // Query the issue keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listIssueKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfIssueKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listIssueKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfIssueKeys.add(listIssueKeys.get(i));
            }

            result.putAll(rawGetDueDateForListOfIssueKeys(chunkOfIssueKeys, params));
        }

        return result;
    }

    private Map<String, String> rawGetDueDateForListOfIssueKeys(List<String> issueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<>();

        if (issueKeys == null || issueKeys.isEmpty()) {
            return result;
        }

        // Construct the JQL expression to search for issues based on provided keys
        final String inClause = String.join(",", issueKeys);
        final String jql = "key IN (" + inClause + ")";

        searchForIssues(
                jql,
                "id,key,duedate",
                false,
                true,
                null,
                (response, jsonIssues) -> {
                    for (int i = 0; i < jsonIssues.length(); i++) {
                        final JSONObject issueObj = jsonIssues.getJSONObject(i);
                        final String issueKey = issueObj.optString("key", null);
                        final JSONObject issueFieldsObj = issueObj.optJSONObject("fields");

                        if (issueKey == null || issueFieldsObj == null) {
                            continue;
                        }

                        // A missing due date is stored as null, but the key is still present in
                        // the map.
                        result.put(issueKey, issueFieldsObj.optString("duedate", null));
                    }

                    return true;
                }, params);

        return result;
    }

    private Map<String, String> getParentKeysForListOfIssueKeys(List<String> listIssueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<String, String>();

        final int defaultBatchSize = 50;

        // Query the issue keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listIssueKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfIssueKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listIssueKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfIssueKeys.add(listIssueKeys.get(i));
            }

            result.putAll(rawGetParentKeysForListOfIssueKeys(chunkOfIssueKeys, params));
        }

        return result;
    }

    private Map<String, String> rawGetParentKeysForListOfIssueKeys(List<String> issueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<>();

        if (issueKeys == null || issueKeys.isEmpty()) {
            return result;
        }

        // Construct the JQL expression to search for issues based on provided keys
        final String inClause = String.join(",", issueKeys);
        final String jql = "key IN (" + inClause + ")";

        searchForIssues(
                jql,
                "id,key,summary,parent",
                false,
                true,
                null,
                (response, jsonIssues) -> {
                    for (int i = 0; i < jsonIssues.length(); i++) {
                        final JSONObject issueObj = jsonIssues.getJSONObject(i);
                        final JSONObject issueFieldsObj = issueObj.optJSONObject("fields");
                        final String issueKey = issueObj.optString("key", null);

                        if (issueFieldsObj == null || issueKey == null) {
                            continue;
                        }

                        final JSONObject parentFieldObj = issueFieldsObj.optJSONObject("parent");

                        if (parentFieldObj == null) {
                            continue;
                        }

                        String parentKey = parentFieldObj.optString("key", null);
                        final JSONObject parentFieldsObj = parentFieldObj.optJSONObject("fields");

                        // A parent is accepted only if its fields include both issuetype and
                        // summary. Unlike the parent-info lookup, no hierarchy level is checked.
                        if (parentKey == null || parentFieldsObj == null || !parentFieldsObj.has("issuetype") || !parentFieldsObj.has("summary")) {
                            continue;
                        }

                        result.put(issueKey, parentKey);
                    }

                    return true;
                }, params);

        return result;
    }

    @Override
    public Map<String, String> getSummaryForListOfIssueKeys(List<String> listIssueKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<String, String>();

        final int defaultBatchSize = 50;

        // Query the issue keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listIssueKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfIssueKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listIssueKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfIssueKeys.add(listIssueKeys.get(i));
            }

            for (IssueInfoBean issue: rawGetSummaryForListOfIssueKeys(chunkOfIssueKeys, params)) {
                // Entries with the same key overwrite each other, so the last one wins.
                result.put(issue.getKey(), issue.getSummary());
            }
        }

        return result;
    }

    private List<IssueInfoBean> rawGetSummaryForListOfIssueKeys(List<String> issueKeys, RestConnectionParams params) throws IOException, HttpRequestException {

        if (issueKeys == null || issueKeys.isEmpty()) {
            return new ArrayList<>();
        }

        // Construct the JQL expression to search for issues based on provided keys
        final String inClause = String.join(",", issueKeys);
        final String jql = "key IN (" + inClause + ")";

        return searchForIssues(jql, "id,key,summary", false, true, null, jsonIssue -> new IssueInfoBean(jsonIssue, null, null, null), params);
    }

    @Override
    public List<String> getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(int sprintId, int boardId, Long sinceEpochTime, RestConnectionParams params) throws IOException {

        String apiPath = "/rest/greenhopper/1.0/rapid/charts/scopechangeburndownchart?rapidViewId=" + boardId + "&sprintId=" + sprintId;
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

        JSONObject jsonResponse = null;
        try {
            jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), false);
        } catch (HttpRequestException e) {
            log.warn("Received error {} response code when calling {} as app user. Trying as current user. Error was: {}", e.getErrorCode(), apiPath, e.getMessage());
        }

        // A failed request is only logged above, and the method then returns null rather than an
        // empty list. Callers must tell "no data" apart from "nothing removed".
        if (jsonResponse == null) {
            return null;
        }

        // The TreeMap is keyed by change time, so the changes are processed in chronological order
        Map<Long, JSONArray> mapRelevantChanges = new TreeMap<>();
        if (jsonResponse.has("changes")) {
            JSONObject changes = jsonResponse.getJSONObject("changes");
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String changeKey = keys.next();
                // Change keys are epoch timestamps given as strings. A non-numeric key throws
                // NumberFormatException and aborts the whole call.
                Long changeKeyAsLong = Long.parseLong(changeKey);
                // A null sinceEpochTime keeps every change. Otherwise the bound is inclusive, so a
                // change stamped exactly at sinceEpochTime is kept.
                if (sinceEpochTime == null || changeKeyAsLong >= sinceEpochTime) {
                    JSONArray arrayChangedItems = changes.getJSONArray(changeKey);
                    JSONArray arrayChangeItemsToKeep = new JSONArray();

                    for (int i = 0; i < arrayChangedItems.length(); i++) {
                        JSONObject changeItem = arrayChangedItems.getJSONObject(i);
                        if (changeItem.has("added")) {
                            // We are only interested in changes that have the added element
                            arrayChangeItemsToKeep.put(changeItem);
                        }
                    }

                    // Timestamps with no "added" items are dropped here, so the replay below only
                    // sees entries that can change membership.
                    if (!arrayChangeItemsToKeep.isEmpty()) {
                        mapRelevantChanges.put(changeKeyAsLong, arrayChangeItemsToKeep);
                    }
                }
            }
        }

        // Replay the changes in order; an issue key stays only if its last change removed it from the sprint
        Set<String> setRemovedIssuesKeys = new HashSet<>();
        // Each relevant change list is replayed in timestamp order, so the last add or remove seen
        // for a key decides the result. For example, removed at t=100 and added at t=200 leaves
        // the key out, while added at t=100 and removed at t=200 leaves it in.
        for (Map.Entry<Long, JSONArray> mapEntry : mapRelevantChanges.entrySet()) {
            for (int i = 0; i < mapEntry.getValue().length(); i++) {
                JSONObject changeItem = mapEntry.getValue().getJSONObject(i);
                // Both checks are needed because an item can carry "added" without an issue key.
                // getBoolean then throws if "added" is not a boolean.
                if (changeItem.has("key") && changeItem.has("added")) {
                    String issueKey = changeItem.getString("key");
                    boolean added = changeItem.getBoolean("added");
                    if (added) {
                        // An issue added back to the sprint no longer counts as removed
                        setRemovedIssuesKeys.remove(issueKey);
                    } else {
                        setRemovedIssuesKeys.add(issueKey);
                    }
                }
            }
        }

        // The result comes from a HashSet, so its order is not chronological and each key appears
        // at most once.
        return new ArrayList<>(setRemovedIssuesKeys);
    }
    
    @Override
    public List<IssueInfoBean> getIssueDetailsForSubTasksByParentList(String sprintCustomFieldId, List<String> listQuickFilterJQLs, CalculationFieldBean calculationFieldInfo,
                                                                      ArrayList<String> listParentKeys, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

        ArrayList<IssueInfoBean> list = new ArrayList<>();

        final int defaultBatchSize = 50;

        // Query the parent keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listParentKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfParentKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listParentKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfParentKeys.add(listParentKeys.get(i));
            }

            list.addAll(rawGetIssueDetailsForSubTasksByParentList(sprintCustomFieldId, listQuickFilterJQLs, calculationFieldInfo, chunkOfParentKeys, isCloudEnvironment, params));
        }

        return list;
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsForSubTasksByParentList(List<String> listParentKeys, CalculationFieldBean calculationFieldInfo, List<String> listExtraFieldIDs,
                                                                      String extraFieldName, DateTime updatedOrCreatedAfter, boolean isIssueTypeInfoNeeded, boolean isCloudEnvironment,
                                                                      RestConnectionParams params) throws IOException, HttpRequestException {

        ArrayList<IssueInfoBean> list = new ArrayList<>();

        if (listParentKeys == null || listParentKeys.isEmpty()) {
            return list;
        }

        final int defaultBatchSize = 50;

        // Query the parent keys in batches of defaultBatchSize
        for (int currentChunk = 0; currentChunk <= listParentKeys.size() / defaultBatchSize; currentChunk++) {
            List<String> chunkOfParentKeys = new ArrayList<>();
            for (int i = (currentChunk * defaultBatchSize); i < listParentKeys.size() && i < ((currentChunk + 1) * defaultBatchSize); i++) {
                chunkOfParentKeys.add(listParentKeys.get(i));
            }

            if (!chunkOfParentKeys.isEmpty()) {
                // The parent keys are joined by a utility method. The query is limited to sub-task
                // issue types.
                String jql = "parent IN (" + Util.getListElementsSeparatedByComma(chunkOfParentKeys) + ") AND issuetype IN subtaskIssueTypes()";
                // The date filter matches issues that were updated or created after the given
                // time. A null time means no date restriction.
                if (updatedOrCreatedAfter != null) {
                    jql += " AND (updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(updatedOrCreatedAfter) + "\" " +
                            "OR createdDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(updatedOrCreatedAfter) + "\")";
                }

                list.addAll(getIssueDetailsFromFilter(jql, calculationFieldInfo, isIssueTypeInfoNeeded, false, listExtraFieldIDs, extraFieldName, isCloudEnvironment, params));
            }
        }

        return list;
    }
}
