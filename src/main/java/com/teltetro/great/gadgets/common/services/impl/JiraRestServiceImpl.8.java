package com.teltetro.great.gadgets.common.services.impl;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedStatuses;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira REST access for the gadgets. Cloud instances use Jira expressions for issue data, while
 * other instances use the plain search API. Several calls try the app identity first and fall back
 * to the current user.
 */
public class JiraRestServiceImpl implements JiraRestService {

    private final List<String> listWhitelistedURLsForCachingStatuses = new ArrayList<>();

    private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

    /**
     * Cached status lists are keyed by Jira base URL. A concurrent map is used so that parallel
     * requests for different instances can read and write it without extra locking.
     */
    private final ConcurrentMap<String, JiraInstanceCachedStatuses> mapWithJiraInstancesCachedStatuses = new ConcurrentHashMap<>();

    /**
     * Turns one raw issue object from a search or expression result into a bean, so the paging
     * helpers stay independent of the bean type.
     */
    public interface JsonIssueConverter<T> {
        T convert(JSONObject jsonObject);
    }

    public List<IssueInfoBean> rowGetIssueDetailsFromFilterAndWithSpecificIDs(List<Integer> issueIDs,
                                                                                      CalculationFieldBean calculationFieldInfo,
                                                                                      boolean includeSubTasks,
                                                                                      boolean isIssueTypeInfoNeeded,
                                                                                      boolean isParentInfoNeeded,
                                                                                      List<String> listExtraFieldIDs,
                                                                                      String extraFieldName,
                                                                                      boolean isCloudEnvironment,
                                                                                      RestConnectionParams params) throws IOException, HttpRequestException {
        // An empty or null id list returns an empty list without calling Jira, because "id IN ()"
        // would not be valid JQL.
        if(issueIDs == null || issueIDs.isEmpty()) return new ArrayList<>();
        // A calculation field with a blank id would leave a bare comma in the field list and the
        // expression, so the request is refused before anything is built.
        if (calculationFieldInfo != null && StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) {
            throw new RuntimeException("Could not determine the id of the calculation field.");
        }
        // For example, ids 10, 11 and 12 give "id IN (10,11,12)".
        String jql = "id IN (" + Util.getListOfIntegerElementsSeparatedByComma(issueIDs) + ")";
        if (!includeSubTasks) {
            // standardIssueTypes() excludes sub-task types, so sub-tasks are dropped directly in
            // the query.
            jql += " AND issuetype IN standardIssueTypes()";
        }
        String listExtraFieldIdsPrepared = JiraUtil.prepareFieldsPartForRetrieval(listExtraFieldIDs);
        // "status" always comes first. These same ids are passed on as the change-log fields,
        // while "fields" below adds the basic columns in front of them.
        final String changelogFieldIds = "status" +
                (isIssueTypeInfoNeeded ? ",issuetype" : "") +
                (calculationFieldInfo != null ? "," + calculationFieldInfo.getCalculationFieldId() : "") +
                listExtraFieldIdsPrepared;

        final String fields = "id,key,created," +
                (isParentInfoNeeded ? "parent," : "") +
                changelogFieldIds;

        // Cloud and other environments parse the issue JSON differently, so the right constructor
        // is chosen for each issue.
        JsonIssueConverter<IssueInfoBean> converter = (jsonIssue) ->
                isCloudEnvironment ?
                        new IssueInfoBean(jsonIssue,true,calculationFieldInfo,listExtraFieldIDs,extraFieldName) :
                        new IssueInfoBean(jsonIssue,calculationFieldInfo,listExtraFieldIDs,extraFieldName);

        if(isCloudEnvironment) {
            String listExtraFieldIdsForJiraExpression = convertFieldIdsToJiraExpression(listExtraFieldIdsPrepared);
            // The keys of this object must match what the cloud IssueInfoBean constructor reads.
            // The optional parts end with a comma so that statusIds can always come last without a
            // trailing comma. parentKeys uses ?. so that an issue without a parent yields null
            // instead of failing the whole expression.
            String jiraExpression = "{ids: issues.map(i => i.id),keys: issues.map(i => i.key),created: issues.map(i => i.created)," +
                    (calculationFieldInfo != null ? generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo) : "") +
                    (isIssueTypeInfoNeeded ? "issueTypeIds: issues.map(i => i.issueType.id)," : "") +
                    (isIssueTypeInfoNeeded ? "issueTypeNames: issues.map(i => i.issueType.name)," : "") +
                    (isParentInfoNeeded ? "hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel)," : "") +
                    (isParentInfoNeeded ? "parentKeys: issues.map(i => i.parent?.key)," : "") +
                    "statusIds: issues.map(i => i.status.id)" +
                    (StringUtils.isNotBlank(listExtraFieldIdsForJiraExpression) ? "," + listExtraFieldIdsForJiraExpression : "") + "}";
            // The batch size depends on how many fields are requested. For example,
            // "id,key,created,status" counts 4, and every extra field or flag adds one more, which
            // shrinks each expression batch.
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length,0);
            return getAllIssuesFromJqlUsingExpressionEvaluate(jql,changelogFieldIds,listExtraFieldIDs,jiraExpression, converter,batchSize,true,params);
        }

        return searchForIssues(jql, fields,true,true, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter,params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(String baseJQL,
                                                                                  DateTime date,
                                                                                  CalculationFieldBean calculationFieldInfo,
                                                                                  boolean isIssueTypeInfoNeeded,
                                                                                  boolean isParentInfoNeeded,
                                                                                  List<String> listExtraFieldIDs,
                                                                                  String extraFieldName,
                                                                                  boolean isCloudEnvironment,
                                                                                  RestConnectionParams params) throws IOException, HttpRequestException {
        // The cut-off is shifted to the server's time zone before it is formatted. Otherwise the
        // JQL date comparison would be off by the zone difference.
        date = updateDateToRemoteServerTimeZone(date,params);
        if (calculationFieldInfo != null && StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) {
            throw new RuntimeException("Could not determine the id of the calculation field.");
        }
        // An issue created after the date but never updated is still included, because of the
        // createdDate branch.
        String jql = baseJQL + " AND (updatedDate > \"" +
                JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\" OR createdDate > \"" +
                JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\")";
        String listExtraFieldIdsPrepared = JiraUtil.prepareFieldsPartForRetrieval(listExtraFieldIDs);
        final String changelogFieldIds = "status" +
                (isIssueTypeInfoNeeded ? ",issuetype" : "") +
                (calculationFieldInfo != null ? "," + calculationFieldInfo.getCalculationFieldId() : "") +
                listExtraFieldIdsPrepared;

        final String fields = "id,key,created," +
                (isParentInfoNeeded ? "parent," : "") +
                changelogFieldIds;

        JsonIssueConverter<IssueInfoBean> converter = (jsonIssue) ->
                isCloudEnvironment ?
                        new IssueInfoBean(jsonIssue,true,calculationFieldInfo,listExtraFieldIDs,extraFieldName) :
                        new IssueInfoBean(jsonIssue,calculationFieldInfo,listExtraFieldIDs,extraFieldName);

        if(isCloudEnvironment) {
            String listExtraFieldIdsForJiraExpression = convertFieldIdsToJiraExpression(listExtraFieldIdsPrepared);
            String jiraExpression = "{ids: issues.map(i => i.id),keys: issues.map(i => i.key),created: issues.map(i => i.created)," +
                    (calculationFieldInfo != null ? generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo) : "") +
                    (isIssueTypeInfoNeeded ? "issueTypeIds: issues.map(i => i.issueType.id)," : "") +
                    (isIssueTypeInfoNeeded ? "issueTypeNames: issues.map(i => i.issueType.name)," : "") +
                    (isParentInfoNeeded ? "hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel)," : "") +
                    (isParentInfoNeeded ? "parentKeys: issues.map(i => i.parent?.key)," : "") +
                    "statusIds: issues.map(i => i.status.id)" +
                    (StringUtils.isNotBlank(listExtraFieldIdsForJiraExpression) ? "," + listExtraFieldIdsForJiraExpression : "") + "}";
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length,0);
            return getAllIssuesFromJqlUsingExpressionEvaluate(jql,changelogFieldIds,listExtraFieldIDs,jiraExpression, converter,batchSize,true,params);
        }

        return searchForIssues(jql, fields,true,true, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter,params);
    }

    /**
     * On cloud, change logs are fetched through a separate search. Elsewhere they come with the
     * normal search because its expand flag is set to true.
     */
    private List<IssueInfoBean> searchForIssuesWithChangeLogsByEnvironment(String baseJQL,
                                                                                   String fields,
                                                                                   String changelogFieldIds,
                                                                                   JsonIssueConverter<IssueInfoBean> converter,
                                                                                   boolean runAsProvidedUser,
                                                                                   boolean isCloudEnvironment,
                                                                                   List<String> listExtraFieldIDs,
                                                                                   String extraFieldName,
                                                                                   RestConnectionParams params) throws HttpRequestException, IOException {
        if(isCloudEnvironment) {
            return searchForIssuesWithChangeLogs(baseJQL,fields,changelogFieldIds,
                    runAsProvidedUser,null,null, converter,listExtraFieldIDs,extraFieldName,params);
        }
        return searchForIssues(baseJQL,fields,true,runAsProvidedUser, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter,params);
    }

    @Override
    public SprintInfoBean getSprintDetails(int sprintId,RestConnectionParams params) throws IOException, HttpRequestException {
        String apiPath = "/rest/agile/1.0/sprint/" + sprintId;
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONObject jsonResponse = null;
        try {
            // The first attempt runs as the app user (false). A failure is only logged, so that
            // the second attempt as the current user can still succeed.
            jsonResponse = serviceCaller.getResultAsObject(apiPath,"GET",new HashMap<>(),false);
        } catch (HttpRequestException e) {
            log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. " +
                    "Trying as current user. Error was: " + e.getMessage());
        }
        if(jsonResponse == null) {
            log.warn("Trying as current user...");
            jsonResponse = serviceCaller.getResultAsObject(apiPath,"GET",new HashMap<>(),true);
        }
        // Returns null when neither identity gets a body.
        if(jsonResponse == null) return null;
        return new SprintInfoBean(jsonResponse);
    }

    @Override
    public SearchAgileBoardBeanResult getAgileBoardsOnServer(boolean onlyScrumBoards, String searchTerm, Integer pageNumber, RestConnectionParams params) throws IOException, HttpRequestException {
        String apiPath = "/rest/agile/1.0/board";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        HashMap<String, String> parameters = new HashMap<>();
        // The page size is fixed at 20, so pageNumber is zero-based. For example, page 2 starts at
        // item 40.
        parameters.put("startAt",Integer.toString(pageNumber*20));
        parameters.put("maxResults",Integer.toString(20));
        if(StringUtils.isNotBlank(searchTerm)) parameters.put("name",searchTerm);
        if(onlyScrumBoards) parameters.put("type","scrum");

        JSONObject apiResult = serviceCaller.getResultAsObject(apiPath,"GET",parameters,true);
        ArrayList<AgileBoardBean> boards = new ArrayList<>();
        JSONArray values = apiResult.getJSONArray("values");
        for(int i = 0; i < values.length(); i++) {
            AgileBoardBean boardBean = new AgileBoardBean(values.getJSONObject(i));
            boards.add(boardBean);
        }
        // isLast lets the caller stop asking for more pages.
        return new SearchAgileBoardBeanResult(boards,apiResult.getBoolean("isLast"));
    }

    @Override
    public List<JiraStatusBean> getAllStatusesAsUniqueListByName(RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<JiraStatusBean> result = new ArrayList<>();
        List<String> foundNames = new ArrayList<>();
        for(JiraStatusBean status : getAllStatuses(params)) {
            if(status == null) continue;

            String statusName = status.getName();
            // Only the first status with a given name is kept, in API order. Statuses with null or
            // empty names are skipped.
            if(statusName != null && !statusName.isEmpty() && !foundNames.contains(statusName)) {
                foundNames.add(statusName);
                result.add(status);
            }
        }
        return result;
    }

    @Override
    public List<JiraStatusBean> getAllStatuses(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        return getAllStatuses(params);
    }

    @Override
    public List<JiraStatusBean> getAllStatuses(String projectIdOrName,RestConnectionParams params) throws IOException, HttpRequestException {
        return getAllStatuses(params);
    }

    @Override
    public List<JiraStatusBean> getAllStatuses(RestConnectionParams params) throws IOException, HttpRequestException {
        // Statuses of whitelisted instances are served from a cache that is refreshed after 15 minutes
        if(listWhitelistedURLsForCachingStatuses.contains(params.getJiraBaseUrl())) {
            JiraInstanceCachedStatuses jiraInstanceCachedStatuses = mapWithJiraInstancesCachedStatuses.get(params.getJiraBaseUrl());
            if (jiraInstanceCachedStatuses != null &&
                    jiraInstanceCachedStatuses.getTimeWasUpdated() != null &&
                    !jiraInstanceCachedStatuses.getTimeWasUpdated().isBefore(DateTime.now().minusMinutes(15)) &&
                    jiraInstanceCachedStatuses.getAllStatuses() != null) {
                return jiraInstanceCachedStatuses.getAllStatuses();
            }
        }
        ArrayList<JiraStatusBean> result = new ArrayList<>();
        String apiPath = "/rest/api/latest/status";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath,"GET",new HashMap<>());

        for (int i = 0; i < responseDataArray.length(); i++){
            JiraStatusBean status = new JiraStatusBean( (JSONObject)responseDataArray.get(i) );
            result.add(status);
        }
        // Only whitelisted base URLs are stored, so the cache never grows for other instances.
        if(listWhitelistedURLsForCachingStatuses.contains(params.getJiraBaseUrl())) {
            mapWithJiraInstancesCachedStatuses.put(params.getJiraBaseUrl(),new JiraInstanceCachedStatuses(DateTime.now(),result));
        }
        return result;
    }

    @Override
    public List<JiraIssueTypeBean> getAllIssueTypes(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        return getAllIssueTypes(params);
    }

    @Override
    public List<JiraIssueTypeBean> getAllIssueTypes(RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<JiraIssueTypeBean> result = new ArrayList<>();
        String apiPath = "/rest/api/latest/issuetype";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath,"GET",new HashMap<>());

        for (int i = 0; i < responseDataArray.length(); i++){
            JiraIssueTypeBean status = new JiraIssueTypeBean( (JSONObject)responseDataArray.get(i) );
            result.add(status);
        }
        return result;
    }

    @Override
    public List<JiraStatusBean> getAllStatusesOfNextGenBoard(int boardId,RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<Integer> listStatuses = new ArrayList<>();
        // The board configuration lists the status ids of each column. The details of each status
        // are then fetched one by one.
        String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

        JSONObject responseObject = null;
        try {
            responseObject = serviceCaller.getResultAsObject(apiPath,"GET",new HashMap<>(),false);
        } catch (HttpRequestException e) {
            log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. " +
                    "Error was: " + e.getMessage());
        }
        if(responseObject == null) {
            log.warn("Trying as current user...");
            responseObject = serviceCaller.getResultAsObject(apiPath,"GET",new HashMap<>(),true);
        }

        JSONObject columnsObject = ((JSONObject)responseObject.get("columnConfig"));
        JSONArray columnsArray = columnsObject.getJSONArray("columns");

        for(Object o : columnsArray) {
            JSONObject column = (JSONObject)o;
            JSONArray statusesColumnOfBoard = column.getJSONArray("statuses");
            for(int i=0;i<statusesColumnOfBoard.length();i++) {
                listStatuses.add(((JSONObject)statusesColumnOfBoard.get(i)).getInt("id"));
            }
        }

        ArrayList<JiraStatusBean> result = new ArrayList<>();
        for(int i=0;i<listStatuses.size();i++) {
            // One request is made per listed id, in column order. A status that appears in two
            // columns is fetched and added twice.
            apiPath = "/rest/api/latest/status/" + String.valueOf(listStatuses.get(i));
            responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(),false);
            JiraStatusBean status = new JiraStatusBean(responseObject);
            result.add(status);
        }
        return result;
    }

    @Override
    public List<SprintInfoBean> getSprintsForBoard(RestConnectionParams params,Integer boardId) throws IOException {
        ArrayList<SprintInfoBean> result = new ArrayList<>();
        String apiPath = "/rest/agile/1.0/board/" + boardId + "/sprint";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        List<JSONArray> responseDataList = null;
        try {
            // Sprint pages are collected from the "values" array of each response. The first try
            // runs as the app user.
            responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<>(), false);
        } catch(HttpRequestException e) {
            log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. " +
                    "Error was: " + e.getMessage());
        }
        if(responseDataList == null) {
            log.warn("Trying as current user...");
            try {
                responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<>(), true);
            } catch(Exception e) {
                log.warn("Also received error when calling " + apiPath + " as user user. Error was: " + e.getMessage());
                // A board that does not support sprints returns null here, which callers can tell
                // apart from an empty list. Other failures fall through and leave the result
                // empty.
                if(e.getMessage().contains("The board does not support sprints")) {
                    return null;
                }
            }
        }
        if(responseDataList != null) {
            responseDataList.forEach(jsonArray -> {
                for (int i = 0; i < jsonArray.length(); i++) {
                    SprintInfoBean sprint = new SprintInfoBean(jsonArray.getJSONObject(i));
                    result.add(sprint);
                }
            });
        }

        return result;
    }

    @Override
    public List<SprintInfoBean> getClosedSprintsForBoard(Integer boardId,boolean includeAlsoActiveSprints,RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<SprintInfoBean> result = new ArrayList<>();
        String apiPath = "/rest/agile/1.0/board/" + boardId + "/sprint";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        HashMap<String, String> parameters = new HashMap<>();
        // For example, setting the flag gives state "closed,active". Future sprints are never
        // included.
        parameters.put("state","closed" + (includeAlsoActiveSprints ? ",active" : ""));
        List<JSONArray> responseDataList = null;
        try {
            responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, false);
        } catch(HttpRequestException e) {
            log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. " +
                    "Error was: " + e.getMessage());
        }
        if(responseDataList == null) {
            log.warn("Trying as current user...");
            try {
                responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, true);
            } catch(HttpRequestException e) {
                log.warn("Also received error when calling " + apiPath + " as current user. Error was: " + e.getMessage());
                // A 400 response is treated as a board without sprints and returns null. Any other
                // error code is passed on to the caller.
                if(e.getErrorCode()==400) {
                    return null;
                }
                throw e;
            }
        }
        responseDataList.forEach(jsonArray -> {
            for (int i = 0; i < jsonArray.length(); i++) {
                SprintInfoBean sprint = new SprintInfoBean(jsonArray.getJSONObject(i));
                result.add(sprint);
            }
        });
        return result;
    }

    @Override
    public List<JiraFieldBean> getAvailableNumericFields(RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<JiraFieldBean> result = new ArrayList<>();
        String apiPath = "/rest/api/2/field";
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

        JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath,"GET",new HashMap<>());

        for(int i=0;i<responseDataArray.length();i++) {
            JiraFieldBean field = new JiraFieldBean(responseDataArray.getJSONObject(i));
            // Only numeric fields and satisfaction fields are kept. Satisfaction fields get
            // "_satisfaction" appended to their id so that callers can tell them apart from plain
            // numeric fields.
            if("number".equals(field.getType()) || field.isSatisfactionField()) {
                if(field.isSatisfactionField()) {
                    field.setId(field.getId() + "_satisfaction");
                }
                result.add(field);
            }
        }
        // The fields are sorted by display name so that pickers show them in a stable order.
        result.sort(Comparator.comparing(JiraFieldBean::getName));
        return result;
    }
}
