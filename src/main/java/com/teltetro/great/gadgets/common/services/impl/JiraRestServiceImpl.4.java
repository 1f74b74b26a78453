package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.EpicInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.JiraPriorityBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraRestServiceImpl implements JiraRestService {

    /**
     * Ignoring unknown properties lets the expression response carry extra keys (such as
     * "summaries") without failing deserialization; they are read later through
     * getAdditionalProperty.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Pairs the raw expression-evaluation body with the batch size that was used for it; response
     * is null when nothing could be evaluated, and callers must check for that.
     */
    private static class JiraExpressionResult {
        final String response;
        final int batchSize;
        JiraExpressionResult(String response, int batchSize) {
            this.response = response;
            this.batchSize = batchSize;
        }
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilterForWallboardGadget(
            String baseJQL,
            CalculationFieldBean estimationFieldInfo,
            boolean withEpicLinkAsParent,
            boolean withReporter,
            RestConnectionParams params) throws IOException, HttpRequestException {
        // An estimation field without an id would add an empty entry to the requested field list,
        // so it is rejected before any request is made; a null estimationFieldInfo is allowed and
        // only means no estimation column.
        if (estimationFieldInfo != null && StringUtils.isBlank(estimationFieldInfo.getCalculationFieldId())) {
            throw new RuntimeException("Could not determine the id of the calculation field.");
        }
        // The epic link field id is resolved once here and captured by the mapper below, so every
        // IssueInfoBean reads the same field id that was requested.
        final String idEpicLink = this.getIdEpicLink(params);
        // Requested fields are appended in order; for example, with an estimation field
        // "customfield_1" and withReporter set, the list ends in ",customfield_1,reporter".
        return this.searchForIssues(baseJQL,
                "id,key,created,parent,issuetype,status,summary,assignee,priority"
                        +(estimationFieldInfo!=null?(","+estimationFieldInfo.getCalculationFieldId()):"")
                        +(withEpicLinkAsParent?(","+this.getIdEpicLink(params)):"")
                        +(withReporter?",reporter":""),
                false, true, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE,
                (jsonIssue)->{
                    return new IssueInfoBean(jsonIssue,estimationFieldInfo,null,idEpicLink,true);
                }, params);
    }

    @Override
    public List<Project> getProjectsByKeys(List<String> projectKeys, RestConnectionParams params, boolean isCloudEnvironment) throws IOException, HttpRequestException {
        final List<Project> projects = new ArrayList<>();
        // Returns before creating a provider, so an empty key list never reaches the server; a
        // null list throws here.
        if (projectKeys.isEmpty()) {
            return projects;
        }
        // On non-cloud instances each key costs one request, so the request count grows with the
        // number of keys.
        if (!isCloudEnvironment) {
            for (String projectKey : projectKeys) {
                final String apiPath = "/rest/api/2/project/" + projectKey;
                final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
                final JSONObject jsonResponse = serviceCaller.getResultAsObject(apiPath,"GET",new HashMap<>(), Boolean.FALSE);
                projects.add(new Project(jsonResponse));
            }
        } else {
            // On cloud all keys go into a single paginated search; result order follows the
            // server's pages, not the order of projectKeys.
            final String apiPath = "/rest/api/3/project/search";
            final HashMap parameters = new HashMap<>();
            parameters.put("keys", Util.convertListToArray(projectKeys));
            final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
            final List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath,"GET","values",parameters,Boolean.TRUE);
            responseDataArray.forEach((response)-> {
                for (int i = 0; i < response.length(); ++i) {
                    projects.add(new Project(response.getJSONObject(i)));
                }
            });
        }

        return projects;
    }

    @Override
    public Map<String,String> getProjectKeysByIDsOnJiraCloud(List<String> projectIDs, RestConnectionParams params) throws IOException, HttpRequestException {
        final Map<String,String> result = new HashMap<>();
        // An empty id list would otherwise send an unfiltered search, so it short-circuits to an
        // empty map.
        if (projectIDs.isEmpty()) {
            return result;
        }
        final String apiPath = "/rest/api/2/project/search";
        final HashMap parameters = new HashMap<>();
        parameters.put("id", Util.convertListToArray(projectIDs));
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath,"GET","values",parameters,Boolean.FALSE);
        responseDataArray.forEach((response)->{
            for (int i = 0; i < response.length(); ++i) {
                final Project prj = new Project(response.getJSONObject(i));
                // A project id returned twice keeps only the last key seen.
                result.put(prj.getId(), prj.getKey());
            }
        });
        return result;
    }

    @Override
    public List<Project> searchProjectsByPattern(RestConnectionParams params, String searchTerm, int pageNumber) throws IOException, HttpRequestException {
        final JiraDeploymentType deploymentType = this.getJiraDeploymentType(params);
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final ArrayList<Project> projects = new ArrayList<>();
        // Only cloud pages by startAt and filters by query; the non-cloud branch ignores
        // searchTerm and pageNumber and returns every project in one call.
        if (deploymentType == JiraDeploymentType.CLOUD) {
            final String apiPath = "/rest/api/2/project/search";
            final TreeMap<String, String> params_ = new TreeMap<>();
            // Pages are 50 wide and zero-based: pageNumber 2 requests startAt 100; a large
            // pageNumber can overflow int.
            params_.put("startAt", Integer.toString(pageNumber * 50));
            params_.put("maxResults", Integer.toString(50));
            if (StringUtils.isNotBlank(searchTerm)) {
                params_.put("query", searchTerm);
            }
            JSONObject apiResult = serviceCaller.getResultAsObject(apiPath, "GET", params_, true);
            JSONArray values = apiResult.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                Project project = new Project(values.getJSONObject(i));
                projects.add(project);
            }
        } else {
            final String apiPath = "/rest/api/2/project";
            JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath,"GET",new TreeMap<>());
            for (int i = 0; i < responseDataArray.length(); i++) {
                Project project = new Project((JSONObject) responseDataArray.get(i));
                projects.add(project);
            }
        }
        return projects;
    }

    @Override
    public List<VersionBean> searchProjectVersionsByPattern(String projectId, String searchTerm, int pageNumber, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/project/"+projectId+"/version";
        final HashMap<String, String> params_ = new HashMap<>();
        // Same 50-item paging as project search; pageNumber 0 starts at the first version.
        params_.put("startAt", Integer.toString(pageNumber * 50));
        params_.put("maxResults", Integer.toString(50));
        if (StringUtils.isNotBlank(searchTerm)) {
            params_.put("query", searchTerm);
        }
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final JSONObject apiResult = serviceCaller.getResultAsObject(apiPath,"GET",params_,true);
        final List<VersionBean> result = new ArrayList<>();
        final JSONArray values = apiResult.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            VersionBean version = new VersionBean(values.getJSONObject(i));
            result.add(version);
        }
        return result;
    }

    @Override
    public VersionBean getVersionById(String releaseId, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/version/"+releaseId;
        final HashMap<String, String> params_ = new HashMap<>();
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final JSONObject apiResult = serviceCaller.getResultAsObject(apiPath,"GET",params_,true);

        final VersionBean result = new VersionBean(apiResult);
        return result;
    }

    @Override
    public Project getProjectById(String projectId, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/project/"+projectId;
        final HashMap<String, String> params_ = new HashMap<>();
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final JSONObject apiResult = serviceCaller.getResultAsObject(apiPath,"GET",params_,true);

        final Project result = new Project(apiResult);
        return result;
    }

    @Override
    public List<JiraStatusBean> getStatusesForWallboardGadget(List<String> statusIds, RestConnectionParams params, boolean isCloudEnvironment) throws IOException, HttpRequestException, ClassCastException {
        final List<JiraStatusBean> statuses = new ArrayList<>();
        if (statusIds.isEmpty()) {
            return statuses;
        }
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        // Non-cloud fetches statuses one by one; cloud fetches all ids in one call and builds the
        // beans through the cloud-specific factory.
        if (!isCloudEnvironment) {
            for (String statusId : statusIds) {
                final JSONObject jsonResponse = serviceCaller.getResultAsObject("/rest/api/2/status/"+statusId,"GET", new HashMap<>(), Boolean.FALSE);
                statuses.add(new JiraStatusBean(jsonResponse));
            }
        } else {
            final Map parameters = Map.of("id", Util.convertListToArray(statusIds));
            final JSONArray responseDataArray = serviceCaller.getResultAsArray("/rest/api/2/statuses", "GET", parameters);
            for (int i = 0; i < responseDataArray.length(); ++i) {
                statuses.add(JiraStatusBean.fromCloudGetStatusesResponseEntry((JSONObject) responseDataArray.get(i)));
            }
        }

        return statuses;
    }

    @Override
    public List<EpicInfoBean> getEpicsOfBoard(int boardId, boolean runAsCurrentUser, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/agile/1.0/board/" + boardId + "/epic";
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final ArrayList<EpicInfoBean> list = new ArrayList<>();
        final List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath,"GET","values",new HashMap<>(),runAsCurrentUser);
        responseDataArray.forEach((response)->{
            for (int i = 0; i < response.length(); ++i) {
                list.add(new EpicInfoBean(response.getJSONObject(i)));
            }
        });
        return list;
    }

    @Override
    public List<EpicInfoBean> searchEpics(String searchTerm, boolean retrieveInitiatives, RestConnectionParams params) throws IOException, HttpRequestException {
        // A null or whitespace-only term counts as empty and falls back to the default list
        // instead of calling the picker.
        final String query = searchTerm == null ? "" : searchTerm.trim();

        if (query.isEmpty()) {
            return this.retrieveDefaultEpicsOrInitiatives(retrieveInitiatives, params);
        }

        final String apiPath = "/rest/api/2/issue/picker";
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);

        final HashMap<String, String> params_ = new HashMap<>();
        params_.put("query", query);
        // currentJQL restricts picker matches to the hierarchy level: epics at level 1,
        // initiatives above it.
        params_.put("currentJQL", getHierarchyLevelJQL(retrieveInitiatives));
        final JSONObject apiResult = serviceCaller.getResultAsObject("/rest/api/2/issue/picker",
                "GET", params_, true);

        final List<EpicInfoBean> result = new ArrayList<>();
        if (apiResult != null && apiResult.has("sections")) {
            final JSONArray sections = apiResult.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                final JSONObject section = sections.getJSONObject(s);
                // only the "cs" (current search) section holds the matching issues
                if (!"cs".equals(section.optString("id"))) {
                    continue;
                }
                // A present but null "issues" value is skipped explicitly, since getJSONArray
                // would throw on it.
                if (section.isNull("issues")) {
                    continue;
                }
                final JSONArray issues = section.getJSONArray("issues");
                for (int i = 0; i < issues.length(); i++) {
                    final JSONObject issue = issues.getJSONObject(i);
                    // Entries without a key cannot be addressed later, so they are dropped rather
                    // than stored with a null key.
                    final String key = issue.optString("key", null);
                    if (key == null) {
                        continue;
                    }
                    // summaryText takes precedence, then summary, and the key itself is the last
                    // fallback, so the label is never null.
                    final String summary = issue.optString("summaryText", issue.optString("summary", key));
                    result.add(new EpicInfoBean(null, key, summary));
                }
            }
        }
        return result;
    }

    /**
     * Level 1 selects epics; anything above 1 is treated as an initiative level.
     */
    private static String getHierarchyLevelJQL(boolean initiatives) {
        return initiatives ? "hierarchyLevel > 1" : "hierarchyLevel = 1";
    }

    private List<EpicInfoBean> retrieveDefaultEpicsOrInitiatives(boolean initiatives, RestConnectionParams params)
            throws IOException, HttpRequestException {
        final String jql = getHierarchyLevelJQL(initiatives);
        final List<EpicInfoBean> result = new ArrayList<>();

        if (this.getJiraDeploymentType(params).equals(JiraDeploymentType.CLOUD)) {
            final String expression = """
                {keys: issues.map(i => i.key), summaries: issues.map(i => i.summary)}""";

            // Cloud evaluates a Jira expression over the JQL, fetching keys and summaries in one
            // call limited to 50 issues.
            final JiraExpressionResult evalResult = callExpressionEvaluateWithRetry(
                    jql,
                    expression,
                    50,
                    null,
                    true,
                    false,
                    params);

            if (evalResult.response == null) {
                return result;
            }

            final JiraExpressionEvaluateResponseDTO response =
                    MAPPER.readValue(evalResult.response, JiraExpressionEvaluateResponseDTO.class);
            final JiraExpressionEvaluateResponseDTO.Value value = response.getValue();

            if (value == null || value.getKeys() == null) {
                return result;
            }

            final List<String> keys = value.getKeys();
            // Summaries come back as a parallel list matched to keys by index; a shorter or
            // missing list falls back to the key as the label.
            final List<?> summaries = value.getAdditionalProperty("summaries", List.class);

            for (int i = 0; i < keys.size(); i++) {
                final String key = keys.get(i);
                final Object summary = summaries != null && i < summaries.size() ? summaries.get(i) : null;
                result.add(new EpicInfoBean(null, key, summary != null ? summary.toString() : key));
            }
            return result;

        } else {
            // Non-cloud uses a paged issue search; the collector caps results at 50 and always
            // returns false.
            return this.searchForIssues(jql, "summary", false, true, 50,
                    (results, jsonIssues) -> {
                        // The size check stops adding once 50 epics are held, even if a page
                        // contains more issues.
                        for (int i = 0; i < jsonIssues.length() && results.size() < 50; i++) {
                            final JSONObject issue = jsonIssues.getJSONObject(i);
                            final String key = issue.getString("key");
                            // Issues without a summary field are labelled with their key.
                            final String summary = issue.getJSONObject("fields").optString("summary", key);
                            results.add(new EpicInfoBean(null, key, summary));
                        }
                        return false;
                    },
                    params);
        }
    }

    @Override
    public List<EpicInfoBean> getEpicsByKeys(List<String> keys, RestConnectionParams params) throws IOException, HttpRequestException {
        final List<EpicInfoBean> result = new ArrayList<>();
        // Null or empty keys return an empty list without contacting the server.
        if ((keys == null) || (keys.isEmpty())) {
            return result;
        } else {
            // Output order and duplicates follow the input keys; a key with no summary found is
            // labelled with itself.
            final Map<String, String> summaries = this.getSummaryForListOfIssueKeys(keys, params);
            for (String key : keys) {
                result.add(new EpicInfoBean(
                        null,
                        key,
                        summaries.getOrDefault(key,key)));
            }
            return result;
        }
    }

    @Override
    public List<Project> getProjectsOfBoard(int boardId, boolean runAsCurrentUser, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/agile/1.0/board/" + boardId + "/project";
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final ArrayList<Project> list = new ArrayList<>();
        final List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET","values",new HashMap<>(), runAsCurrentUser);
        responseDataArray.forEach((response)-> {
            for (int i = 0; i < response.length(); ++i) {
                list.add(new Project(response.getJSONObject(i)));
            }
        });
        return list;
    }

    @Override
    public List<JiraPriorityBean> getJiraPriorities(RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/priority";
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final ArrayList<JiraPriorityBean> list = new ArrayList<>();
        final JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());
        for (int i = 0; i < responseDataArray.length(); i++) {
            final JiraPriorityBean priority = new JiraPriorityBean((JSONObject) responseDataArray.get(i));
            list.add(priority);
        }
        return list;
    }

    @Override
    public Map<String, String> getJiraResolutions(RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/resolution";
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final Map<String,String> result = new HashMap<>();
        final JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());
        for (int i = 0; i < responseDataArray.length(); i++) {
            final JSONObject item = (JSONObject) responseDataArray.get(i);
            // Resolutions are keyed by id, so a repeated id keeps the last name.
            result.put(item.getString("id"), item.getString("name"));
        }
        return result;
    }

    /**
     * Adds a display value for fieldName when it is present and returns whether it was present; an
     * empty string is replaced by the issue field's empty-value text, and a missing field adds
     * nothing.
     */
    private boolean appendOptionalJSONString(List<String> listValuesFound, JSONObject parentObject, String fieldName, String jiraFieldName, boolean capitalizeFirstLetter) {
        final String fieldValue = parentObject.optString(fieldName, null);
        if (fieldValue == null) {
            return false;
        }
        listValuesFound.add(StringUtils.isNotEmpty(fieldValue) ? (capitalizeFirstLetter?Util.capitalizeFirstLetter(fieldValue):fieldValue) : JiraUtil.getEmptyValueStringForIssueField(jiraFieldName));
        return true;
    }
}
