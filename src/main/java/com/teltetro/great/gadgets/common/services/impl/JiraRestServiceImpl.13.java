package com.teltetro.great.gadgets.common.services.impl;

import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraNextGenBoardFeatures;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

    private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

    /**
     *  key: jira server URL
     *  value: the server's corresponding time zone
     */
    private final ConcurrentMap<String, DateTimeZone> mapWithJiraInstancesTimeZone = new ConcurrentHashMap<>();

    /**
     * Asks for the board's features as the app user first and retries as the current user when
     * that call fails or returns null. A failure on the retry propagates to the caller. Returns
     * null when the response has no "features" array.
     */
    private JiraNextGenBoardFeatures getNextGenBoardFeatures(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
        String apiPath = "/rest/agile/1.0/board/"+boardId+"/features";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONObject jsonResponse = null;
        try {
            jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), false);
        } catch (HttpRequestException e) {
            log.warn("Received error "+e.getErrorCode()+" response code when calling "+apiPath+" as app user. Trying as current user. Error was: "+e.getMessage());
        }
        // Try as current user if failed as app user
        if (jsonResponse == null) {
            log.warn("Trying as current user...");
            jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), true);
        }
        if (jsonResponse != null && jsonResponse.has("features")) {
            return new JiraNextGenBoardFeatures(jsonResponse.getJSONArray("features"));
        }
        return null;
    }

    @Override
    public List<Integer> checkIfTheseSimpleBoardsHaveSprints(List<Integer> simpleBoardsIds, RestConnectionParams restConnectionParameters) throws HttpRequestException, IOException {
        List<Integer> idsSimpleBoardsSupportingSprints = new ArrayList<>();
        for (Integer boardId : simpleBoardsIds) {
            JiraNextGenBoardFeatures nextGenBoardFeatures = getNextGenBoardFeatures(boardId, restConnectionParameters);
            // A board whose features could not be read is treated as having no sprints.
            if (nextGenBoardFeatures != null && nextGenBoardFeatures.hasSprintsEnabled()) {
                idsSimpleBoardsSupportingSprints.add(boardId);
            }
        }
        return idsSimpleBoardsSupportingSprints;
    }

    @Override
    public List<JiraFieldBean> getAllCustomFields(RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<JiraFieldBean> result = new ArrayList<>();
        String apiPath = "/rest/api/2/field";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());
        for (int i = 0; i < responseDataArray.length(); i++) {
            JiraFieldBean field = new JiraFieldBean(responseDataArray.getJSONObject(i));
            result.add(field);
        }
        return result;
    }

    @Override
    public List<JiraFieldBean> getCustomFieldsByTypeOrId(RestConnectionParams params, List<String> types, Map<String, String> mapFieldsWithIdAndName, List<String> listSupportedFieldCustomSchemas,
                                                         boolean getUniqueNames, boolean getJMCFAppFields, boolean includeStoryPointsFields, boolean appendScopedProjectKey) throws IOException, HttpRequestException {
        ArrayList<JiraFieldBean> result = new ArrayList<>();
        Map<String, String> localMapFieldsWithIdAndName = new HashMap<>(mapFieldsWithIdAndName);
        String apiPath = "/rest/api/2/field";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());
        List<String> listAddedFieldNames = new ArrayList<>();
        for (int i = 0; i < responseDataArray.length(); i++) {
            boolean addField = false;
            JSONObject obj = responseDataArray.getJSONObject(i);
            String id = obj.getString("id");
            String key = obj.has("key") ? obj.getString("key") : null;
            String fieldName = obj.getString("name");
            // A field listed in the caller's map is always added and removed from the local copy,
            // so the entries left afterwards are the ones the response did not contain. The
            // caller's map is never modified because this copy is used.
            if (id != null && localMapFieldsWithIdAndName.containsKey(id)) {
                addField = true;
                localMapFieldsWithIdAndName.remove(id);
            } else if (getJMCFAppFields && key != null && key.startsWith("jmcf-userScripted-string")) {
                addField = true;
            } else if (obj.has("schema")) {
                JSONObject schema = obj.getJSONObject("schema");
                String type = schema.getString("type");
                if (schema.has("type")) {
                    String schemaCustom = "";
                    if (schema.has("custom")) {
                        schemaCustom = schema.getString("custom");
                    }
                    if (StringUtils.isNotBlank(schemaCustom) && listSupportedFieldCustomSchemas.contains(schemaCustom)) {
                        // We ignore other types as long as the schema is supported
                        addField = true;
                    } else if (types.contains(type)) {
                        boolean ignoreType = false;
                        if (type.equals("any")) {
                            if (!fieldName.equals("Epic Link")
                                 && !schemaCustom.equals("com.atlassian.teams:rm-teams-custom-field-team")
                                 && !schemaCustom.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object")
                                 && !schemaCustom.equals("com.atlassian.servicedesk:sd-request-feedback")) {
                                ignoreType = true; // only the fields listed above are accepted for this type
                            }
                        } else if (type.equals("string")) {
                            if (!schemaCustom.equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield")) {
                                ignoreType = true; // accept only simple text fields (single line), and ignore all the rest
                            }
                        } else if (type.equals("array")) {
                            // A field is dropped only when its array items are one of these four
                            // kinds; arrays with no "items" entry or other item kinds are kept.
                            if (schema.has("items") && (schema.getString("items").equals("issuelinks")
                                      || schema.getString("items").equals("attachment")
                                      || schema.getString("items").equals("worklog")
                                      || schema.getString("items").equals("design.field.name"))) {
                                ignoreType = true;
                            }
                        }
                        if (!ignoreType) {
                            addField = true;
                        }
                    } else if (includeStoryPointsFields && type.equals("number") && (fieldName.equals("Story Points") || fieldName.equals("Story point estimate") )) {
                        addField = true;
                    }
                }
                // This check runs after the type rules, so it overrides any acceptance above for a
                // field named "Project" whose id is not "project". It applies only to fields that
                // have a schema.
                if ( fieldName.equals("Project") && !id.equals("project") ) {
                    // only the default project field is accepted, not a custom project field
                    addField = false;
                }
            }
            if (addField) {
                // With unique names, a later field whose name matches an earlier added one is
                // skipped, so the first field in response order wins. The name stored is the name
                // before any suffix is appended, so two fields sharing a base name still collide.
                if (getUniqueNames || appendScopedProjectKey) {
                    if (getUniqueNames && listAddedFieldNames.contains(fieldName)) {
                        continue;
                    }
                    JiraFieldBean field = new JiraFieldBean(responseDataArray.getJSONObject(i));
                    listAddedFieldNames.add(field.getName());
                    // Decorated names: "parent" gets " Epic"; array fields other than Sprint and
                    // the sentiment field, plus the Insight object field, get the multi-valued
                    // marker. The && binds tighter than ||, so the Insight case is checked
                    // independently of the array conditions.
                    if (field.getId().equals("parent")) {
                        field.appendSuffixToName(" Epic");
                    } else if (field.getType() != null && field.getType().equals("array") && !fieldName.equals("Sprint") && ! "com.atlassian.servicedesk.sentiment:sd-sentiment".equals(field.getSchemaCustom())
                            || (field.getType() != null && field.getType().equals("any")
                                && "com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object".equals(field.getSchemaCustom()))) {
                        field.appendSuffixToName(" [\u2263]"); // adding a place holder suffix to note that the field is multi-valued
                    } else if (field.getType() != null && field.getType().equals("sd-approvals")) {
                        // break approvals down into separate fields
                        result.add(new JiraFieldBean("approvals_approved"+field.getId(), "Approvals - Approved [\u2263]"));
                        result.add(new JiraFieldBean("approvals_declined"+field.getId(), "Approvals - Declined [\u2263]"));
                        result.add(new JiraFieldBean("approvals_pending"+field.getId(), "Approvals - Pending [\u2263]"));
                        result.add(new JiraFieldBean("approval_status"+field.getId(), "Approval Status"));
                        // The approvals field is replaced by four synthetic fields whose ids embed
                        // the original id, so the original field itself is not added.
                        addField = false;
                    }
                    if (addField) {
                        result.add(field);
                    }
                }
                else {
                    // simple case
                    result.add(new JiraFieldBean(responseDataArray.getJSONObject(i)));
                }
            }
        }

        // Make sure to add fields specified in the map that haven't been added yet because the fields weren't found in the JSON array response
        for (Map.Entry<String, String> entry : localMapFieldsWithIdAndName.entrySet()) {
            // Fields named in the map but absent from the response are added with only id and name
            // from the map.
            result.add(new JiraFieldBean(entry.getKey(),entry.getValue()));
        }

        // Project-key suffixes are added only on Cloud and only when unique names are off, since
        // appending keys would otherwise defeat name de-duplication.
        if (appendScopedProjectKey && !getUniqueNames && com.teltetro.connect.base.rest.client.JiraDeploymentType.CLOUD.equals(params.getJiraDeploymentType())) {
            //Make list of all scopeId
            List<String> listScopeProjectIds = new ArrayList<>();
            // Collects each distinct scope project id once so the project lookup is made with no
            // duplicates.
            result.forEach( field -> {
                if (field.getScopeProjectId() != null && !listScopeProjectIds.contains(field.getScopeProjectId())) {
                    listScopeProjectIds.add(field.getScopeProjectId());
                }
            });
            Map<String,String> mapProjects = getProjectKeysByIDsOnJiraCloud(listScopeProjectIds, params);
            result.forEach( field -> {
                if (field.getScopeProjectId()!= null) {
                    String projectKey = mapProjects.get(field.getScopeProjectId());
                    // A field keeps its plain name when its project id has no key in the lookup
                    // result.
                    if (StringUtils.isNotBlank(projectKey)) {
                        field.setName(field.getName()+" ("+mapProjects.get(field.getScopeProjectId())+")");
                    }
                }
            });
        }
        // Sorting happens last, so the suffixed names determine the final order, and the synthetic
        // and map-only fields are mixed in with the rest.
        result.sort(Comparator.comparing(JiraFieldBean::getName));
        return result;
    }

    @Override
    public JiraStatusBean getStatusById(Integer statusId, RestConnectionParams params) throws IOException, HttpRequestException {
        String apiPath = "/rest/api/2/status/"+statusId;
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), false);
        if (responseObject != null) {
            return new JiraStatusBean(responseObject);
        }
        return null;
    }

    private DateTimeZone getJiraServerTimeZoneViaRestAPI(RestConnectionParams params) throws IOException, HttpRequestException {
        String apiPath = "/rest/api/2/myself";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), false);
        if (responseObject != null && responseObject.has("timeZone")) {
            String serverTimeZoneAsString = responseObject.getString("timeZone");
            // Older zone names are translated to their current IANA names before lookup.
            if (Constants.mapOldAndNewTimeZoneIANANames.containsKey(serverTimeZoneAsString)) {
                serverTimeZoneAsString = Constants.mapOldAndNewTimeZoneIANANames.get(serverTimeZoneAsString);
            }
            DateTimeZone serverTimeZone = DateTimeZone.forID(serverTimeZoneAsString);
            if (serverTimeZone != null) {
                // Only a successfully resolved zone is cached per base URL; a failed lookup is not
                // cached, so it is retried on the next call.
                mapWithJiraInstancesTimeZone.put(params.getJiraBaseUrl(), serverTimeZone);
                return serverTimeZone;
            }
        }
        return null;
    }

    @Override
    public List<JiraStatusBean> extractStatusesThatHaveTheSameNameAsASpecifiedStatus(List<JiraStatusBean> allStatuses, boolean areAllStatusesFromANextGenBoard, Integer statusId, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {
        String statusName = "";
        // Next-gen boards fetch the status name from the server; if that returns null the empty
        // name is used for matching.
        if (areAllStatusesFromANextGenBoard) {
            JiraStatusBean status = getStatusById(statusId, connectionParameters);
            if (status != null) {
                statusName = status.getName();
            }
        } else {
            // This assumes the id is present in allStatuses; otherwise getName is called on
            // whatever the lookup returns.
            statusName = JiraUtil.getStatusById(statusId, allStatuses).getName();
        }
        List<JiraStatusBean> result = JiraUtil.getStatusesByName(statusName, allStatuses);
        return result;
    }

    @Override
    public DateTimeZone getRemoteServerTimeZone(RestConnectionParams params) throws HttpRequestException, IOException {
        // Cache first; on a miss this makes a REST call, so the first call per base URL hits the
        // server.
        DateTimeZone serverTimeZone = mapWithJiraInstancesTimeZone.get(params.getJiraBaseUrl());
        if (serverTimeZone != null) {
            return serverTimeZone;
        }
        return getJiraServerTimeZoneViaRestAPI(params);
    }

    @Override
    public DateTime updateDateToRemoteServerTimeZone(DateTime date, RestConnectionParams params) throws HttpRequestException, IOException {
        // The date is returned unchanged when it is null or the server zone cannot be determined.
        DateTimeZone jiraInstanceTimeZone = getRemoteServerTimeZone(params);
        if (date != null && jiraInstanceTimeZone != null) {
            date = date.withZone(jiraInstanceTimeZone);
        }
        return date;
    }

    /**
     *
     * @param calculationFieldInfo this can be null
     * @param listParentKeys - cannot be null
     * @param listSubTaskKeys - cannot be null
     * @param withReporter - true to include reporter of subtasks
     * @param extraFilteringJQL - can be null
     * @param params - cannot be null
     * @return a list of all the subtasks found
     * @throws IOException
     * @throws HttpRequestException
     */
    @Override
    public List<IssueInfoBean> getSubTasksDetailsByParentList(CalculationFieldBean calculationFieldInfo, ArrayList<String> listParentKeys, ArrayList<String> listSubTaskKeys, boolean withReporter, String extraFilteringJQL, RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<IssueInfoBean> list = new ArrayList<>();
        int chunkSize = 50;
        // The loop runs size/chunkSize + 1 times, so 120 keys give chunks of 50, 50 and 20, and
        // exactly 100 keys give two full chunks plus an empty third chunk, which the raw method
        // returns as an empty list without a request.
        for (int currentChunk = 0; currentChunk <= listParentKeys.size()/chunkSize; currentChunk++) {
            List<String> chunkOfParentKeys = new ArrayList<>();
            for (int i = currentChunk*chunkSize; i < listParentKeys.size() && i < (currentChunk+1) * chunkSize; i++) {
                chunkOfParentKeys.add(listParentKeys.get(i));
            }
            list.addAll(rawGetSubTasksDetailsByParentList(calculationFieldInfo, chunkOfParentKeys, listSubTaskKeys, withReporter, extraFilteringJQL, params));
        }
        return list;
    }

    /**
     * Get the IDs of the subtasks of the given parents, searching in chunks of parent keys.
     *
     * @param listParentKeys - cannot be null
     * @param params - cannot be null
     * @return a list of all the subtasks IDs found
     * @throws IOException
     * @throws HttpRequestException
     */
    @Override
    public List<Integer> getNextGenSubTasksIdsByParentList(List<String> listParentKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<Integer> list = new ArrayList<>();
        int chunkSize = 100;
        // Same chunking with 100 keys per query: 250 keys give queries of 100, 100 and 50.
        for (int currentChunk = 0; currentChunk <= listParentKeys.size()/chunkSize; currentChunk++) {
            List<String> chunkOfParentKeys = new ArrayList<>();
            for (int i = currentChunk*chunkSize; i < listParentKeys.size() && i < (currentChunk+1) * chunkSize; i++) {
                chunkOfParentKeys.add(listParentKeys.get(i));
            }
            list.addAll(rawGetNextGenSubTasksIdsByParentList(chunkOfParentKeys, params));
        }
        return list;
    }

    private List<Integer> rawGetNextGenSubTasksIdsByParentList(List<String> listParentKeys, RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<Integer> list = new ArrayList<>();
        if (listParentKeys == null || listParentKeys.isEmpty()) {
            return list;
        }
        String inClause = Util.getListElementsSeparatedByComma(listParentKeys);
        String jql = "parent IN ("+inClause+") AND issuetype IN subtaskIssueTypes()";

        // Only ids are requested, and every page is consumed, since the callback always returns
        // true.
        return searchForIssues(jql, "id", false, true, 5000, (results, jsonIssues) -> {
            for (int i = 0; i < jsonIssues.length(); i++) {
                list.add(jsonIssues.getJSONObject(i).getInt("id"));
            }
            // always continue
            return true;
        }, params);
    }

    /**
     * Get ALL subtasks by parent list.
     * @param calculationFieldInfo can be null
     * @param listParentKeys
     * @param listSubTaskKeys
     * @param withReporter
     * @param params
     * @return
     * @throws IOException
     * @throws HttpRequestException
     */
    private List<IssueInfoBean> rawGetSubTasksDetailsByParentList(CalculationFieldBean calculationFieldInfo, List<String> listParentKeys, ArrayList<String> listSubTaskKeys, boolean withReporter, String extraFilteringJQL, RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<IssueInfoBean> list = new ArrayList<>();
        if (listParentKeys == null || listParentKeys.isEmpty()) {
            return list;
        }
        String inClause = Util.getListElementsSeparatedByComma(listParentKeys);
        String jql = "parent IN ("+inClause+") AND issuetype IN subtaskIssueTypes()";
        // Extra JQL is joined with AND unchanged, so it must be a complete JQL condition on its
        // own.
        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            jql += " AND " + extraFilteringJQL;
        }

        // The field list always includes the core fields and adds the calculation field and
        // reporter only when requested.
        return searchForIssues(jql, "id,key,created,parent,issuetype,status,summary,assignee,priority"+
                        ((calculationFieldInfo == null || StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) ? "" : ","+calculationFieldInfo.getCalculationFieldId())+
                        (withReporter ? ",reporter" : ""),
                false, true, null, (results, jsonIssues) -> {
                    for (int i = 0; i < jsonIssues.length(); i++) {
                        JSONObject obj = jsonIssues.getJSONObject(i);
                        if (obj != null) {
                            String key = obj.optString("key",null);
                            // Issues without a key, or whose key is already in listSubTaskKeys,
                            // are skipped so known subtasks are not returned twice.
                            if (key == null || listSubTaskKeys.contains(key)) {
                                continue;
                            }
                            results.add(new IssueInfoBean(obj, calculationFieldInfo, null, null, false));
                        }
                    }
                    // always continue
                    return true;
                }, params);
    }

    @Override
    public String validateJQLQuery(String jqlQuery,RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
        // The query text is placed inside the JSON array as is, so the caller must pass it already
        // quoted and escaped as a JSON string.
        String data = "{\"queries\": ["+jqlQuery+"]}";
        return serviceCaller.callApiSendData("/rest/api/3/jql/parse", "POST", Collections.emptyMap(), data, true);
    }

    @Override
    public String getJqlAutocompleteInitialData(RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
        String data = "{\"includeCollapsedFields\": true}";
        return serviceCaller.callApiSendData("/rest/api/3/jql/autocompletedata", "POST", Collections.emptyMap(), "{\"includeCollapsedFields\": true}", true);
    }

    @Override
    public String getJqlSuggestions(String fieldName, String fieldValue, String predicateName,
                                    String predicateValue,RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
        HashMap<String, String> params = new HashMap<>();
        params.put("fieldName", fieldName);
        if (fieldValue != null) {
            params.put("fieldValue", fieldValue);
        }
        if (predicateName != null) {
            params.put("predicateName", predicateName);
        }
        if (predicateValue != null) {
            params.put("predicateValue", predicateValue);
        }
        return serviceCaller.callApiSendData("/rest/api/3/jql/autocompletedata/suggestions", "GET", params, null, true);
    }

    @Override
    public boolean isCurrentUserAdministrator(RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
        // The call is made as the current user; either admin permission counts.
        JSONObject response = serviceCaller.getResultAsObject("/rest/api/3/mypermissions?permissions=ADMINISTER,SYSTEM_ADMIN", "GET", Map.of(),true);
        if (response != null) {
            JSONObject permissions = response.optJSONObject("permissions");
            return permissions != null && (hasPermission(permissions, "ADMINISTER") || hasPermission(permissions, "SYSTEM_ADMIN"));
        }
        return false;
    }

    private static boolean hasPermission(JSONObject permissions, String permissionKey) {
        // A permission entry that is missing or lacks "havePermission" counts as not granted.
        JSONObject permission = permissions.optJSONObject(permissionKey);
        return permission != null && permission.optBoolean("havePermission", false);
    }
}
