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
import com.teltetro.great.gadgets.common.ws.beans.TimeInStatusIssueInfoResultBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogEntryBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

    private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

    public interface JsonIssueConverter<T>  {
        T convert(JSONObject jsonIssue);
    }

    private List<WorklogEntryBean> filterWorklogsByDateRange(List<WorklogEntryBean> worklogs, DateTime startDate, DateTime endDate, RestConnectionParams params) {
        // With no bounds, or a null or empty list, the same list instance is returned unfiltered.
        if (worklogs == null || worklogs.isEmpty() || (startDate == null && endDate == null)) {
            return worklogs;
        }
        
        return worklogs.stream().filter(worklog -> {
            String createdStr = worklog.getStarted();
            // Worklogs without a start time can never be placed in a range, so they are excluded
            // whenever a bound is given.
            if (StringUtils.isBlank(createdStr)) {
                return false;
            }
            
            try {
                // The started timestamp is shifted into the remote server's time zone before
                // comparing, so range checks match the instance's local day boundaries.
                DateTime worklogDate = new DateTime(createdStr).withZone(getRemoteServerTimeZone(params));
                
                // Both bounds are inclusive: a worklog started exactly at startDate or endDate is
                // kept. A null bound leaves that side open.
                boolean afterStart = startDate == null || !worklogDate.isBefore(startDate);
                boolean beforeEnd = endDate == null || !worklogDate.isAfter(endDate);
                
                return afterStart && beforeEnd;
            } catch (Exception e) {
                log.warn("Failed to parse worklog created date: {}", createdStr);
                return false;
            }
        }).collect(Collectors.toList());
    }

    private String getFieldName(Map<String, String> mapFieldIdWithName, String fieldId) {
        // Approval field ids are matched by prefix so every id starting with that prefix maps to
        // one fixed label; worklog ids are synthetic and have no entry in the field map.
        if(StringUtils.isBlank(fieldId))return null;
        else if(fieldId.startsWith("approvals_approved")) return "Approvals - Approved";
        else if(fieldId.startsWith("approvals_declined")) return "Approvals - Declined";
        else if(fieldId.startsWith("approvals_pending")) return "Approvals - Pending";
        else if(fieldId.startsWith("approval_status")) return "Approval Status";
        else if("worklogAuthor".equals(fieldId)) return "Worklog Author";
        else if("worklogComment".equals(fieldId)) return "Worklog Comment";
        else if("worklogDate".equals(fieldId)) return "Worklog Date";
        else if("worklogTimeSpentSeconds".equals(fieldId)) return "Worklog Time Spent";
        else if("worklogTotalTimeSpent".equals(fieldId)) return "Worklog Total";
        else if(mapFieldIdWithName != null ) return mapFieldIdWithName.get(fieldId);
        else return null;
    }

    private String formatFieldValueInRequiredFormatIfAny(String fieldId, String fieldType, String value, String format, RestConnectionParams params){
      if(StringUtils.isBlank(format)) return value;
      // Only these duration fields hold a count of seconds; each unit divides that count, e.g.
      // 9000 seconds give 150.00 minutes, 2.50 hours, 0.31 work days of 8 hours, 0.10 calendar
      // days.
      if(
          fieldId.equals("timeoriginalestimate") ||
          fieldId.equals("aggregatetimeoriginalestimate") ||
          fieldId.equals("timeestimate") ||
          fieldId.equals("aggregatetimeestimate") ||
          fieldId.equals("timespent") ||
          fieldId.equals("aggregatetimespent") ||
          fieldId.equals("worklogTimeSpentSeconds") ||
          fieldId.equals("worklogTotalTimeSpent")
        ){
          // An unknown format falls out of the switch and the raw value is returned unchanged; a
          // non-numeric value throws NumberFormatException.
          switch(format){
            case "seconds": return value;
            case "minutes": return JiraUtil.formatDoubleWithTwoDecimals(Long.parseLong(value)/60.0);
            case "hours": return JiraUtil.formatDoubleWithTwoDecimals(Long.parseLong(value)/3600.0);
            case "workDays": return JiraUtil.formatDoubleWithTwoDecimals(Long.parseLong(value)/28800.0);
            case "calendarDays": return JiraUtil.formatDoubleWithTwoDecimals(Long.parseLong(value)/86400.0);
          }
        }
        else if(fieldType.equals("date") || fieldType.equals("datetime")) {
          String timeZone;
          // A date cannot be formatted without the instance time zone, so a failure here aborts
          // formatting rather than showing an unzoned date.
          try {
              timeZone = getRemoteServerTimeZone(params).getID();
          } catch (Exception e1) {
              log.error("Unable to get Jira instance timezone.");
              throw new RuntimeException(e1);
          }
          return Util.formatDateFieldDependingOnFormat(value, format, timeZone);
        }
        return value;
    }

    private String formatResolvedParentDueDate(String fieldId, String dueDate, Map<String, String> fieldsDisplayModeMap, RestConnectionParams params){
        // A missing due date shows the field's empty-value text instead of being formatted; the
        // display format comes from fieldsDisplayModeMap for this field id.
        if(dueDate == null)return JiraUtil.getEmptyValueStringForIssueField(fieldId);
        return formatFieldValueInRequiredFormatIfAny(fieldId, "date", dueDate, fieldsDisplayModeMap.get(fieldId), params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilter(String baseJQL, CalculationFieldBean calculationFieldInfo, boolean isIssueTypeInfoNeeded,
                                                         boolean isParentInfoNeeded, List<String> listExtraFieldIDs, String extraFieldName, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        return getIssueDetailsFromFilter(baseJQL, calculationFieldInfo, isIssueTypeInfoNeeded, isParentInfoNeeded, listExtraFieldIDs, extraFieldName, isCloudEnvironment, true, params);
    }

        @Override
        public List<IssueInfoBean> getIssueDetailsFromFilter(String baseJQL, CalculationFieldBean calculationFieldInfo, boolean isIssueTypeInfoNeeded,
                                                            boolean isParentInfoNeeded, List<String> listExtraFieldIDs, String extraFieldName, boolean isCloudEnvironment, boolean includeHistory, RestConnectionParams params) throws IOException, HttpRequestException {
        // A calculation field without an id would produce an empty entry in the fields list, so
        // the request is refused up front; a null calculationFieldInfo is allowed and simply adds
        // nothing.
        if(calculationFieldInfo != null && StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())){
            throw new RuntimeException("Could not determine the id of the calculation field.");
        }
        String listExtraFieldIdsPrepared = JiraUtil.prepareFieldsPartForRetrieval(listExtraFieldIDs);
        // The calculation field and the extra fields are appended after status, so their changelog
        // histories are read together with the status history; listExtraFieldIdsPrepared is
        // appended with no separator of its own.
        String changelogFieldIds = "status" + (isIssueTypeInfoNeeded ? ",issuetype" : "") + (calculationFieldInfo != null ? ("," + calculationFieldInfo.getCalculationFieldId()) : "") + listExtraFieldIdsPrepared;
        String fields = "id,key,created," + (isParentInfoNeeded ? "parent," : "") + changelogFieldIds;
        // The converter picks the IssueInfoBean constructor by environment because cloud results
        // come from a Jira expression and server results from the search response.
        JsonIssueConverter<IssueInfoBean> converter = (jsonIssue) ->
            isCloudEnvironment ? new IssueInfoBean(jsonIssue, true, calculationFieldInfo, listExtraFieldIDs, extraFieldName)
                : new IssueInfoBean(jsonIssue, calculationFieldInfo, listExtraFieldIDs, extraFieldName);
        if(isCloudEnvironment) {
            //On cloud the issues are read through a Jira expression evaluated over the JQL results
            String listExtraFieldIdsForJiraExpression = convertFieldIdsToJiraExpression(listExtraFieldIdsPrepared);
            String jiraExpression =
                "{" +
                "ids: issues.map(i => i.id)," +
                "keys: issues.map(i => i.key)," +
                "created: issues.map(i => i.created)," +
                (calculationFieldInfo != null ? generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo) : "") +
                (isIssueTypeInfoNeeded ? "issueTypeIds: issues.map(i => i.issueType.id),": "") +
                (isIssueTypeInfoNeeded ? "issueTypeNames: issues.map(i => i.issueType.name),": "") +
                (isParentInfoNeeded ? "hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel)," : "") +
                (isParentInfoNeeded ? "parentKeys: issues.map(i => i.parent?.key)," : "") +
                "statusIds: issues.map(i => i.status.id)" +
                (StringUtils.isNotBlank(listExtraFieldIdsForJiraExpression) ? ("," + listExtraFieldIdsForJiraExpression) : "") +
                "}";
            // Zero calculation fields per page is passed in, so the batch size depends only on the
            // count of requested fields split from the fields string.
            int calculationFieldsFoundPerPage = 0;
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, calculationFieldsFoundPerPage);
            return getAllIssuesFromJqlUsingExpressionEvaluate(baseJQL, changelogFieldIds, listExtraFieldIDs, jiraExpression, converter, batchSize, true, params);
        }
        else {
            // On server the plain search is used with the fixed page size from Constants.
            return searchForIssues(baseJQL, fields, true, true, Integer.valueOf(Constants.ISSUE_SEARCH_ITEMS_PER_PAGE), converter, params);
        }
    }

    private Map<String, String> getMapWithIdsAndFieldNames(RestConnectionParams params) throws HttpRequestException, IOException {
      List<JiraFieldBean> allSupportedFieldsByPivotTableGadget = getCustomFieldsByTypeOrId(params, Constants.supportedFieldTypesInPivotTableGadget,  Constants.supportedFieldIdsInPivotTableGadget, new ArrayList<>(), false, true, true, false);
      Map<String, String> mapFieldIdWithName = new HashMap<>();
      for(JiraFieldBean field : allSupportedFieldsByPivotTableGadget){
        mapFieldIdWithName.put(field.getId(), field.getName());
      }
      return mapFieldIdWithName;
    }

    public Map<String, List<String>> collectFieldValues(String groupByField, JSONObject fieldsInfo, String fieldName, boolean isCloudEnvironment) throws RuntimeException {
        Map<String, List<String>> mapFieldNameWithValuesFound = new HashMap<>();

        // The map is freshly created, so this always starts with an empty list.
        List<String> listFieldValuesFound = mapFieldNameWithValuesFound.getOrDefault(fieldName, new ArrayList<>());
        //The status category is read from the status field
        Object fieldOfIssue = fieldsInfo.opt((groupByField).equals("statusCategory") ? "status" : groupByField);
        getTheValueForField(groupByField, null, listFieldValuesFound, null, null, null, fieldOfIssue, isCloudEnvironment, null, fieldName, null);
        mapFieldNameWithValuesFound.put(fieldName, listFieldValuesFound);

        return mapFieldNameWithValuesFound;
    }


    @Override
    public String getFieldNameById(String fieldId, RestConnectionParams params) throws RuntimeException {
        Map<String, String> mapFieldIdWithName = null;
        try {
            mapFieldIdWithName = getMapWithIdsAndFieldNames(params);
        } catch (HttpRequestException|IOException e) {
           throw new RuntimeException(e);
        }

        // Returns null when the id is not among the field types and ids supported by the pivot
        // table gadget.
        return mapFieldIdWithName.get(fieldId);
    }

    @Override
    public Map<String, String> getAssetObjectNamesInBulk(Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds, RestConnectionParams params) throws HttpRequestException, IOException {
        // Asset lookups go to the public api.atlassian.com host, not the instance base URL.
        RestConnectionParams apiAtlassianRestParams = RestConnectionParams.changeApiBaseUrl(params, "https://api.atlassian.com");
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(apiAtlassianRestParams);

        Map<String, String> result = new HashMap<>();

        //We expect a different request for each workspaceId/object
        for(String workspaceId : mapAssetFieldWorkspacesWithObjectIds.keySet()) {
            List<String> listIds = mapAssetFieldWorkspacesWithObjectIds.get(workspaceId);
            // Workspaces with no object ids are skipped so no query with an empty IN clause is
            // sent.
            if(listIds.isEmpty())continue;
            String data = "{\"qlQuery\": \"objectId IN (" + Util.getListElementsSeparatedByComma(listIds) + ")\"}";

            serviceCaller.readPaginatedResponse("/jsm/assets/workspace/" + workspaceId + "/v1/object/aql", "POST", "values", Map.of("includeAttributes", "false"),
            responsePage -> {
                JSONObject jsonObject = new JSONObject(responsePage);
                JSONArray jsonValues = jsonObject.getJSONArray("values");

                for (Object obj : jsonValues) {
                    JSONObject jsonValue = (JSONObject)obj;
                    String globalId = jsonValue.optString("globalId", null);
                    String label = jsonValue.optString("label", null);
                    // Objects missing either globalId or label are left out, so callers must
                    // handle ids absent from the result.
                    if(globalId != null && label != null){
                        result.put(globalId, label);
                    }
                }

                // Page info is built from the response's own paging fields, any of which may be
                // absent and then stays null; the count is set from the values actually received.
                JiraRestServiceProvider.ResponsePageInfo pageInfo = new JiraRestServiceProvider.ResponsePageInfo(jsonObject.optIntegerObject("startAt", null),
                    jsonObject.optIntegerObject("maxResults", null), jsonObject.optLongObject("total", null), jsonObject.optBooleanObject("isLast", null));
                pageInfo.setCount(jsonValues.length());
                return pageInfo;
            }, null, Integer.MAX_VALUE, false, data);
        }
        return result;
    }

    @Override
    public Map<String, String> getUsersById(List<String> listAccountIDs, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, String> result = new HashMap<>();

        //Users are requested in chunks of 50 account IDs
        for(int currentChunk = 0; currentChunk <= listAccountIDs.size()/50; currentChunk++){
            List<String> chunkOfAccountIDs = new ArrayList<>();
            for(int i = currentChunk*50; (i < listAccountIDs.size() && (i < ((currentChunk + 1) * 50))); i++){
                chunkOfAccountIDs.add(listAccountIDs.get(i));
            }
            result.putAll(rawGetUsersInBulk(chunkOfAccountIDs, params));
        }

        return result;
    }

    private Map<String, String> rawGetUsersInBulk(List<String> listAccountIDs, RestConnectionParams params) throws IOException, HttpRequestException {
      Map<String, String> result = new HashMap<>();
      if(listAccountIDs != null && !listAccountIDs.isEmpty()){
        String apiPath = "/rest/api/2/user/bulk";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        HashMap parameters = new HashMap();
        parameters.put("accountId", Util.convertListToArray(listAccountIDs));
        List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, true);
        for(JSONArray response : responseDataArray){
          for(int i = 0; i < response.length(); i++){
            JSONObject obj = response.optJSONObject(i);
            String accountId = obj == null? null : obj.optString("accountId", null);
            String displayName = obj == null ? null : obj.optString("displayName", null);
            // Users with a blank account id or display name are omitted from the map.
            if(!StringUtils.isBlank(accountId) && !StringUtils.isBlank(displayName)) result.put(accountId, displayName);
          }
        }
      }
      return result;
    }

    @Override
    public String getCustomFieldOptionById(String optionId, RestConnectionParams params) throws HttpRequestException, IOException {
      String apiPath = "/rest/api/2/customFieldOption/" + optionId;
      JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
      JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), true);
      // Returns null when the option has no value or the response is empty.
      if(responseObject != null && responseObject.has("value")){
        return responseObject.getString("value");
      }
      else return null;
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithUpdatedStatus(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment) throws IOException, HttpRequestException {
        return getIssuesWithStatusFilter(baseJQL, groupByFieldId, groupByFieldName, true, isCloudEnvironment, params);
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment) throws IOException, HttpRequestException {
        return getIssuesWithNoStatusChange(baseJQL, params, groupByFieldId, groupByFieldName, isCloudEnvironment, true);
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment, boolean includeHistory) throws IOException, HttpRequestException {
        // includeHistory is not passed on; this overload behaves the same as the one without it.
        return getIssuesWithStatusFilter(baseJQL, groupByFieldId, groupByFieldName, false, isCloudEnvironment, params);
    }

    private TimeInStatusIssueInfoResultBean getIssuesWithStatusFilter(String baseJQL, String groupByFieldId, String groupByFieldName, boolean withStatusChanged, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        // The literal "none" means no grouping; groupByFieldId must not be null.
        boolean shouldGroupByField = !groupByFieldId.equals("none");
        HashMap<String, String> groupByFieldValues = new HashMap<>();

        // Selects issues whose status did or did not change, ANDed in front of the caller's JQL.
        String jql = (withStatusChanged ? "" : "NOT ") + "status CHANGED AND " + baseJQL;
        String fields = "id,key,created,status" + (shouldGroupByField ? ("," + groupByFieldId) : "");

        JsonIssueConverter<IssueInfoBean> issueConverter = (issueInfo) -> {
            // On cloud the converter receives the flattened expression result directly; on server
            // the values sit under "fields".
            JSONObject fieldsInfo = isCloudEnvironment ? issueInfo : issueInfo.optJSONObject("fields");
            IssueInfoBean issueInfoBean = isCloudEnvironment ? new IssueInfoBean(issueInfo, true, /*calculationFieldInfo*/null, null, null) :
                        new IssueInfoBean(issueInfo, /*calculationFieldInfo*/null, null, null);
            if(shouldGroupByField && fieldsInfo != null){
                Map<String, List<String>> mapFieldNameWithValuesFound = collectFieldValues(groupByFieldId, fieldsInfo, groupByFieldName, isCloudEnvironment);
                // The first value found is kept per issue key, or an empty string when the field
                // has no value.
                groupByFieldValues.put(issueInfoBean.getKey(), mapFieldNameWithValuesFound.get(groupByFieldName).isEmpty() ? "" : mapFieldNameWithValuesFound.get(groupByFieldName).get(0));
            }
            return issueInfoBean;
        };
        List<IssueInfoBean> issues;
        if(isCloudEnvironment) {
            //On cloud the issues are read through a Jira expression evaluated over the JQL results
            String groupByFieldExpression = shouldGroupByField ? convertFieldIdsToJiraExpression(groupByFieldId) : "";
            String jiraExpression =
                "{" +
                "ids: issues.map(i => i.id)," +
                "keys: issues.map(i => i.key)," +
                "created: issues.map(i => i.created)," +
                "statusIds: issues.map(i => i.status.id)" +
                (shouldGroupByField ? ("," + groupByFieldExpression) : "") +
                "}";
            int calculationFieldsFoundPerPage = 0;
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, calculationFieldsFoundPerPage);
            // The status changelog is requested only when issues with status changes are wanted.
            issues = getAllIssuesFromJqlUsingExpressionEvaluate(jql, withStatusChanged ? "status" : null, shouldGroupByField ? List.of(groupByFieldId) : null, jiraExpression, issueConverter, batchSize, true, params);
        }
        else{
            // withStatusChanged is passed through so issues without status changes are searched
            // without their history.
            issues = searchForIssues(jql, fields, withStatusChanged, true, Integer.valueOf(Constants.ISSUE_SEARCH_ITEMS_PER_PAGE), issueConverter, params);
        }

        return new TimeInStatusIssueInfoResultBean(issues, groupByFieldValues);
    }


    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilterAndWithSpecificIDs(List<Integer> issueIDs,
                                                                           CalculationFieldBean calculationFieldInfo,
                                                                           boolean includeSubTasks, boolean isIssueTypeInfoNeeded, boolean isParentInfoNeeded, List<String> listExtraFieldIDs, String extraFieldName, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        //Issues are requested in chunks of issue IDs
        List<IssueInfoBean> list = new ArrayList<>();

        int chunkSize = 100;
        // Same chunking as the user lookup: 250 IDs give chunks of 100, 100 and 50; 200 IDs give a
        // trailing empty chunk, which is still passed on to
        // rowGetIssueDetailsFromFilterAndWithSpecificIDs.
        for(int currentChunk = 0; currentChunk <= issueIDs.size()/chunkSize; currentChunk++){
            List<Integer> chunkOfIssueKeys = new ArrayList<>();
            for(int i = currentChunk * chunkSize; (i < issueIDs.size() && (i < ((currentChunk + 1) * chunkSize))); i++){
                chunkOfIssueKeys.add(issueIDs.get(i));
            }
            list.addAll(rowGetIssueDetailsFromFilterAndWithSpecificIDs(chunkOfIssueKeys, calculationFieldInfo, includeSubTasks,
                                                                        isIssueTypeInfoNeeded, isParentInfoNeeded, listExtraFieldIDs, extraFieldName, isCloudEnvironment, params));
        }
        return list;
    }
}
