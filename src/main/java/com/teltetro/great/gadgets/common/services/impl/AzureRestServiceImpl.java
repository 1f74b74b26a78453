/*
 * Serves the service's queries for issues, fields, statuses, boards, teams and users from Azure
 * DevOps. It uses the REST, Analytics OData and Graph endpoints and turns their JSON replies into
 * the beans the rest of the service uses. Low-level fetch methods build a URL and a sorted query
 * map and go through callApiGet or callApiPost, which add api-version 7.1 when asked. The vssps,
 * vsaex and analytics helpers rewrite the host and retry throttled GETs. Public methods parse the
 * replies with one shared Jackson mapper: work item ids come from a WIQL query, item data from
 * batches of 200, and change history from Analytics revision rows diffed per item, with a per-item
 * REST sweep as fallback. A static per-organization cache keeps the contact details found while
 * validating a connection.
 */
package com.teltetro.great.gadgets.common.services.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.util.AzureLicenseType;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesUtil;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.azure.JSONResponseSearchForAzureWorkItemsFieldValue;
import com.teltetro.great.gadgets.common.util.AzureConstants;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.util.WindowsZones;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudSearchFiltersResult;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.TimeInStatusIssueInfoResultBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureAnalyticsBoardSnapshotBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureAnalyticsODataResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureAnalyticsWorkItemRevisionBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureChangeLogBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureChangeLogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureConnectionData;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureFieldsResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureGroupBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureIdResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureInternalBoard;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureInternalBoardColumn;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureListResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureMemberDescriptor;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureNameResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureParentInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureProjectPlanBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureProjectsResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureRevResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureRevisionResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureTeamsResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureUserEntitlementSummary;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureValueResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureWiqlResponseBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.AzureWiqlResultBean;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureCloudFilterDTO;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureFieldDTO;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureIssueInfoDTO;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureIssueTypeDTO;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureSprintDTO;
import com.teltetro.great.gadgets.common.ws.beans.azure.dto.AzureStatusDTO;
import com.teltetro.great.gadgets.common.ws.enums.AzureFieldMap;
import com.teltetro.great.gadgets.common.ws.enums.AzureStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends JiraRestServiceImpl and overrides its query methods, so callers written against that
 * base are served from Azure DevOps for every method overridden here. Inherited helpers such as
 * getRestServiceProvider and updateDateToRemoteServerTimeZone are used as they are.
 */
public class AzureRestServiceImpl extends JiraRestServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(AzureRestServiceImpl.class);

    /**
     * Shared by all instances and threads. It is used for every JSON read and write in this class,
     * including the request bodies built by buildWorkItemsBatchBody and buildWiqlBody.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES); //to allow new fields in the JSON response

    /**
     * Contact details per organization name. Entries are only added, through computeIfAbsent in
     * validateConnectionData, so the first result for an organization is kept for later calls.
     * That includes the empty entry stored after a failed or negative admin check.
     */
    private static final ConcurrentHashMap<String, ContactInfoCacheEntry> organizationContactCache = new ConcurrentHashMap<>();

    /**
     * Upper bound on ids per workitemsbatch request, used by every batching loop here. For
     * example, 450 ids are sliced into [0,200), [200,400) and [400,450), which makes three
     * requests.
     */
    private static final int MAX_BATCH = 200;

    /**
     * Adds nothing to the base constructor and passes on its checked exceptions.
     */
    public AzureRestServiceImpl() throws IOException, HttpRequestException {
        super();
    }

    /**
     * A fresh TreeMap is passed, so only the api-version parameter is sent and no caller map is
     * touched.
     */
    protected String callApiGet(String url, RestConnectionParams restParams) throws HttpRequestException, IOException {
        return this.callApiGet(url, new TreeMap<>(), restParams, true);
    }

    /**
     * The caller's map receives api-version=7.1, so a map reused across calls keeps that entry.
     */
    protected String callApiGet(String url, @NotNull TreeMap<String, String> queryParams, RestConnectionParams restParams) throws HttpRequestException, IOException {
        return this.callApiGet(url, queryParams, restParams, true);
    }

    /**
     * Central GET path to the organization host. Only getRestServiceProvider sits outside the try,
     * so the declared exceptions can only come from obtaining the provider.
     */
    protected String callApiGet(String url, @NotNull TreeMap<String, String> queryParams, RestConnectionParams restParams, boolean insertApiVersion) throws HttpRequestException, IOException {
        // With insertApiVersion false, any api-version the caller put in the map is left alone.
        // fetchTeamsStream relies on this to send its preview version.
        if (insertApiVersion) {
            queryParams.put("api-version", "7.1");
        }
        JiraRestServiceProvider restServiceProvider = this.getRestServiceProvider(restParams);
        try {
            return restServiceProvider.callApiSendData(url, "GET", queryParams, null, true);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Convenience form with an empty query map, used for the batch and WIQL POSTs.
     */
    protected String callApiPost(String url, String body, RestConnectionParams restParams) throws HttpRequestException, IOException {
        return this.callApiPost(url, new TreeMap<>(), body, restParams);
    }

    /**
     * Always sets api-version 7.1 and overwrites any value already in queryParams. Unlike
     * callApiGet, failures are not caught, so an HTTP error from a WIQL or batch POST reaches the
     * caller.
     */
    protected String callApiPost(String url, @NotNull TreeMap<String, String> queryParams, String body, RestConnectionParams restParams) throws HttpRequestException, IOException {
        queryParams.put("api-version", "7.1");

        JiraRestServiceProvider restServiceProvider = this.getRestServiceProvider(restParams);
        return restServiceProvider.callApiSendData(url, "POST", queryParams, body, true);
    }

    /**
     * Queries the permissions endpoint with a fixed path and token parameter. getIsUserAdmin only
     * scans the raw reply text.
     */
    protected String fetchAdminRights(RestConnectionParams params) throws IOException, HttpRequestException {
        // The double-brace initializer makes an anonymous TreeMap subclass; here it is used only
        // as a sorted parameter map.
        TreeMap<String, String> parameters = new TreeMap<>() {{
            put("tokens", "NAMESPACE__");
        }};
        
        return this.callApiGet("_apis/permissions/52d39943-cb85-4d7f-8fa8-c6baac873819/2", parameters, params, true);
    }

    /**
     * Sent without api-version because the flag is false. validateConnectionData and
     * getUserDescriptor parse this reply.
     */
    protected String fetchConnectionData(RestConnectionParams params) throws IOException, HttpRequestException {
        return this.callApiGet("_apis/connectionData", new TreeMap<>(), params, false);
    }

    /**
     * One call returns the organization's whole field list; getAllFieldsRaw parses it.
     */
    protected String fetchAllFieldsStream(RestConnectionParams params) throws IOException, HttpRequestException {
        return this.callApiGet("_apis/wit/fields", params);
    }
    
    /**
     * Requests one page of at most 20 projects; a null skip omits $skip, so the first page is
     * read. getSearchProjects advances skip by the same 20, so changing one size without the other
     * would skip or repeat projects.
     */
    protected String fetchProjectsStream(Integer skip, RestConnectionParams params) throws IOException, HttpRequestException {
            TreeMap<String, String> parameters = new TreeMap<>() {{
                put("$top", String.valueOf(20));
            }};
        
            if (skip != null) {
                parameters.put("$skip", String.valueOf(skip));
            }
            return this.callApiGet("_apis/projects", parameters, params);
    }

    protected String fetchTeamsStream(RestConnectionParams params) throws IOException, HttpRequestException {
        // Map.of gives an immutable map, so it is copied into a TreeMap. insertApiVersion is
        // false, so the preview version set here is the one sent, together with $mine=True.
        return this.callApiGet("_apis/teams", new TreeMap<>(Map.of("$mine", "True", "api-version", "7.1-preview")), params, false);
    }

    /**
     * Both ids go through AzureUtil.extractProjectId, and the method returns null when either
     * yields null. The two results form the project/team prefix of the team iterations path.
     */
    protected String fetchSprintsByTeamStream(String projectId, String teamId, RestConnectionParams params) throws IOException, HttpRequestException {
        String project = AzureUtil.extractProjectId(projectId);
        if (project == null) {
            return null;
        }
        String team = AzureUtil.extractProjectId(teamId);
        if (team == null) {
            return null;
        }
        
        String url = Util.encodeUrl(project) + "/" + Util.encodeUrl(team) + "/_apis/work/teamsettings/iterations";
        return this.callApiGet(url, params);
    }

    /**
     * Reads the project's work item types. Each type lists its states, and both getAllStatuses and
     * getAllIssueTypes parse this one reply.
     */
    protected String fetchStatusesStream(String projectName, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = Util.encodeUrl(projectName) + "/_apis/wit/workitemtypes";
        return this.callApiGet(url, params);
    }

    /**
     * Fetches a single work item by numeric id; doesIssueExist reads only the id from the reply.
     */
    protected String fetchIssuesStream(Integer issueId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/wit/workitems/" + issueId;
        return this.callApiGet(url, params);
    }

    /**
     * Posts a body from buildWorkItemsBatchBody or buildWorkItemsBatchBodyFieldsOnly. The reply is
     * an envelope whose value array holds the items, which is how the pivot CSV code reads it.
     */
    protected String fetchIssuesBatchStream(String body, RestConnectionParams params) throws IOException, HttpRequestException {
        return this.callApiPost("_apis/wit/workitemsbatch", body, params);
    }
    
    /**
     * Posts a body from buildWiqlBody. The reply carries either workItems or workItemRelations,
     * and getIssueIDsFromFilter handles both.
     */
    protected String fetchIssueIdsStream(String bodyWIQL, RestConnectionParams params) throws IOException, HttpRequestException {
        return this.callApiPost("_apis/wit/wiql", bodyWIQL, params);
    }

    /**
     * A null or empty id returns null without a request. An id that does not split into both a
     * project and a query part returns an empty string.
     */
    protected String fetchWiqlByQueryIdStream(String id, RestConnectionParams params) throws IOException, HttpRequestException {
        if (id == null || id.isEmpty()) {
            return null;
        }
        AzureUtil.IdAndProjectId idAndProjectId = AzureUtil.extractIdAndProjectId(id);
        String project = idAndProjectId.projectId;
        String query = idAndProjectId.id;
        if (project == null || query == null) {
            return "";
        }

        return this.fetchQueryByIdStream(query, project, params);
    }

    /**
     * A missing project id throws IOException before any request, because saved queries are listed
     * per project.
     */
    protected String fetchSearchQueriesStream(String projectId, String searchTerm, RestConnectionParams params) throws IOException, HttpRequestException {
        if (projectId == null || projectId.isEmpty()) {
            throw new IOException("Project ID is required to fetch queries in Azure DevOps.");
        }
        
        String project = AzureUtil.extractProjectId(projectId);
        
        TreeMap<String, String> parameters = new TreeMap<>();
        // A search term switches to a filtered list capped at 20 entries. Without one, the folder
        // tree is returned two levels deep so getFiltersForAzureCloud can collect nested queries.
        if (searchTerm != null && !searchTerm.isEmpty()) {
            parameters.put("$filter", Util.encodeUrl(searchTerm));
            parameters.put("$top", "20");
        } else {
            parameters.put("$depth", "2");
        }
        
        String url = Util.encodeUrl(project) + "/_apis/wit/queries";

        return this.callApiGet(url, parameters, params);
    }

    /**
     * $expand=wiql makes the reply carry the query text, which getWiqlByQueryId reads.
     * getNameOfFilterById reads only the name from the same call.
     */
    protected String fetchQueryByIdStream(String queryId, String projectId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = Util.encodeUrl(projectId) + "/_apis/wit/queries/" + Util.encodeUrl(queryId);
        
        TreeMap<String, String> parameters = new TreeMap<>();
        parameters.put("$expand", "wiql");
        
        return this.callApiGet(url, parameters, params);
    }

    /**
     * $expand=none keeps relations and links out of the reply. A non-blank fields value narrows
     * the reply further; a null or blank one leaves the field set unrestricted.
     */
    protected String fetchIssueByIdStream(String issueIdOrKey, String fields, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/wit/workitems/" + Util.encodeUrl(issueIdOrKey);
        
        TreeMap<String, String> parameters = new TreeMap<>();
        parameters.put("$expand", "none");
        if (fields != null && !fields.isBlank()) {
            parameters.put("fields", Util.encodeUrl(fields));
        }
        
        return this.callApiGet(url, parameters, params);
    }

    /**
     * The updates endpoint lists each change of the item with old and new values;
     * getChangeLogForIssue maps these to JSON change entries.
     */
    protected String fetchChangeLogStream(String workItemId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/wit/workitems/" + Util.encodeUrl(workItemId) + "/updates";
        return this.callApiGet(url, params);
    }

    /**
     * getProjectNameById reads only the name from this project reply.
     */
    protected String fetchProjectNameById(String projectId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/projects/" + Util.encodeUrl(projectId);
        return this.callApiGet(url, params);
    }

    /**
     * getTeamAreaPathById takes the first team field value from this reply as the team's area
     * path.
     */
    protected String fetchTeamAreaPathById(String projectId, String teamId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = Util.encodeUrl(projectId) + "/" + Util.encodeUrl(teamId) + "/_apis/work/teamsettings/teamfieldvalues";
        return this.callApiGet(url, params);
    }

    /**
     * computedId holds project and team joined by a slash and is split at the first one, so
     * 'p1/t1/x' gives project 'p1' and team 't1/x'. No slash, or a blank project part, returns
     * null, which getTeamNameById turns into an empty name.
     */
    protected String fetchTeamNameById(String computedId, RestConnectionParams params) throws IOException, HttpRequestException {
        if (!computedId.contains("/")) {
            return null;
        }
        
        String projectId = computedId.substring(0, computedId.indexOf("/"));
        String teamId = computedId.substring(computedId.indexOf("/") + 1);
        
        if (projectId.isBlank()) {
            return null;
        }
        
        String url = "_apis/projects/" + Util.encodeUrl(projectId) + "/teams/" + Util.encodeUrl(teamId);
        
        return this.callApiGet(url, params);
    }

    /**
     * The board part of the computed id decides. If it is null, blank or the literal text
     * undefined, null is returned and getBoardNameById yields an empty string.
     */
    protected String fetchBoardNameById(String computedId, RestConnectionParams params) throws IOException, HttpRequestException {
        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(computedId);
        
        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank() || finalComputedId.boardId.equals("undefined")) {
            return null;
        }
        
        return this.fetchInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params);
    }

    /**
     * Lists a team's boards. getInternalBoardsByTeamId uses the entries only for their ids and
     * fetches each board again in full.
     */
    protected String fetchInternalBoardsByTeamIdStream(String projectId, String teamId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = Util.encodeUrl(projectId) + "/" + Util.encodeUrl(teamId) + "/_apis/work/boards";
        return this.callApiGet(url, params);
    }

    /**
     * Board detail reply holding columns, their state mappings, column types and the board's work
     * item types.
     */
    protected String fetchInternalBoardById(String projectId, String teamId, String boardId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = Util.encodeUrl(projectId) + "/" + Util.encodeUrl(teamId) + "/_apis/work/boards/" + Util.encodeUrl(boardId);
        return this.callApiGet(url, params);
    }

    /**
     * Builds the JSON body for a workitemsbatch POST: the ids in the given order and, when fields
     * is not null, a fields array. A null fields list sends no fields array, so no field
     * restriction is sent. A list made only of pseudo fields sends an empty array.
     */
    protected String buildWorkItemsBatchBody(List<Integer> batch, List<String> fields) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        ArrayNode idsNode = body.putArray("ids");
        for (Integer id : batch) {
            idsNode.add(id);
        }

        if (fields != null) {
            ArrayNode fieldsNode = body.putArray("fields");

            //Gadget-only pseudo fields are not Azure fields, so they are not requested.
            ArrayList<String> filteredFields = new ArrayList<>();
            for (String field : fields) {
                if (!AzureConstants.supportedFieldIdsInPivotTableGadget.containsKey(field)) {
                    filteredFields.add(field);
                }
            }
            for (String field : filteredFields) {
                fieldsNode.add(field);
            }
        }

        // $expand none keeps relations out. errorPolicy Omit asks the service to leave out items
        // it cannot return rather than fail the batch, so a reply can hold fewer items than ids
        // were sent.
        body.put("$expand", "none");
        body.put("errorPolicy", "Omit");
        
        return MAPPER.writeValueAsString(body);
    }

    /**
     * Wraps the WIQL text as a JSON object with a single query property. Jackson escapes quotes
     * inside the text, so no manual JSON escaping is needed.
     */
    protected String buildWiqlBody(String baseJQL) throws IOException {
        ObjectNode bodyJson = MAPPER.createObjectNode();
        bodyJson.put("query", baseJQL);
        return MAPPER.writeValueAsString(bodyJson);
    }

    /**
     * The project comes from the team id when present, else from the query id. A null reply from
     * fetchStatusesStream gives an empty list, and each work item type in the reply becomes one
     * issue type bean.
     */
    @Override
    public List<JiraIssueTypeBean> getAllIssueTypes(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        String id = dataSourceInfoBean.getTeamId();
        if (id == null) {
            id = dataSourceInfoBean.getQueryId();
        }
        
        String projectId = AzureUtil.extractProjectFromString(id);
        String stream = this.fetchStatusesStream(projectId, params);

        if (stream == null) {
            return Collections.emptyList();
        }

        TypeReference<AzureListResponseBean<AzureIssueTypeDTO>> type = new TypeReference<>() { };
        AzureListResponseBean<AzureIssueTypeDTO> values = MAPPER.readerFor(type).readValue(stream);

        return values.getItems().stream().map(AzureIssueTypeDTO::toJiraIssueTypeBean).collect(Collectors.toList());
    }

    /**
     * Fetches every field definition of the organization in one call; an empty reply from a failed
     * GET makes Jackson throw here. getAllFields and getAvailableFields start from this list, so
     * each call to them costs one request.
     */
    public List<AzureFieldDTO> getAllFieldsRaw(RestConnectionParams params) throws HttpRequestException, IOException {
        String streamBody = this.fetchAllFieldsStream(params);
        TypeReference<AzureListResponseBean<AzureFieldDTO>> type = new TypeReference<>() { };
        AzureListResponseBean<AzureFieldDTO> envelope = MAPPER.readerFor(type).readValue(streamBody);
        return envelope.getItems();
    }

    /**
     * Converts every raw field DTO to a field bean in reply order, without filtering.
     */
    public List<JiraFieldBean> getAllFields(RestConnectionParams params) throws HttpRequestException, IOException{
        List<AzureFieldDTO> result = this.getAllFieldsRaw(params);
        return result.stream().map(AzureFieldDTO::toJiraFieldBean).collect(Collectors.toList());
    }

    @Override
    public List<JiraFieldBean> getAllCustomFields(RestConnectionParams params) throws IOException, HttpRequestException {
        return this.getAllFields(params);
    }

    /**
     * Keeps fields whose type is exactly number and whose name AzureUtil accepts, then sorts by
     * name ignoring case, with null names last.
     */
    @Override
    public List<JiraFieldBean> getAvailableNumericFields(RestConnectionParams params) throws IOException, HttpRequestException {
        List<JiraFieldBean> fields = this.getAllFields(params);
        
        fields = fields.stream()
                .filter((b) -> b.getType().equals("number"))
                .filter((c) -> AzureUtil.isNumericFieldSupportedInAzure(c.getName()))
                .sorted(Comparator.comparing(JiraFieldBean::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .collect(Collectors.toList());

        return fields;
    }

    /**
     * Shared by the time-in-status and pivot lists. The predicate runs on the raw field DTOs
     * before conversion, and the result is sorted case-insensitively by name.
     */
    private List<JiraFieldBean> getAvailableFields(RestConnectionParams params, Predicate<AzureFieldDTO> filter) throws IOException,
            HttpRequestException {

        List<AzureFieldDTO> fields = this.getAllFieldsRaw(params);

        return fields.stream().filter(filter)
                .map(AzureFieldDTO::toJiraFieldBean)
                .sorted(Comparator.comparing(JiraFieldBean::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .collect(Collectors.toList());
    }

    public  List<JiraFieldBean> getAzureAvailableFieldsForTimeInStatus(RestConnectionParams params) throws IOException,
            HttpRequestException {
        return getAvailableFields(params, AzureFieldDTO::isTimeInStatusField);
    }

    /**
     * Adds the gadget pseudo fields from supportedFieldIdsInPivotTableGadget as string fields,
     * with the key as id and the value as name. This happens before the name filter, so they pass
     * through isPivotFieldSupportedInAzure like real fields and are sorted in with them.
     */
    public  List<JiraFieldBean> getAzureAvailableFieldsForPivot(RestConnectionParams params) throws IOException,
            HttpRequestException {

        List<JiraFieldBean> fields = getAvailableFields(params, AzureFieldDTO::isPivotField);

        List<JiraFieldBean> gadgetFields = AzureConstants.supportedFieldIdsInPivotTableGadget.entrySet().stream().map(entry -> new JiraFieldBean(entry.getKey(), entry.getValue(), "string", null, false)).collect(Collectors.toList());
        fields.addAll(gadgetFields);

        fields = fields.stream()
                .filter((c) -> AzureUtil.isPivotFieldSupportedInAzure(c.getName()))
                .sorted(Comparator.comparing(JiraFieldBean::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .collect(Collectors.toList());
        return fields;
    }

    /**
     * Checked failures are rethrown unchecked, and a field id with no match gives null. Every call
     * reloads the full field list.
     */
    @Override
    public String getFieldNameById(String fieldId, RestConnectionParams params) throws RuntimeException{
        try {
            List<JiraFieldBean> fields = this.getAllFields(params);
            return fields.stream().filter(b->fieldId.equals(b.getId())).findFirst().map(JiraFieldBean::getName).orElse(null);
        } catch (HttpRequestException |IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fixed reference name from AzureFieldMap, so no request is made and params are not
     * read.
     */
    @Override
    public String getStoryPointsCustomFieldId(RestConnectionParams params) throws IOException, HttpRequestException {
        return AzureFieldMap.STORY_POINTS.toString();
    }

    /**
     * A field is kept when its type, after AzureUtil.renameFieldType, is in types or equals one of
     * the values of mapFieldsWithIdAndName. distinct relies on the bean's equality, and the result
     * is sorted by name.
     */
    @Override
    public List<JiraFieldBean> getCustomFieldsByTypeOrId(RestConnectionParams params, List<String> types,
                                                         Map<String, String> mapFieldsWithIdAndName, List<String> listSupportedFieldCustomSchemas,
                                                         boolean getUniqueNames, boolean getJMCFAppFields, boolean includeStoryPointsFields,
                                                         boolean appendScopedProjectKey) throws IOException, HttpRequestException {
        List<JiraFieldBean> fields = this.getAllFields(params);

        if (fields != null && !fields.isEmpty()) {
            return fields.stream()
                    .filter((b) -> types.contains(AzureUtil.renameFieldType(b.getType())) || mapFieldsWithIdAndName.containsValue(AzureUtil.renameFieldType(b.getType())))
                    .distinct()
                    .sorted(Comparator.comparing(JiraFieldBean::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds a WIQL query selecting only ids for a computed id. Each part that is present adds a
     * condition: the project name, the team's area path and the board's columns and types. Every
     * part that is present costs at least one request to resolve names.
     */
    public String getWiqlByTeamId(String id, RestConnectionParams params) throws IOException, HttpRequestException {

        AzureUtil.AzureComputedId computedId = AzureUtil.AzureComputedId.constructFromString(id);

        String WIQL = "select [System.Id] from WorkItems ";

        // Single quotes in names are doubled, which is how WIQL quotes them inside a literal, so
        // project A's becomes 'A''s'.
        if (computedId.projectId != null) {
            WIQL += " where [System.TeamProject] = '" + StringUtils.replace(getProjectNameById(computedId.projectId, params), "'", "''") + "' ";
        }

        // The area path is compared with =. The keyword check decides between where and and,
        // depending on whether a project clause was added.
        if (computedId.teamId != null) {
            String teamAreaPath = getTeamAreaPathById(computedId.projectId, computedId.teamId, params);
            WIQL += (WIQL.contains("where") ? " and " : " where ") + "[System.AreaPath] = '" + StringUtils.replace(teamAreaPath, "'", "''") + "' ";
        }

        // A board id adds two clauses, and only when the board has both columns and work item
        // types. Example: columns New and Done with types Bug and Task add AND
        // ([System.BoardColumn] EVER 'New' OR [System.BoardColumn] EVER 'Done') AND
        // [System.WorkItemType] IN ('Bug', 'Task').
        if (computedId.boardId != null) {
            // getInternalBoardById throws a RuntimeException when the board request gives null,
            // which stops the query build.
            AzureInternalBoard board = this.getInternalBoardById(computedId.projectId, computedId.teamId, computedId.boardId, params);

            if (board.getColumns() != null && !board.getColumns().isEmpty() &&
                    board.getWorkItemTypes() != null && !board.getWorkItemTypes().isEmpty()) {

                // Checked in lower case so that either the WHERE or the where written above is
                // found.
                String prefix = WIQL.toLowerCase().contains("where") ? " AND " : " WHERE ";

                String columnsCondition = board.getColumns().stream()
                        // We map to get the name (value)
                        .map(t -> "[System.BoardColumn] EVER '" + t.getName().replace("'", "''") + "'")
                        .collect(Collectors.joining(" OR "));

                WIQL = WIQL + " " + prefix + " (" + columnsCondition + ")";

                String typesList = board.getWorkItemTypes().stream()
                        .map(t -> "'" + t.toString().replace("'", "''") + "'")
                        .collect(Collectors.joining(", "));

                WIQL += " AND [System.WorkItemType] IN (" + typesList + ")";

            }
        }
        return WIQL;
    }

    /**
     * Reads only the name from the project reply. An empty reply from a failed GET makes the parse
     * throw.
     */
    public String getProjectNameById(String projectId, RestConnectionParams params) throws IOException, HttpRequestException {

        String stream = this.fetchProjectNameById(projectId, params);
        AzureNameResponseBean  result = MAPPER.readValue(stream, AzureNameResponseBean.class);
        return result.getName();

    }

    /**
     * A blank reply gives an empty name rather than an error. That covers the empty string from a
     * failed GET and the null from a computed id without a slash.
     */
    public String getTeamNameById(String teamId, RestConnectionParams params) throws IOException, HttpRequestException {

        String stream = this.fetchTeamNameById(teamId, params);

        if(stream == null || stream.isBlank()) {
            return "";
        }

        AzureNameResponseBean  result = MAPPER.readValue(stream, AzureNameResponseBean.class);
        return result != null ? result.getName() : "";
    }

    /**
     * Same contract as getTeamNameById, for the board part of a computed id.
     */
    public String getBoardNameById(String boardId, RestConnectionParams params) throws IOException, HttpRequestException{

        String stream = this.fetchBoardNameById(boardId, params);

        if(stream == null || stream.isBlank()) {
            return "";
        }

        AzureNameResponseBean  result = MAPPER.readValue(stream, AzureNameResponseBean.class);
        return result != null ? result.getName() : "";
    }

    /**
     * The teamfieldvalues reply is read as a values list, and the first entry's value is returned
     * as the team's area path. The reply must hold at least one value.
     */
    public String getTeamAreaPathById(String projectId, String teamId, RestConnectionParams params) throws IOException, HttpRequestException {

        String stream = this.fetchTeamAreaPathById(projectId, teamId, params);

        AzureRevResponseBean<AzureValueResponseBean<String>> result = MAPPER.readValue(stream, new TypeReference<AzureRevResponseBean<AzureValueResponseBean<String>>>() { });
        return result.getValues().get(0).getValue();
    }

    /**
     * Reads the WIQL text of a saved query. A null or empty reply from fetchWiqlByQueryIdStream
     * reaches MAPPER.readValue and fails there.
     */
    public String getWiqlByQueryId(String id, RestConnectionParams params) throws IOException, HttpRequestException {

        String stream = this.fetchWiqlByQueryIdStream(id, params);
        AzureWiqlResponseBean result = MAPPER.readValue(stream, AzureWiqlResponseBean.class);
        return result.getWiql();
    }

    /**
     * Returns the team's iterations as sprint beans and drops entries that AzureSprintDTO converts
     * to null. An empty or missing list gives an empty result.
     */
    public List<SprintInfoBean> getSearchSprintsByTeam(String projectId, String teamId, String searchTerm, RestConnectionParams params) throws HttpRequestException, IOException {

        String stream = this.fetchSprintsByTeamStream(projectId, teamId, params);

        AzureListResponseBean<AzureSprintDTO> envelope =
                MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureSprintDTO>>() {}).readValue(stream);

        List<AzureSprintDTO> sprints = envelope.getItems();
        if (sprints == null || sprints.isEmpty()) {
            return Collections.emptyList();
        }

        return sprints.stream()
                .map(AzureSprintDTO::toSprintInfoBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
    
    /**
     * Cap on the project pages read by getSearchProjects.
     */
    private static final int MAX_PROJECT_PAGE_REQUESTS = 80;

    /**
     * Matches project names case-insensitively by substring, using the root locale. A null term
     * becomes the empty needle, which every named project contains, so the first non-empty page is
     * returned whole.
     */
    public List<Project> getSearchProjects(String searchTerm, RestConnectionParams params) throws HttpRequestException, IOException {
        int skip = 0;
        int requests = 0;

        String needle = (searchTerm == null) ? "" : searchTerm.toLowerCase(Locale.ROOT);

        // At most MAX_PROJECT_PAGE_REQUESTS (80) pages of 20 projects, i.e. 1,600 projects, are scanned. The
        // first page with a match is returned by itself, so later matches are not included.
        while (requests < MAX_PROJECT_PAGE_REQUESTS) {
            requests++;

            String response = this.fetchProjectsStream(skip, params);

            AzureListResponseBean<AzureProjectsResponseBean> envelope = MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureProjectsResponseBean>>() { }).readValue(response);

            List<AzureProjectsResponseBean> page = envelope.getItems();
            // An empty or missing page marks the end of the project list and gives no result.
            if (page == null || page.isEmpty()) {
                return Collections.emptyList();
            }

            List<Project> matches = page.stream().filter(Objects::nonNull)
                    .filter(p -> p.getName() != null && p.getName().toLowerCase(Locale.ROOT).contains(needle))
                    .map(AzureProjectsResponseBean::toProject)
                    .collect(Collectors.toList());

            if (!matches.isEmpty()) {
                return matches;
            }

            //Advance by the page size requested in fetchProjectsStream.
            skip += 20;
        }

        // Reached only after all 80 pages held projects but none matched the term.
        log.error("getSearchProjects - max number of requests exceeded {}/{} of items not retrieved.", requests, MAX_PROJECT_PAGE_REQUESTS);
        return Collections.emptyList();
    }

    /**
     * Throws on every call, because queries are listed per project and this signature has no
     * project. getFiltersForAzureCloud takes one.
     */
    @Override
    public JiraCloudSearchFiltersResult getFiltersForJiraCloud(RestConnectionParams params, String searchTerm, int pageNumber) throws IOException, HttpRequestException {
        throw new IOException("Project ID is required to fetch queries in Azure DevOps.");
    }

    /**
     * Fetches the queries of one project and flattens them. Each top-level entry hands the shared
     * list to getNestedPublicQueries, and the gathered queries become filter beans. A null or
     * empty project makes fetchSearchQueriesStream throw IOException.
     */
    public JiraCloudSearchFiltersResult getFiltersForAzureCloud(String projectId, RestConnectionParams params, String searchTerm) throws IOException, HttpRequestException {
        
        String stream = this.fetchSearchQueriesStream(projectId, searchTerm, params);
        
        TypeReference<AzureListResponseBean<AzureCloudFilterDTO>> type = new TypeReference<>() { };
        AzureListResponseBean<AzureCloudFilterDTO> envelope = MAPPER.readerFor(type).readValue(stream);
        
        ArrayList<AzureCloudFilterDTO> queries = new ArrayList<>();
        for (AzureCloudFilterDTO filter : envelope.getItems()) {
            filter.getNestedPublicQueries(queries);
        }

        return new JiraCloudSearchFiltersResult(queries.stream().map(AzureCloudFilterDTO::toJiraCloudFieldBean).collect(Collectors.toList()), true);
    }

    /**
     * The filter id carries both the project and the query id. Without a project part, an empty
     * string is returned and no request is made.
     */
    @Override
    public String getNameOfFilterById(String filterId, RestConnectionParams params) throws IOException, HttpRequestException {

        AzureUtil.IdAndProjectId idAndProjectId = AzureUtil.extractIdAndProjectId(filterId);

        if (idAndProjectId.projectId != null) {
            String stream = fetchQueryByIdStream(idAndProjectId.id, idAndProjectId.projectId, params);

            AzureNameResponseBean resp = MAPPER.readValue(stream, AzureNameResponseBean.class);

            return resp.getName();
        }

        return "";
    }

    /**
     * Returns the caller's teams as board beans, all from one request. They are filtered by a
     * case-insensitive name substring when searchTerm is not blank, then sorted by name with null
     * names treated as empty.
     */
    @Override
    public SearchAgileBoardBeanResult getBoardsForJiraCloud(RestConnectionParams params, String searchTerm, Integer pageNumber)
            throws HttpRequestException, IOException {

        String stream = this.fetchTeamsStream(params);

        AzureListResponseBean<AzureTeamsResponseBean> envelope = MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureTeamsResponseBean>>() { }).readValue(stream);

        List<AgileBoardBean> boards = envelope.getItems().stream().map(AzureTeamsResponseBean::toAgileBoardBean).collect(Collectors.toList());

        List<AgileBoardBean> filtered = (searchTerm == null || searchTerm.isBlank())
                ? boards : boards.stream().filter(b -> b.getName() != null && b.getName().toLowerCase().contains(searchTerm.toLowerCase())).collect(Collectors.toList());

        List<AgileBoardBean> sorted = filtered.stream().sorted(Comparator.comparing(
                        b -> Optional.ofNullable(b.getName()).orElse(""), String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());

        return new SearchAgileBoardBeanResult(sorted, true);
    }

    /**
     * Loads all teams through getBoardsForJiraCloud and compares the numeric board id with each
     * bean's id parsed as an Integer. No match gives an empty name.
     */
    @Override
    public String getNameOfBoardById(Integer boardId, RestConnectionParams params) throws HttpRequestException, IOException {
        List<AgileBoardBean> boards = this.getBoardsForJiraCloud(params, "", 0).boards;

        AgileBoardBean board = boards.stream().filter(b -> Objects.equals(boardId, Integer.valueOf(b.getId())))
                .findFirst().orElse(null);

        return (board != null) ? board.getName() : "";
    }

    /**
     * Every board is reported as the Azure board type, without a request.
     */
    @Override
    public JiraBoardType getTypeOfAgileBoard(int boardId, RestConnectionParams params)
            throws IOException, HttpRequestException {

        return JiraBoardType.AZURE_BOARD;
    }

    /**
     * Fetches one board and stamps it with the project and team ids used for the request. A null
     * reply becomes a RuntimeException naming the board id.
     */
    public AzureInternalBoard getInternalBoardById(String projectId, String teamId, String boardId, RestConnectionParams params) throws HttpRequestException, IOException {

        String stream = this.fetchInternalBoardById(projectId, teamId, boardId, params);

        if (stream == null) { //Maybe resource is not accessible 
            throw new RuntimeException("Access Denied: The current account does not have permission to view data for this Azure DevOps shared board. Please check your project permissions. (Board ID: " + boardId + ")");
        }
        AzureInternalBoard board = MAPPER.readerFor(new TypeReference<AzureInternalBoard>() {}).readValue(stream);

        // The ids come from the request, so the returned board carries them for later lookups.
        board.setProjectId(projectId);
        board.setTeamId(teamId);
        
        return board;
    }

    /**
     * Makes one list request and then one detail request per board, so a team with 3 boards costs
     * 4 calls. Boards are returned in list order with full columns.
     */
    public List<AzureInternalBoard> getInternalBoardsByTeamId(String projectId, String teamId, RestConnectionParams params) throws HttpRequestException, IOException {

        String stream = this.fetchInternalBoardsByTeamIdStream(projectId, teamId, params);

        AzureListResponseBean<AzureInternalBoard> envelope =
                MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureInternalBoard>>() {}).readValue(stream);

        ArrayList<AzureInternalBoard> internalBoardsUpdated = new ArrayList<>();

        for (AzureInternalBoard board : envelope.getItems()) {
            internalBoardsUpdated.add(this.fetchFullBoardDetails(projectId, teamId, board.getId(), params));
        }

        return internalBoardsUpdated;
    }

    /**
     * Same as getInternalBoardById but without the null check. It is used per board when a team's
     * boards are listed.
     */
    private AzureInternalBoard fetchFullBoardDetails(String projectId, String teamId, String boardId, RestConnectionParams params) throws HttpRequestException, IOException {
        String stream = this.fetchInternalBoardById(projectId, teamId, boardId, params);
        AzureInternalBoard board = MAPPER.readerFor(AzureInternalBoard.class).readValue(stream);
        board.setProjectId(projectId);
        board.setTeamId(teamId);
        return board;
    }

    /**
     * Maps each board column name to the ids of the statuses its state mappings point to, across
     * the team's boards or the one board in the computed id.
     */
    @Override
    public LinkedHashMap<String, List<Integer>> getColumnsOfBoardWithTheirMappedStatuses(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws HttpRequestException, IOException {

        String computedId = dataSourceInfoBean.getTeamId();

        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(computedId);
        ArrayList<AzureInternalBoard> internalBoards = new ArrayList<>();

        // A computed id without a board part reads every board of the team; otherwise only that
        // board is read.
        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            internalBoards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            internalBoards.add(this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params));
        }

        LinkedHashMap<String, List<Integer>> result = new LinkedHashMap<>();
        // Statuses are loaded once for the project and then matched to state mappings by name,
        // ignoring case.
        List<JiraStatusBean> allStatuses = this.getAllStatuses(finalComputedId.projectId, params);

        for (AzureInternalBoard board : internalBoards) {
            if (board == null) continue;
            
            List<AzureInternalBoardColumn> columns = board.getColumns();
            if (columns == null) continue;
            
            for (AzureInternalBoardColumn column : columns) {
                if (column == null) continue;
                
                String columnName = column.getName();
                // Columns with the same name on different boards share one list, kept in
                // first-seen order.
                List<Integer> ids = result.computeIfAbsent(columnName, k -> new ArrayList<>());
                
                Map<String, String> stateMappings = column.getStateMappings();
                if (stateMappings != null && !stateMappings.isEmpty()) {
                    // Each mapping value is a state name and maps to the first status with that
                    // name. Ids already in the column's list are not added again, so a column
                    // mapping both Bug and Task to Active adds the Active id once.
                    for(String mappingValue : stateMappings.values()) {
                        Integer statusId = allStatuses.stream().filter(status -> status.getName().equalsIgnoreCase(mappingValue))
                                .map(JiraStatusBean::getId).findFirst().orElse(null);
                        if (statusId != null && !ids.contains(statusId)) {
                            ids.add(statusId);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the ordered column list a board gadget shows, with item limits and mapped status ids,
     * from the boards of a computed id.
     */
    public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(String computedId, boolean includeToDo, boolean includeDone, RestConnectionParams params) throws IOException, HttpRequestException {

        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(computedId);
        ArrayList<AzureInternalBoard> boards = new ArrayList<>();

        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            boards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            boards.add(this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params));
        }

        List<JiraStatusBean> allStatuses = this.getAllStatuses(finalComputedId.projectId, params);

        LinkedHashMap<String, AgileBoardColumnBean> mapResult = new LinkedHashMap<>();

        // With includeToDo false, the first column of each board is skipped and a single empty
        // Backlog entry is put first.
        if (!includeToDo) {
            mapResult.put("Backlog", new AgileBoardColumnBean("Backlog", null, null, new ArrayList<>()));
        }
        
        for (AzureInternalBoard board : boards) {
            List<AzureInternalBoardColumn> columns = board.getColumns();
            // endIndex drops each board's last column when includeDone is false. Example: columns
            // New, Active, Resolved, Closed with both flags false give Backlog, Active, Resolved
            // and the final Done.
            int endIndex = (includeDone) ? columns.size() : columns.size() - 1;

            for (int index = includeToDo ? 0 : 1; index < endIndex; index++) {
                AzureInternalBoardColumn column = columns.get(index);
                
                AgileBoardColumnBean agileBoardColumnBean = new AgileBoardColumnBean(column.getName(), null, null, new ArrayList<>());
                agileBoardColumnBean.setMin(null);
                // An item limit of 0 or less means no limit, so max stays null.
                agileBoardColumnBean.setMax(column.getItemLimit() > 0 ? column.getItemLimit() : null);

                ArrayList<Integer> columnStatusesList = new ArrayList<>();
                
                Map<String, String> stateMappings = column.getStateMappings();
                if (stateMappings != null && !stateMappings.isEmpty()) {
                    for (String mappingValue : stateMappings.values()) {
                        JiraStatusBean matchedStatus = null;
                        
                        for (JiraStatusBean status : allStatuses) {
                            if (status.getName().equalsIgnoreCase(mappingValue)) {
                                matchedStatus = status;
                                break;
                            }
                        }

                        if (matchedStatus != null) {
                            columnStatusesList.add(matchedStatus.getId());
                        }
                    }
                    // Set only when the column has state mappings; otherwise the bean keeps the
                    // empty list it was built with.
                    agileBoardColumnBean.setMappedStatusIds(columnStatusesList);
                }
                
                // A column name already seen on an earlier board is replaced and keeps its first
                // position in the LinkedHashMap.
                mapResult.put(agileBoardColumnBean.getName(), agileBoardColumnBean);
            }
        }
        
        // A Done entry is always put last. If a board column is also named Done, that entry is
        // replaced by this empty one and stays at its earlier position.
        mapResult.put("Done", new AgileBoardColumnBean("Done", null, null, new ArrayList<>()));

        return mapResult;
    }

    @Override
    public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(DataSourceInfoBean dataSourceInfoBean,
            boolean includeToDo, boolean includeDone, RestConnectionParams params) throws IOException, HttpRequestException {

        // Reads the board columns of the data source's team computed id.
        return this.getColumnsOfBoardWithFullConfiguration(dataSourceInfoBean.getTeamId(), includeToDo, false, params);
    }

    /**
     * Returns the distinct statuses of one project. The argument is reduced to a project by
     * AzureUtil.extractProjectFromString, and a null reply gives an empty list.
     */
    @Override
    public List<JiraStatusBean> getAllStatuses(String projectIdOrName, RestConnectionParams params) throws IOException, HttpRequestException {

        String projectId = AzureUtil.extractProjectFromString(projectIdOrName);
        LinkedHashMap<String, JiraStatusBean> result = new LinkedHashMap<>();

        String stream = this.fetchStatusesStream(projectId, params);
        
        if (stream == null) {
            return Collections.emptyList();
        }

        // The reply nests states inside work item types, hence the list of lists.
        TypeReference<?> typeRef = new TypeReference<AzureListResponseBean<AzureListResponseBean<AzureStatusDTO>>>() { };
        AzureListResponseBean<AzureListResponseBean<AzureStatusDTO>> values = MAPPER.readerFor(typeRef).readValue(stream);

        for (AzureListResponseBean<AzureStatusDTO> outer : values.getItems()) {
            for (AzureStatusDTO item : outer.getItems()) {
                // putIfAbsent keeps the first status with a given name, so a state shared by Bug
                // and Task yields one bean: the one from the type that comes first in the reply.
                result.putIfAbsent(item.getName(), item.toJiraStatusBean());
            }
        }

        return new ArrayList<>(result.values());
    }

    /**
     * Collects statuses over getSearchProjects(null), which returns only the first non-empty page,
     * so at most 20 projects are covered. It makes one request per project and deduplicates names
     * first-wins.
     */
    @Override
    public List<JiraStatusBean> getAllStatuses(RestConnectionParams params) throws IOException, HttpRequestException {
        List<String> projects = this.getSearchProjects(null, params).stream().map(Project::getId).collect(Collectors.toList());

        LinkedHashMap<String, JiraStatusBean> result = new LinkedHashMap<>();
        for (String projectId : projects) {
            for (JiraStatusBean s : this.getAllStatuses(AzureUtil.extractProjectId(projectId), params)) {
                result.putIfAbsent(s.getName(), s);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Team sources read the team's project, query sources the query's project, and any other type
     * reads the organization-wide list.
     */
    @Override
    public List<JiraStatusBean> getAllStatuses(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        if(dataSourceInfoBean.getType() == DataSourceType.AZURE_TEAM) {
            return this.getAllStatuses(dataSourceInfoBean.getTeamId(), params);
        }
        else if(dataSourceInfoBean.getType() == DataSourceType.AZURE_QUERY) {
            return this.getAllStatuses(dataSourceInfoBean.getQueryId(), params);
        } else {
            return this.getAllStatuses(params);
        }
    }

    /**
     * A status matches when its category string equals the enum's toString; null statuses are
     * skipped.
     */
    private ArrayList<Integer> filterStatusesByCategory(List<JiraStatusBean> statuses, AzureStatusCategory category) {

        ArrayList<Integer> ids = new ArrayList<>();

        for (JiraStatusBean status : statuses) {
            if (status != null && category.toString().equals(status.getCategory())) {
                ids.add(status.getId());
            }
        }

        return ids;
    }

    /**
     * Category filter applied to the statuses of one project.
     */
    private ArrayList<Integer> getIdOfStatusForProject(AzureStatusCategory category, String projectId, RestConnectionParams params) throws IOException, HttpRequestException {

        return filterStatusesByCategory(getAllStatuses(projectId, params), category);
    }

    /**
     * Linear search over getAllStatuses(params), so each call costs the project and status
     * requests. Returns null when no id matches.
     */
    @Override
    public JiraStatusBean getStatusById(Integer statusId, RestConnectionParams params) throws IOException, HttpRequestException {
        for (JiraStatusBean status : this.getAllStatuses(params)) {
            if (status != null && Objects.equals(status.getId(), statusId)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Ids are compared as strings with String.valueOf of each status id, so an id given with
     * leading zeros does not match.
     */
    @Override
    public List<JiraStatusBean> getStatusesForWallboardGadget(List<String> statusIds, RestConnectionParams params, boolean isCloudEnvironment) throws IOException, HttpRequestException {

        List<JiraStatusBean> result = new ArrayList<>();

        for (JiraStatusBean s : this.getAllStatuses(params)) {
            if (statusIds.contains(String.valueOf(s.getId()))) {
                result.add(s);
            }
        }

        return result;
    }

    /**
     * Done ids come from the category of every status of the data source, not from board columns.
     */
    @Override
    public ArrayList<Integer> getIdOfDoneStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        return AzureUtil.getStatusesByCategory(AzureStatusCategory.DONE, getAllStatuses(dataSourceInfoBean, params)).stream().map(JiraStatusBean::getId)
                .map(Integer::valueOf).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
        return AzureUtil.getStatusesByCategory(AzureStatusCategory.IN_PROGRESS, getAllStatuses(dataSourceInfoBean, params)).stream()
                .map(JiraStatusBean::getId).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Only states mapped to the board's columns count, and each must match a status by exact,
     * case-sensitive name whose category is IN_PROGRESS. A null team id gives an empty list, and
     * the HashSet leaves the result order undefined.
     */
    @Override
    public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params, boolean syncWithBoard) throws IOException, HttpRequestException {

        String teamId = dataSourceInfoBean.getTeamId();
        
        if (teamId == null) {
            return new ArrayList<>();
        }
    
        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(teamId);
        ArrayList<AzureInternalBoard> boards = new ArrayList<>();
        List<JiraStatusBean> allStatuses = this.getAllStatuses(dataSourceInfoBean, params);
        
        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            boards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            AzureInternalBoard exactBoard = this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params);
            boards.add(exactBoard);
        }

        Set<Integer> results = new HashSet<>();
    
        for (AzureInternalBoard board : boards) {
            List<AzureInternalBoardColumn> columns = board.getColumns();
            for (AzureInternalBoardColumn column : columns) {
                if (column == null) continue; 

                Collection<String> stateMappings = column.getStateMappings().values();
    
                for (String s : stateMappings) {
                    allStatuses.stream().filter(state -> state.getName().equals(s) && state.getCategory().equals(AzureStatusCategory.IN_PROGRESS.toString()))
                            .findFirst().ifPresent(state -> results.add(state.getId()));
                }
            }
        }
    
        return new ArrayList<>(results);
    }

    /**
     * Collects the states mapped to the columns of type incoming, on the computed id's board or on
     * every board of the team. A null team id gives an empty list.
     */
    @Override
    public ArrayList<Integer> getIdOfNewStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException{
    
        String teamId = dataSourceInfoBean.getTeamId();
        
        if (teamId == null) {
            return new ArrayList<>();
        }

        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(teamId);
        ArrayList<AzureInternalBoard> boards = new ArrayList<>();
        
        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            boards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            AzureInternalBoard exactBoard = this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params);
            boards.add(exactBoard);
        }
    
        Set<Integer> results = new HashSet<>();

        for (AzureInternalBoard board : boards) {
            List<AzureInternalBoardColumn> columns = board.getColumns();
            for (AzureInternalBoardColumn column : columns) {

                if (column == null) continue; //This is to prevent some null entries
                
                String columnType = column.getColumnType();
                
                // A column's type marks the board stage; the ids are those of the states mapped to
                // the column, as statuses take their id from their name.
                if(columnType.equals("incoming")) {
                    column.getStateMappings().values().forEach(state -> results.add(Util.convertStringToInt(state)));
                }
            }
        }
        return new ArrayList<>(results);
    
    }

    /**
     * Same walk as getIdOfNewStatusesForAgileBoard, but collects the columns of type inProgress.
     */
    @Override
    public ArrayList<Integer> getIdOfInProgressStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException{

        String teamId = dataSourceInfoBean.getTeamId();
        
        if (teamId == null) {
            return new ArrayList<>();
        }
        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(teamId);
        ArrayList<AzureInternalBoard> boards = new ArrayList<>();

        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            boards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            AzureInternalBoard exactBoard = this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params);
            boards.add(exactBoard);
        }

        Set<Integer> results = new HashSet<>();

        for (AzureInternalBoard board : boards) {
            List<AzureInternalBoardColumn> columns = board.getColumns();
            for (AzureInternalBoardColumn column : columns) {

                if (column == null) continue;
                
                String columnType = column.getColumnType();
                
                if(columnType.equals("inProgress")) {
                    column.getStateMappings().values().forEach(state -> results.add(Util.convertStringToInt(state)));
                }
            }
        }
        return new ArrayList<>(results);
    
    }

    /**
     * Same walk as getIdOfNewStatusesForAgileBoard, but collects the columns of type outgoing.
     */
    @Override
    public ArrayList<Integer> getIdOfDoneStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException{

        String teamId = dataSourceInfoBean.getTeamId();
        
        if (teamId == null) {
            return new ArrayList<>();
        }

        AzureUtil.AzureComputedId finalComputedId = AzureUtil.AzureComputedId.constructFromString(teamId);
        ArrayList<AzureInternalBoard> boards = new ArrayList<>();

        if (finalComputedId.boardId == null || finalComputedId.boardId.isBlank()) {
            boards.addAll(this.getInternalBoardsByTeamId(finalComputedId.projectId, finalComputedId.teamId, params));
        } else {
            AzureInternalBoard exactBoard = this.getInternalBoardById(finalComputedId.projectId, finalComputedId.teamId, finalComputedId.boardId, params);
            boards.add(exactBoard);
        }
        Set<Integer> results = new HashSet<>();

        for (AzureInternalBoard board : boards) {
            List<AzureInternalBoardColumn> columns = board.getColumns();
            for (AzureInternalBoardColumn column : columns) {

                if (column == null) continue;
                
                String columnType = column.getColumnType();
                
                if(columnType.equals("outgoing")) {
                    column.getStateMappings().values().forEach(state -> results.add(Util.convertStringToInt(state)));
                }
            }
        }
        return new ArrayList<>(results);
    
    }

    /**
     * Reads the item's updates and converts each into a JSON change entry. A missing or empty list
     * gives an empty result.
     */
    @Override
    public List<JSONObject> getChangeLogForIssue(String issueKey, RestConnectionParams params) throws IOException, HttpRequestException {

        String stream = this.fetchChangeLogStream(issueKey, params);

        TypeReference<AzureListResponseBean<AzureChangeLogBean>> type = new TypeReference<>() { };

        AzureListResponseBean<AzureChangeLogBean> envelope = MAPPER.readerFor(type).readValue(stream);

        List<AzureChangeLogBean> values = (envelope != null) ? envelope.getItems() : null;

        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }

        List<JSONObject> result =
                values.stream().filter(Objects::nonNull).map(AzureChangeLogBean::ToJsonObject).collect(Collectors.toList());

        // Revision-built history in recalculateIssuesWithHistory also passes through
        // prepareChangeHistory before the issues use it.
        return AzureUtil.prepareChangeHistory(result);
    }

    /**
     * Rebuilds each issue's change history from revisions and replays it on the issue. It works
     * per project and per work item type, then merges in board-column moves and marks the issues
     * whose history was read.
     */
    public void recalculateIssuesWithHistory(List<IssueInfoBean> issues, CalculationFieldBean calculationFieldInfo, RestConnectionParams params) throws HttpRequestException, IOException {

        if (issues == null || issues.isEmpty()) {
            return;
        }

        // Issues are grouped into plans per project. Each plan maps a work item type to its
        // targets, item id to the revision to read up to, and to an earliest date.
        List<AzureProjectPlanBean> plans = AzureProjectPlanBean.fromIssues(issues);
        
        int tasks = 0;
        for (AzureProjectPlanBean plan : plans) {
            tasks += plan.getTypesTargets().size();
        }
        // No targets in any plan means there is nothing to fetch, and the issues are left
        // unchanged.
        if (tasks == 0) {
            return;
        }

        List<AzureFieldsResponseBean> combined = new ArrayList<>();
        // Board columns as change-log entries for items read via Analytics.
        Map<Integer, List<AzureChangeLogBean>> boardColumnChangeLog = new HashMap<>();

        for (AzureProjectPlanBean plan : plans) {
            // The project is URL-encoded once here; the fetch paths below append it to URLs as
            // given.
            String project = Util.encodeUrl(plan.getProject());
            
            for (String type : plan.getTypesTargets().keySet()) {

                String earliest = plan.getEarliestPerType().get(type);
                Map<String, Integer> targets = plan.getTypesTargets().get(type);

                RevisionsFetchResult result = getAllFieldsFromRevisions(earliest, type, project, targets, calculationFieldInfo, params);
                combined.addAll(result.fields);
                // Board-column entries from several types of one project are merged per work item.
                result.boardColumnChangeLog.forEach((workItemId, entries) -> boardColumnChangeLog.computeIfAbsent(workItemId, k -> new ArrayList<>()).addAll(entries));
            }
        }

        // Revision snapshots become per-item change entries, copied into a mutable map so that
        // merged lists can replace entries.
        HashMap<Integer, List<AzureChangeLogBean>> stateHistoryById = new HashMap<>(getAllFieldsGroupedFromRevision(combined));
        // Items with board-column history get their state entries and column entries merged and
        // sorted by created time, parsed as a Joda date. Missing or unparsable times sort last,
        // and because List.sort is stable, such entries keep their relative order.
        boardColumnChangeLog.forEach((workItemId, entries) -> {
            List<AzureChangeLogBean> merged = new ArrayList<>(stateHistoryById.getOrDefault(workItemId, Collections.emptyList()));
            merged.addAll(entries);
            merged.sort(Comparator.comparing(b -> {
                try { return b.created != null ? org.joda.time.DateTime.parse(b.created) : null; } catch (Exception e) { return null; }
            }, Comparator.nullsLast(Comparator.naturalOrder())));
            stateHistoryById.put(workItemId, merged);
        });

        for (IssueInfoBean issue : issues) {
            // An item with a revision count below 1 is recalculated with an empty change log and
            // marked as fully read, without a lookup.
            if(issue.getRevisions() < 1) {
                issue.recalculateBasedOnCompleteChangeLog(Collections.emptyList(), null, null);
                issue.setAllChangeLogReadWithIssueData(true);
                continue;
            }

            Integer id = Util.safelyParseInteger(issue.getId());
            // Issues whose id is not an integer, or that have no collected history, are left as
            // they were and are not marked as fully read.
            if (id == null) {
                continue;
            }

            List<AzureChangeLogBean> history = stateHistoryById.getOrDefault(id, Collections.emptyList());

            if (history.isEmpty()) {
                continue;
            }

            // Entries go through the same JSON conversion and AzureUtil.prepareChangeHistory as
            // getChangeLogForIssue.
            List<JSONObject> payloadRaw = history.stream().map(AzureChangeLogBean::ToJsonObject).collect(Collectors.toList());
            List<JSONObject> payload = AzureUtil.prepareChangeHistory(payloadRaw);

            issue.recalculateBasedOnCompleteChangeLog(payload, null, null);
            issue.setAllChangeLogReadWithIssueData(true);
        }
    }

    /**
     * Pairs the revision snapshots of one project and type with their board-column entries. The
     * Analytics path can fill both; the per-item fallbacks leave the map empty.
     */
    private static final class RevisionsFetchResult {
        final List<AzureFieldsResponseBean> fields;
        // workItemId -> board-column-derived change-log entries (only populated on the Analytics path)
        final Map<Integer, List<AzureChangeLogBean>> boardColumnChangeLog;

        RevisionsFetchResult(List<AzureFieldsResponseBean> fields, Map<Integer, List<AzureChangeLogBean>> boardColumnChangeLog) {
            this.fields = fields;
            this.boardColumnChangeLog = boardColumnChangeLog;
        }
    }

    /**
     * An empty or null target returns an empty result without any request. Otherwise the Analytics
     * path is taken, which falls back to per-item reads itself.
     */
    private RevisionsFetchResult getAllFieldsFromRevisions(String createDate, String issuesTypesString, String project, Map<String, Integer> target, CalculationFieldBean calculationFieldInfo, RestConnectionParams params)
            throws IOException, HttpRequestException {

        if (target == null || target.isEmpty()) {
            return new RevisionsFetchResult(List.of(), Collections.emptyMap());
        }

        return getFieldsFromRevisionsViaAnalytics(createDate, issuesTypesString, project, target, calculationFieldInfo, params);
    }

    /**
     * Reads each item's full revision list through REST, one request per item, and keeps revisions
     * up to that item's target. Blank replies are skipped.
     */
    private List<AzureFieldsResponseBean> getFieldsFromRevisionsIndividually(String project, Map<String, Integer> target, RestConnectionParams params) throws IOException, HttpRequestException {
        ArrayList<AzureFieldsResponseBean> collected = new ArrayList<>(target.size());
        for (Map.Entry<String, Integer> entry : target.entrySet()) {
            String id = entry.getKey();
            Integer targetRev = entry.getValue();

            String stream = this.fetchWorkItemRevisionsStream(project, id, params);
            if (stream == null || stream.isBlank()) continue;

            AzureListResponseBean<AzureRevisionResponseBean> envelope =
                    MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureRevisionResponseBean>>() {}).readValue(stream);

            for (AzureRevisionResponseBean revision : envelope.getItems()) {
                // Revisions after the target are dropped, as are revisions without a number when a
                // target is set; a null target keeps all. Example: target 3 with revisions 1 to 5
                // keeps 1, 2 and 3.
                if (targetRev != null && (revision.getRev() == null || revision.getRev() > targetRev)) continue;

                AzureFieldsResponseBean tempFields = revision.getFields();
                // The item id is copied from the revision onto its fields so that
                // getAllFieldsGroupedFromRevision can group by it.
                tempFields.setId(revision.getId());
                collected.add(tempFields);
            }
        }
        log.debug("workitems/revisions individually for project {} returned {} revisions for {} items", project, collected.size(), target.size());
        return collected;
    }

    /**
     * project arrives already URL-encoded from recalculateIssuesWithHistory; workItemId is
     * appended as given.
     */
    protected String fetchWorkItemRevisionsStream(String project, String workItemId, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = project + "/_apis/wit/workitems/" + workItemId + "/revisions";
        return this.callApiGet(url, params);
    }

    /**
     * REST reference names paired with Analytics property names. resolveAnalyticsFieldSelection
     * only checks the keys: a calculation field listed here adds nothing to the Analytics $select.
     */
    private static final Map<String, String> ANALYTICS_NATIVE_FIELD_MAP = Map.ofEntries(
            Map.entry("System.Id", "WorkItemId"),
            Map.entry("System.Rev", "Revision"),
            Map.entry("System.ChangedDate", "ChangedDate"),
            Map.entry("System.CreatedDate", "CreatedDate"),
            Map.entry("System.State", "State"),
            Map.entry("System.WorkItemType", "WorkItemType"),
            Map.entry("System.Title", "Title"),
            Map.entry("Microsoft.VSTS.Common.Priority", "Priority"),
            Map.entry("Microsoft.VSTS.Scheduling.StoryPoints", "StoryPoints"),
            Map.entry("Microsoft.VSTS.Scheduling.OriginalEstimate", "OriginalEstimate"),
            Map.entry("Microsoft.VSTS.Scheduling.RemainingWork", "RemainingWork"),
            Map.entry("Microsoft.VSTS.Scheduling.CompletedWork", "CompletedWork"),
            Map.entry("System.Parent", "ParentWorkItemId"),
            Map.entry("System.AreaPath", "AreaPath")
    );

    /**
     * Raised for a calculation field with no Analytics property mapping; the message is the field
     * id. getFieldsFromRevisionsViaAnalytics catches it and reads revisions per item.
     */
    private static final class UnsupportedAnalyticsFieldException extends Exception {
        UnsupportedAnalyticsFieldException(String field) {
            super(field);
        }
    }

    /**
     * The extra calculation field for the Analytics query. The reference name is the key under
     * which the value is stored in the converted fields; the OData property is used in $select and
     * to read the value back. Both null means nothing extra is selected.
     */
    private static final class AnalyticsFieldSelection {
        final String extraFieldReferenceName;
        final String extraFieldODataProperty;

        AnalyticsFieldSelection(String extraFieldReferenceName, String extraFieldODataProperty) {
            this.extraFieldReferenceName = extraFieldReferenceName;
            this.extraFieldODataProperty = extraFieldODataProperty;
        }
    }

    /**
     * A null calculation field, or one that resolves to null or to a native field, selects nothing
     * extra.
     */
    private AnalyticsFieldSelection resolveAnalyticsFieldSelection(CalculationFieldBean calculationFieldInfo) throws UnsupportedAnalyticsFieldException {
        if (calculationFieldInfo == null) {
            return new AnalyticsFieldSelection(null, null);
        }

        // The stored calculation field id passes through AzureUtil.rollbackField and then
        // availableField before it is matched.
        String fieldId = AzureUtil.availableField(AzureUtil.rollbackField(calculationFieldInfo.getCalculationFieldId()));
        if (fieldId == null || ANALYTICS_NATIVE_FIELD_MAP.containsKey(fieldId)) {
            return new AnalyticsFieldSelection(null, null);
        }

        // Only a single Custom.* field is mapped: the prefix becomes Custom_ and inner dots become
        // underscores, so Custom.Risk.Score is selected as Custom_Risk_Score. A comma-joined list
        // or any other namespace throws.
        if (!fieldId.contains(",") && fieldId.startsWith("Custom.")) {
            String odataProperty = "Custom_" + fieldId.substring("Custom.".length()).replace(".", "_");
            return new AnalyticsFieldSelection(fieldId, odataProperty);
        }

        throw new UnsupportedAnalyticsFieldException(fieldId);
    }

    /**
     * Reads revisions through Analytics for one project and type and rebuilds board-column history
     * for the items it covered. Items Analytics left short are read per item, and an unmappable
     * field or any Analytics failure sends the whole target to per-item reads.
     */
    private RevisionsFetchResult getFieldsFromRevisionsViaAnalytics(String createDate, String issuesTypesString,
                                                                     String project, Map<String, Integer> target,
                                                                     CalculationFieldBean calculationFieldInfo,
                                                                     RestConnectionParams params)
            throws IOException, HttpRequestException {
        AnalyticsFieldSelection selection;
        try {
            selection = this.resolveAnalyticsFieldSelection(calculationFieldInfo);
        } catch (UnsupportedAnalyticsFieldException e) {
            //A field without a known Analytics mapping is read through the per-item REST API instead.
            log.debug("getFieldsFromRevisionsViaAnalytics - field {} has no known Analytics mapping, using individual fetch for {}/{}.", e.getMessage(), project, issuesTypesString);
            return new RevisionsFetchResult(this.getFieldsFromRevisionsIndividually(project, target, params), Collections.emptyMap());
        }

        try {
            AnalyticsQueryResult queryResult = this.queryAnalyticsWorkItemRevisions(project, target, selection, params);
            List<AzureFieldsResponseBean> collected = queryResult.collected;

            if (!queryResult.remaining.isEmpty()) {
                log.warn("getFieldsFromRevisionsViaAnalytics - {}/{} items not fully covered by Analytics for {}/{}, fetching them individually.", queryResult.remaining.size(), target.size(), project, issuesTypesString);

                //Drop any revision entries Analytics returned for the items that still need a full per-item sweep,
                //then replace them with the complete individual revision set.
                collected.removeIf(f -> f.getId() != null && queryResult.remaining.containsKey(String.valueOf(f.getId())));
                collected.addAll(this.getFieldsFromRevisionsIndividually(project, queryResult.remaining, params));
            }

            //Board-column history is rebuilt from WorkItemBoardSnapshot for the items Analytics covered.
            Map<String, Integer> analyticsCovered = new HashMap<>(target);
            // target is copied first, because removing keys through the key set of the original
            // would change the caller's map.
            analyticsCovered.keySet().removeAll(queryResult.remaining.keySet());

            // When nothing was covered, no snapshot request is made.
            Map<Integer, List<AzureChangeLogBean>> boardColumnChangeLog = analyticsCovered.isEmpty() ? Collections.emptyMap() : this.fetchBoardColumnChangeLog(createDate, project, analyticsCovered, params);

            log.debug("odata/WorkItemRevisions/{}/{} returned {} revisions", project, issuesTypesString, collected.size());
            return new RevisionsFetchResult(collected, boardColumnChangeLog);
        } catch (Exception e) {
            //Any Analytics failure falls back to the full per-item sweep.
            log.warn("getFieldsFromRevisionsViaAnalytics - Analytics fast path failed for {}/{} ({} items), falling back to individual fetch: {}",
                    project, issuesTypesString, target.size(), e.getMessage());
            return new RevisionsFetchResult(this.getFieldsFromRevisionsIndividually(project, target, params), Collections.emptyMap());
        }
    }

    /**
     * collected holds converted revision rows. remaining maps each id that was not fully covered
     * to its target revision, in the form getFieldsFromRevisionsIndividually takes.
     */
    private static final class AnalyticsQueryResult {
        final List<AzureFieldsResponseBean> collected;
        final Map<String, Integer> remaining;

        AnalyticsQueryResult(List<AzureFieldsResponseBean> collected, Map<String, Integer> remaining) {
            this.collected = collected;
            this.remaining = remaining;
        }
    }

    /**
     * Pages through the WorkItemRevisions entity set in id chunks, within a time budget. It keeps
     * rows up to each item's target and reports the items whose revision count fell short.
     */
    private AnalyticsQueryResult queryAnalyticsWorkItemRevisions(String project, Map<String, Integer> target, AnalyticsFieldSelection selection, RestConnectionParams params)
            throws IOException, HttpRequestException {

        // Revision numbers already taken per item, so a row repeated across pages is added only
        // once.
        Map<String, Set<Integer>> collectedRevsById = new HashMap<>();
        ArrayList<AzureFieldsResponseBean> collected = new ArrayList<>(target.size());

        ArrayList<String> ids = new ArrayList<>(target.keySet());
        String url = project + "/_odata/v4.0-preview/WorkItemRevisions";

        // WorkItemId and Revision match rows to targets; the other properties become the fields
        // written by toFieldsResponseBean.
        StringJoiner select = new StringJoiner(",")
                .add("WorkItemId")
                .add("Revision")
                .add("ChangedDate")
                .add("State")
                .add("Priority")
                .add("StoryPoints")
                .add("OriginalEstimate")
                .add("RemainingWork")
                .add("CompletedWork");
        if (selection.extraFieldODataProperty != null) {
            select.add(selection.extraFieldODataProperty);
        }

        TreeMap<String, String> baseQueryParams = new TreeMap<>();
        baseQueryParams.put("$select", select.toString());
        // ChangedBy is expanded with only UserName selected.
        baseQueryParams.put("$expand", "ChangedBy($select=UserName)");
        // Page size is 2000, and each page's $skip is page * 2000, so the fourth page of a chunk
        // (page 3) uses $skip=6000.
        baseQueryParams.put("$top", String.valueOf(2000));

        //Ids are chunked so that every request URL stays within the length limit.
        List<List<String>> idChunks = chunkIdsWithinAnalyticsUrlLimit(url, baseQueryParams, "$filter", "WorkItemId in (", ")", ids);

        //Time budget for the whole Analytics pass; items not covered in time are fetched individually.
        final long deadline = System.currentTimeMillis() + 20000L;

        chunkLoop:
        for (int chunkIndex = 0; chunkIndex < idChunks.size(); chunkIndex++) {
            // Checked before each chunk; once the budget is spent, the items of the unread chunks
            // end up in remaining.
            if (System.currentTimeMillis() >= deadline) {
                log.warn("queryAnalyticsWorkItemRevisions - time budget of {}ms exceeded after covering {}/{} chunks in {}, remaining revisions will be backfilled individually.", 20000L, chunkIndex, idChunks.size(), project);
                break;
            }

            List<String> chunk = idChunks.get(chunkIndex);
            TreeMap<String, String> queryParams = new TreeMap<>(baseQueryParams);
            // The filter lists the chunk's ids, for example WorkItemId in (7,9,12).
            queryParams.put("$filter", "WorkItemId in (" + String.join(",", chunk) + ")");

            boolean hasMore = true;
            int page = 0;
            while (hasMore) {
                // At most 25 pages, 50,000 rows, are read per chunk. Items whose rows lie beyond
                // that fall short and end up in remaining.
                if (page >= 25) {
                    log.warn("queryAnalyticsWorkItemRevisions - max number of Analytics pages exceeded for a chunk of {} items in {}, remaining revisions will be backfilled individually.", chunk.size(), project);
                    break;
                }
                if (System.currentTimeMillis() >= deadline) {
                    log.warn("queryAnalyticsWorkItemRevisions - time budget of {}ms exceeded mid-chunk for a chunk of {} items in {}, remaining revisions will be backfilled individually.", 20000L, chunk.size(), project);
                    // The labeled break leaves both loops, so later chunks are not queried and
                    // their items fall into remaining.
                    break chunkLoop;
                }

                TreeMap<String, String> pageQueryParams = new TreeMap<>(queryParams);
                pageQueryParams.put("$skip", String.valueOf(page * 2000));

                // callAnalyticsApiGet retries on 429 and lets other HTTP errors escape; the
                // caller's catch turns those into a full per-item sweep. A blank reply ends the
                // chunk.
                String stream = this.callAnalyticsApiGet(url, pageQueryParams, params);
                if (stream == null || stream.isBlank()) {
                    break;
                }

                AzureAnalyticsODataResponseBean<AzureAnalyticsWorkItemRevisionBean> envelope =
                        MAPPER.readerFor(new TypeReference<AzureAnalyticsODataResponseBean<AzureAnalyticsWorkItemRevisionBean>>() {}).readValue(stream);

                for (AzureAnalyticsWorkItemRevisionBean revision : envelope.getValue()) {
                    if (revision.getWorkItemId() == null || revision.getRevision() == null) {
                        continue;
                    }

                    String id = String.valueOf(revision.getWorkItemId());
                    Integer targetRev = target.get(id);
                    // A row is kept only for a requested item, at or below its target revision,
                    // and only the first time its revision number is seen. With target 5 for item
                    // 42, revisions 1 to 5 are kept and 6 and 7 are dropped.
                    if (targetRev != null && revision.getRevision() <= targetRev && collectedRevsById.computeIfAbsent(id, k -> new HashSet<>()).add(revision.getRevision())) {
                        collected.add(toFieldsResponseBean(revision, selection));
                    }
                }

                //More pages follow only while the response carries a nextLink.
                hasMore = envelope.getNextLink() != null && !envelope.getNextLink().isBlank();
                page++;
            }
        }

        // An item counts as covered only when the number of distinct revisions taken reaches its
        // target. With target 5 and revisions 1, 2, 4 and 5 taken, the item stays in remaining
        // with target 5.
        Map<String, Integer> remaining = new HashMap<>();
        for (Map.Entry<String, Integer> entry : target.entrySet()) {
            String id = entry.getKey();
            Integer targetRev = entry.getValue();
            Set<Integer> revs = collectedRevsById.get(id);
            if (revs == null || revs.size() < targetRev) {
                remaining.put(id, targetRev);
            }
        }

        return new AnalyticsQueryResult(collected, remaining);
    }

    //Packs ids into chunks whose estimated URL-encoded query-string length, with a worst-case $skip, stays within
    //the URL length budget.
    private static List<List<String>> chunkIdsWithinAnalyticsUrlLimit(
            String url,
            TreeMap<String, String> fixedQueryParams,
            String growingParamKey,
            String idsWrapperPrefix,
            String idsWrapperSuffix,
            List<String> ids
    ) {
        // The baseline prices every fixed parameter, a $skip of Integer.MAX_VALUE (10 digits) and
        // the growing parameter with an empty value. No real page skip can therefore push a
        // request past the estimate.
        TreeMap<String, String> paramsWithWorstCaseSkipAndEmptyGrowingParam = new TreeMap<>(fixedQueryParams);
        paramsWithWorstCaseSkipAndEmptyGrowingParam.put("$skip", String.valueOf(Integer.MAX_VALUE));
        paramsWithWorstCaseSkipAndEmptyGrowingParam.put(growingParamKey, "");
        int baselineLength = estimatedEncodedQueryStringLength(url, paramsWithWorstCaseSkipAndEmptyGrowingParam);
        // The wrapper text and the separators are measured in encoded form, as they appear in the
        // request.
        int wrapperLength = Util.encodeUrl(idsWrapperPrefix).length() + Util.encodeUrl(idsWrapperSuffix).length();
        int commaLength = Util.encodeUrl(",").length();
        // Budget, in characters, for the estimated URL plus query string.
        int budget = 2700;

        List<List<String>> chunks = new ArrayList<>();
        List<String> currentChunk = new ArrayList<>();
        int currentIdsLength = 0;
        // A chunk closes when the next id would push baseline + wrapper + ids past the budget. The
        // first id of a chunk is always taken, even if it alone is over budget, so every id lands
        // in some chunk. Example: with baseline plus wrapper at 2,600, 5-character ids and a
        // 3-character encoded comma, 12 ids take 5 + 8 × 11 = 93, and a 13th (101 > 100) starts a
        // new chunk.
        for (String id : ids) {
            int idLength = Util.encodeUrl(id).length();
            int additionalLength = idLength + (currentChunk.isEmpty() ? 0 : commaLength);
            if (!currentChunk.isEmpty() && baselineLength + wrapperLength + currentIdsLength + additionalLength > budget) {
                chunks.add(currentChunk);
                currentChunk = new ArrayList<>();
                currentIdsLength = 0;
            }
            currentChunk.add(id);
            currentIdsLength += idLength + (currentChunk.size() > 1 ? commaLength : 0);
        }

        // An empty id list yields no chunks and so no request.
        if (!currentChunk.isEmpty()) {
            chunks.add(currentChunk);
        }

        return chunks;
    }

    private static int estimatedEncodedQueryStringLength(String url, Map<String, String> queryParams) {
        // Sums the url, a '?', and key=value pairs joined by '&', with keys and values
        // URL-encoded. Url 'p/x' with the single pair a=b gives 3 + 1 + 3 = 7.
        int length = url.length() + 1; //url + '?'
        boolean first = true;
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            if (!first) length += 1; //'&'
            first = false;
            length += Util.encodeUrl(entry.getKey()).length() + 1 /* '=' */ + Util.encodeUrl(entry.getValue()).length();
        }

        return length;
    }

    /**
     * Writes an Analytics row under REST reference names and converts that map with Jackson. Rows
     * from both sources thus become the same bean type and are diffed alike in
     * getAllFieldsGroupedFromRevision.
     */
    private AzureFieldsResponseBean toFieldsResponseBean(AzureAnalyticsWorkItemRevisionBean r, AnalyticsFieldSelection selection) {

        Map<String, Object> raw = new HashMap<>();
        raw.put("System.Id", r.getWorkItemId());
        raw.put("System.Rev", r.getRevision());
        raw.put("System.State", r.getState());
        raw.put("System.ChangedDate", r.getChangedDate());
        raw.put("Microsoft.VSTS.Common.Priority", r.getPriority());
        raw.put("Microsoft.VSTS.Scheduling.StoryPoints", r.getStoryPoints());
        raw.put("Microsoft.VSTS.Scheduling.OriginalEstimate", r.getOriginalEstimate());
        raw.put("Microsoft.VSTS.Scheduling.CompletedWork", r.getCompletedWork());
        raw.put("Microsoft.VSTS.Scheduling.RemainingWork", r.getRemainingWork());
        // ChangedBy is stored as an object with a displayName key, like the REST identity shape,
        // and is left out when the row has no name.
        if (r.getChangedByDisplayName() != null) {
            raw.put("System.ChangedBy", Collections.singletonMap("displayName", r.getChangedByDisplayName()));
        }

        // The extra field is read from the row's custom properties under its OData name and stored
        // under its reference name; an absent property stores null.
        if (selection != null && selection.extraFieldReferenceName != null) {
            raw.put(selection.extraFieldReferenceName, r.getCustomFields().get(selection.extraFieldODataProperty));
        }

        return MAPPER.convertValue(raw, AzureFieldsResponseBean.class);
    }

    //Rebuilds board-column transitions from the Analytics WorkItemBoardSnapshot rows, grouped per item, day and
    //column: every change of column between consecutive rows becomes a System.BoardColumn change-log entry.
    private Map<Integer, List<AzureChangeLogBean>> fetchBoardColumnChangeLog(String createDate, String project, Map<String, Integer> target, RestConnectionParams params) throws IOException, HttpRequestException {

        // Snapshot rows per work item, gathered across chunks and pages before any history is
        // built.
        Map<Integer, List<AzureAnalyticsBoardSnapshotBean>> snapshotsById = new HashMap<>();
        ArrayList<String> ids = new ArrayList<>(target.keySet());
        String url = project + "/_odata/v4.0-preview/WorkItemBoardSnapshot";
        // createDate, when set, bounds the snapshots from below through DateValue ge and is
        // inserted into the OData text as given.
        String dateSuffix = (createDate != null && !createDate.isBlank()) ? " and DateValue ge " + createDate : "";

        TreeMap<String, String> baseQueryParams = new TreeMap<>();
        baseQueryParams.put("$top", String.valueOf(2000));

        //The date bound and groupby are part of the $apply suffix, so they are counted when chunking the ids.
        String idsWrapperSuffix = ")" + dateSuffix + ")/groupby((WorkItemId,DateValue,ColumnName))";
        List<List<String>> idChunks = chunkIdsWithinAnalyticsUrlLimit(url, baseQueryParams, "$apply", "filter(WorkItemId in (", idsWrapperSuffix, ids);

        for (int chunkIndex = 0; chunkIndex < idChunks.size(); chunkIndex++) {
            List<String> chunk = idChunks.get(chunkIndex);
            // Rows are grouped by item, day and column, so the reply holds one row for each
            // distinct column an item sat in on a given day.
            String apply = "filter(WorkItemId in (" + String.join(",", chunk) + ")" + dateSuffix + ")/groupby((WorkItemId,DateValue,ColumnName))";
            TreeMap<String, String> chunkQueryParams = new TreeMap<>(baseQueryParams);
            chunkQueryParams.put("$apply", apply);

            boolean hasMore = true;
            int page = 0;
            while (hasMore) {
                // Same 25-page cap as the revision query. Rows past it are not read, and no
                // fallback fills them.
                if (page >= 25) {
                    log.warn("fetchBoardColumnChangeLog - max number of Analytics pages exceeded for a chunk of {} items in {}.", chunk.size(), project);
                    break;
                }

                TreeMap<String, String> queryParams = new TreeMap<>(chunkQueryParams);
                queryParams.put("$skip", String.valueOf(page * 2000));

                // Errors other than throttling propagate. The catch in
                // getFieldsFromRevisionsViaAnalytics then moves the whole type to per-item reads,
                // without board columns.
                String stream = this.callAnalyticsApiGet(url, queryParams, params);
                if (stream == null || stream.isBlank()) {
                    break;
                }

                AzureAnalyticsODataResponseBean<AzureAnalyticsBoardSnapshotBean> envelope = MAPPER.readerFor(new TypeReference<AzureAnalyticsODataResponseBean<AzureAnalyticsBoardSnapshotBean>>() {}).readValue(stream);

                for (AzureAnalyticsBoardSnapshotBean snapshot : envelope.getValue()) {
                    if (snapshot.getWorkItemId() == null) {
                        continue;
                    }
                    snapshotsById.computeIfAbsent(snapshot.getWorkItemId(), k -> new ArrayList<>()).add(snapshot);
                }

                hasMore = envelope.getNextLink() != null && !envelope.getNextLink().isBlank();
                page++;
            }
        }

        Map<Integer, List<AzureChangeLogBean>> result = new HashMap<>();
        for (Map.Entry<Integer, List<AzureAnalyticsBoardSnapshotBean>> entry : snapshotsById.entrySet()) {
            List<AzureAnalyticsBoardSnapshotBean> snapshots = entry.getValue();
            // DateValue strings are sorted as text, with null dates last.
            snapshots.sort(Comparator.comparing(AzureAnalyticsBoardSnapshotBean::getDateValue, Comparator.nullsLast(String::compareTo)));

            String previousColumn = null;
            boolean first = true;
            List<AzureChangeLogBean> history = new ArrayList<>();
            for (AzureAnalyticsBoardSnapshotBean snapshot : snapshots) {
                String column = snapshot.getColumnName();
                // The first row opens the history when it names a column; later rows add an entry
                // only when the column differs. Example: D1 To Do, D2 To Do, D3 Doing give null to
                // To Do at D1 and To Do to Doing at D3.
                boolean changed = first ? column != null : !Objects.equals(previousColumn, column);
                if (changed) {
                    AzureChangeLogItemBean item = new AzureChangeLogItemBean();
                    item.from = first ? null : previousColumn;
                    item.to = column;

                    Map<String, AzureChangeLogItemBean> fields = new LinkedHashMap<>();
                    fields.put("System.BoardColumn", item);

                    AzureChangeLogBean entryLog = new AzureChangeLogBean();
                    // A row without a date is stamped with the current time.
                    entryLog.created = snapshot.getDateValue() != null ? snapshot.getDateValue() : Util.currentIsoTimestamp();
                    entryLog.items = fields;
                    history.add(entryLog);
                }
                previousColumn = column;
                first = false;
            }

            // Items whose rows never name a column get no entry in the map.
            if (!history.isEmpty()) {
                result.put(entry.getKey(), history);
            }
        }

        return result;
    }

    /**
     * Turns revision snapshots into change entries per item by diffing each revision's tracked
     * fields against the previous one. Null or empty input gives an empty map.
     */
    public Map<Integer, List<AzureChangeLogBean>> getAllFieldsGroupedFromRevision(List<AzureFieldsResponseBean> collected) {

        if (collected == null || collected.isEmpty()) {
            return Collections.emptyMap();
        }
        //Create for each id/task the changes
        Map<Integer, List<AzureChangeLogBean>> out = new LinkedHashMap<>();

        // Null entries and entries without an id are dropped, and grouping keeps the first-seen
        // order of ids.
        Map<Integer, List<AzureFieldsResponseBean>> byId = collected.stream().filter(Objects::nonNull).filter(f -> f.getId() != null).collect(Collectors.groupingBy(
                                AzureFieldsResponseBean::getId,
                                LinkedHashMap::new,
                                Collectors.toList())
        );

        for (var byIdEntry : byId.entrySet()) {
            Integer id = byIdEntry.getKey();
            List<AzureFieldsResponseBean> revs = byIdEntry.getValue();

            // Revisions are ordered by number, nulls last, so the diff runs oldest to newest
            // whatever order the sources returned them in.
            revs.sort(Comparator.comparing(AzureFieldsResponseBean::getRev, Comparator.nullsLast(Integer::compareTo)));

            Map<String, Object> prev = null;
            List<AzureChangeLogBean> history = new ArrayList<>();

            for (AzureFieldsResponseBean f : revs) {
                Map<String, Object> curr = snapshotTrackedFields(f);

                Map<String, AzureChangeLogItemBean> changed = new LinkedHashMap<>();

                if (prev == null) {
                    //First revision: every non-null value is recorded as set from nothing
                    for (Map.Entry<String, Object> currEntry : curr.entrySet()) {
                        String k = currEntry.getKey();
                        Object toVal = currEntry.getValue();
                        if (toVal != null) {
                            AzureChangeLogItemBean it = new AzureChangeLogItemBean();
                            it.from = null;
                            it.to = toVal;
                            changed.put(k, it);
                        }
                    }
                } else {
                    // Only keys of the current snapshot are compared, so a custom key present
                    // before but missing now reports nothing, while a value turning null is
                    // reported with to null. Example: State New to Active with Priority 2
                    // unchanged gives one item, System.State.
                    for (Map.Entry<String, Object> currEntry : curr.entrySet()) {
                        String k = currEntry.getKey();
                        Object toVal = currEntry.getValue();
                        Object fromVal = prev.get(k);
                        if (!Objects.equals(fromVal, toVal)) {
                            AzureChangeLogItemBean it = new AzureChangeLogItemBean();
                            it.from = fromVal;
                            it.to = toVal;
                            changed.put(k, it);
                        }
                    }
                }

                // A revision that changes no tracked value produces no entry.
                if (!changed.isEmpty()) {
                    AzureChangeLogBean changeLogEntry = new AzureChangeLogBean();
                    // created falls back to the current timestamp when a revision has no changed
                    // date.
                    changeLogEntry.created = f.getChangedDate() != null ? f.getChangedDate() : Util.currentIsoTimestamp();
                    changeLogEntry.setItems(changed);
                    history.add(changeLogEntry);
                }

                prev = curr;
            }
            // Each id gets a list, which may be empty.
            out.put(id, history);
        }

        return out;
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilter(String baseJQL, CalculationFieldBean calculationFieldInfo,
                                                         boolean isIssueTypeInfoNeeded, boolean isParentInfoNeeded,
                                                         List<String> listExtraFieldIDs, String extraFieldName,
                                                         boolean isCloudEnvironment, RestConnectionParams params)
                                                               throws IOException, HttpRequestException {
        // Delegates with includeHistory set to true.
        return this.getIssueDetailsFromFilter(baseJQL, calculationFieldInfo, isIssueTypeInfoNeeded, isParentInfoNeeded, listExtraFieldIDs, extraFieldName, isCloudEnvironment, true, params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilter(String baseJQL, CalculationFieldBean calculationFieldInfo,
                                                         boolean isIssueTypeInfoNeeded, boolean isParentInfoNeeded,
                                                         List<String> listExtraFieldIDs, String extraFieldName,
                                                         boolean isCloudEnvironment, boolean includeHistory, RestConnectionParams params)
            throws IOException, HttpRequestException {

        // Normalizes the WIQL, loads the matching items in batches, applies the calculation field
        // and, when includeHistory is set, rebuilds each item's history from revisions.
        String normalizedJQL = AzureUtil.normalizeWIQLString(baseJQL);

        // extraFieldName is passed on as the extraFields argument of getIssuesFromIds.
        List<IssueInfoBean> result = this.getIssuesFromIds(this.getIssueIDsFromFilter(normalizedJQL, isCloudEnvironment, params), extraFieldName, params);

        // The calculation field is applied before the history is replayed.
        applyCalculationField(result, calculationFieldInfo);

        if(includeHistory) {
            this.recalculateIssuesWithHistory(result, calculationFieldInfo, params);
        }
        return result;
    }

    @Override
    public List<Integer> getIssueIDsFromFilter(String baseJQL, boolean isCloudEnvironment, RestConnectionParams params)
                        throws IOException, HttpRequestException{
        // A null query gives an empty list without a request.
        if (baseJQL == null) return Collections.emptyList();
        
        String normalizedJQL = AzureUtil.normalizeWIQLString(baseJQL);
        String bodyWIQL = this.buildWiqlBody(normalizedJQL);

        String stream = this.fetchIssueIdsStream(bodyWIQL, params);
        // An empty reply means no ids.
        if (stream.isEmpty()) {
            return Collections.emptyList();
        }

        AzureWiqlResultBean result = MAPPER.readValue(stream, AzureWiqlResultBean.class);
        // A link query answers with workItemRelations: their targets are taken, relations without
        // a target are skipped, and duplicates are removed in first-seen order. A flat query
        // answers with workItems.
        if (!result.getWorkItemRelations().isEmpty()) {
            return result.getWorkItemRelations().stream()
                    .filter(rel -> rel.getTarget() != null)
                    .map(rel -> rel.getTarget().getId())
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            return result.getWorkItems().stream().map(AzureIdResponseBean::getId).collect(Collectors.toList());
        }
    }

    /**
     * Same as the three-argument form with no extra fields.
     */
    public List<IssueInfoBean> getIssuesFromIds(List<Integer> ids, RestConnectionParams params) throws HttpRequestException, IOException {
        return this.getIssuesFromIds(ids, null, params);
    }

    /**
     * Loads items in slices of MAX_BATCH and converts each to an issue bean in reply order; null
     * or empty ids give an empty list.
     */
    public List<IssueInfoBean> getIssuesFromIds(List<Integer> ids, String extraFields, RestConnectionParams params) throws IOException, HttpRequestException {

        ArrayList<IssueInfoBean> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) return out;

        for (int i = 0; i < ids.size(); i += MAX_BATCH) {
            List<Integer> batch = ids.subList(i, Math.min(i + MAX_BATCH, ids.size()));
            // Each batch requests an unrestricted field set, because the field list is null. A
            // batch whose reply has no value list adds nothing.
            String stream = this.fetchIssuesBatchStream(this.buildWorkItemsBatchBody(batch, null), params);
            
            AzureListResponseBean<AzureIssueInfoDTO> envelope = MAPPER.readerFor(new TypeReference<AzureListResponseBean<AzureIssueInfoDTO>>() {})
                    .readValue(stream);

            List<AzureIssueInfoDTO> list = (envelope != null) ? envelope.getItems() : null;

            if (list != null) {
                out.addAll(list.stream().filter(Objects::nonNull).map(AzureIssueInfoDTO::toIssueInfoBean)
                        .collect(Collectors.toList()));
            }
        }
        
        return out;
    }

    /**
     * Builds the pivot table CSV: three header lines (ids, types, names), then one line per
     * matching item with a value for each requested column. Pseudo columns are resolved here from
     * the real fields they need.
     */
    @Override
    public String getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(DataSourceInfoBean dataSourceInfoBean, String fieldsCSV, String usedFieldIDs, PaginatedReadListener listener, Map<String, String> fieldsDisplayModeMap, boolean isCloudEnvironment, boolean useJiraV2ApiWhenSearchingForIssues, boolean includeWorklogs, DateTime startDate, DateTime endDate,
                                                                                                   String filterByFieldId, RestConnectionParams params) throws Exception {

        // A blank field list in either argument gives an empty string without any request.
        if (StringUtils.isBlank(usedFieldIDs) || StringUtils.isBlank(fieldsCSV)) {
            return "";
        }

        String baseJQL = dataSourceInfoBean.buildBaseJQL(this, params);
        ArrayList<String> listOfStreams = new ArrayList<>();

        List<Integer> iDsFromFilter = this.getIssueIDsFromFilter(baseJQL, isCloudEnvironment, params);
        // fieldsCSV is split on commas into the column order of the rows. fieldsLookUpRequested
        // may add the source fields that pseudo columns need.
        List<String> fieldsLookUp = Arrays.asList(fieldsCSV.split(","));
        ArrayList<String> fieldsLookUpRequested = new ArrayList<>(fieldsLookUp);

        List<JiraStatusBean> allStatuses = null;
        // statusCategory needs the state to look up a category, so System.State is requested and
        // statuses are loaded once.
        if (fieldsLookUp.contains("statusCategory")) {
            allStatuses = this.getAllStatuses(dataSourceInfoBean, params);
            if (!fieldsLookUp.contains("System.State")) {
                fieldsLookUpRequested.add("System.State");
            }
        }

        // keyWithSummary is built from the title, so System.Title is requested.
        if (fieldsLookUp.contains("keyWithSummary") && !fieldsLookUp.contains("System.Title")) {
            fieldsLookUpRequested.add("System.Title");
        }

        boolean needsParent = fieldsLookUp.contains("adoParent");
        boolean needsParentEpic = fieldsLookUp.contains("adoParentEpic");

        // The parent and epic columns are resolved from System.Parent.
        if ((needsParent || needsParentEpic) && !fieldsLookUp.contains("System.Parent")) {
            fieldsLookUpRequested.add("System.Parent");
        }

        // No matching items gives an empty string, not a CSV with headers only.
        if(iDsFromFilter == null || iDsFromFilter.isEmpty()){
            return "";
        }

        // Each batch reply is kept as raw JSON text and parsed again, once for parent ids and once
        // for the rows.
        for (int i = 0; i < iDsFromFilter.size(); i+=MAX_BATCH) {
            List<Integer> batch = iDsFromFilter.subList(i, Math.min(i + MAX_BATCH, iDsFromFilter.size()));

            listOfStreams.add(this.fetchIssuesBatchStream(this.buildWorkItemsBatchBody(batch, fieldsLookUpRequested), params));
        }

        HashMap<Integer, String> parentMap = new HashMap<>();
        HashMap<Integer, String> parentEpicMap = new HashMap<>();
        // Parent lookups cost extra batch requests and only run when one of the two columns was
        // asked for.
        if (needsParent || needsParentEpic) {
            this.buildParentMaps(listOfStreams, params, needsParent, needsParentEpic, parentMap, parentEpicMap);
        }

        ArrayList<JiraFieldBean> finalFields = new ArrayList<>();
        List<JiraFieldBean> fields = this.getAllFields(params);

        // Pseudo fields take their name from the constant map and type String, real ids are looked
        // up in the field list, and unknown ids are left out of the header.
        for  (String field : fieldsLookUp) {
            String fieldName = AzureConstants.supportedFieldIdsInPivotTableGadget.get(field);
            if (fieldName != null) {
                finalFields.add(new JiraFieldBean(field, fieldName, "String", null, false));
            } else{
                fields.stream().filter(f -> field.equals(f.getId())).findFirst().ifPresent(finalFields::add);
            }
        }
        
        if (finalFields.isEmpty()) {//There are no [valid] fields.
            return "";
        }

        //To be inserted to the auxiliary csv of the Pivot Table Gadget.
        StringBuilder sb = new StringBuilder();
        // Each header line is comma-separated, and setLength cuts the trailing comma.
        for (JiraFieldBean field : finalFields) {
            sb.append(field.getId()).append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");
        for (JiraFieldBean field : finalFields) {
            sb.append(field.getType()).append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");

        for (JiraFieldBean field : finalFields) {
            sb.append(field.getName()).append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");

        for (String stream: listOfStreams) {
            // Rows are read from the value array of each batch reply, one row per item.
            JSONObject jsonObject = new JSONObject(stream);
            JSONArray jsonArray = jsonObject.getJSONArray("value");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject issue = jsonArray.getJSONObject(i);
                JSONObject issueFields = issue.optJSONObject("fields");
                for (String field : fieldsLookUp) {
                    boolean isTypeDateField = fieldsDisplayModeMap.containsKey(field);
                    boolean isTypeJsonField = AzureUtil.KNOWN_JSON_FIELD_LOOKUP_KEYS.containsKey(field);
                    String value = "";

                    // A top-level property of the item with the field's name, such as id, is taken
                    // first. The special columns below replace it, and the fields object is
                    // consulted only when the value is still null.
                    Object opt = issue.opt(field);
                    if (field.equals("keyWithSummary")) {
                        // keyWithSummary is the item id, a colon and the title, for example 42:
                        // Fix login.
                        opt = issue.opt("id") + ": " + issueFields.opt("System.Title");
                    }

                    if (field.equals("adoParent")) {
                        // An item without a resolved parent gets null, which ends up as the empty
                        // value below.
                        opt = parentMap.get(issue.getInt("id"));
                    }

                    if (field.equals("adoParentEpic")) {
                        opt = parentEpicMap.get(issue.getInt("id"));
                    }
                    if (field.equals("statusCategory")) {
                        // statusCategory maps the current state name to the category of the status
                        // with that name; no match leaves the value from the steps above.
                        Object state = issueFields.opt("System.State");
                        if (allStatuses != null && state != null) {
                            Optional<JiraStatusBean> foundStatus = allStatuses.stream().filter(bean -> state.equals(bean.getName())).findFirst();
                            if (foundStatus.isPresent()) {
                                opt = foundStatus.get().getCategory();
                            }
                        }
                    }

                    if (opt == null) {
                        opt = issueFields.opt(field);
                    }
                    
                    if (opt != null) {
                        // An empty string and a missing value both become N/A, which is then
                        // replaced by AzureUtil's empty text for that field.
                        if (opt.toString().isEmpty()) {
                            value = "N/A";
                        } else if (isTypeDateField) {
                            String fieldFormat = fieldsDisplayModeMap.get(field);
                            String timeZone;
                            try {
                                // The server time zone is read for each date cell, and a failure
                                // stops the whole export with a RuntimeException.
                                timeZone = getRemoteServerTimeZone(params).getID();
                            } catch (Exception e) {
                                log.error("Unable to get Jira instance timezone.");
                                throw new RuntimeException(e);
                            }
                            String rawDate = opt.toString();
                            // Dates without fractional seconds get .00 inserted before the Z or
                            // before the + of the offset, and a trailing Z becomes +0000. So
                            // ...T10:00:00Z turns into ...T10:00:00.00+0000 before formatting.
                            if(!rawDate.contains(".")) {
                                if(rawDate.endsWith("Z")) {
                                    rawDate = rawDate.replace("Z", ".00Z");
                                } else {
                                    rawDate = rawDate.replace("+", ".00+");
                                }
                            }
                            if(rawDate.endsWith("Z")) {
                                rawDate = rawDate.replace("Z", "+0000");
                            }
                            value = Util.formatDateFieldDependingOnFormat(rawDate, fieldFormat, timeZone);
                        } else if (isTypeJsonField) {
                            // Fields listed in KNOWN_JSON_FIELD_LOOKUP_KEYS are rendered through
                            // AzureUtil.resolveIdentityValue with the lookup key registered for
                            // the field, defaulting to N/A.
                            value = AzureUtil.resolveIdentityValue(opt, AzureUtil.KNOWN_JSON_FIELD_LOOKUP_KEYS.get(field), "N/A");
                        } else {
                            value = opt.toString();
                        }
                    } else {
                        value = "N/A";
                    }
                    if ("N/A".equals(value)) {
                        value = AzureUtil.getEmptyValueStringForIssueField(field);
                    }
                    // Commas inside values are written as =cm= so each line keeps one cell per
                    // column.
                    sb.append(value.replaceAll(",", "=cm=")).append(",");
                }
                sb.setLength(sb.length() - 1);
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    //Used for lightweight parent/epic resolution: the requested fields are sent as given, without filtering.
    private String buildWorkItemsBatchBodyFieldsOnly(List<Integer> batch, List<String> fields) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();

        ArrayNode idsNode = body.putArray("ids");
        for (Integer id : batch) {
            idsNode.add(id);
        }

        // Unlike buildWorkItemsBatchBody, there is no $expand or errorPolicy, and the fields array
        // is always present.
        ArrayNode fieldsNode = body.putArray("fields");
        for (String field : fields) {
            fieldsNode.add(field);
        }
        return MAPPER.writeValueAsString(body);
    }

    /**
     * Fetches title, type and parent for the given ids in slices of MAX_BATCH and keys the results
     * by id; null or empty input makes no request.
     */
    private Map<Integer, AzureParentInfoBean> fetchWorkItemInfoBatch(Collection<Integer> ids, RestConnectionParams params)
            throws IOException, HttpRequestException {

        HashMap<Integer, AzureParentInfoBean> result = new HashMap<>();
        if (ids == null || ids.isEmpty()) return result;

        ArrayList<Integer> idList = new ArrayList<>(ids);
        List<String> fieldsToFetch = Arrays.asList(
                "System.Title",
                "System.WorkItemType",
                "System.Parent"
        );

        TypeReference<AzureListResponseBean<AzureIssueInfoDTO>> type = new TypeReference<>() { };

        for (int i = 0; i < idList.size(); i += MAX_BATCH) {
            List<Integer> batch = idList.subList(i, Math.min(i + MAX_BATCH, idList.size()));
            String stream = this.fetchIssuesBatchStream(this.buildWorkItemsBatchBodyFieldsOnly(batch, fieldsToFetch), params);

            AzureListResponseBean<AzureIssueInfoDTO> envelope = MAPPER.readerFor(type).readValue(stream);

            for (AzureIssueInfoDTO wi : envelope.getItems()) {
                // Items without an id or fields are skipped. A missing title or type becomes an
                // empty string, and a missing parent becomes 0, the value the walks below treat as
                // no parent.
                if (wi.getId() == null || wi.getFields() == null) continue;
                int wiId = wi.getId();
                String title = (wi.getFields().title != null) ? wi.getFields().title : "";
                String workItemType = (wi.getFields().workItemType != null) ? wi.getFields().workItemType : "";
                int parentId = (wi.getFields().parentId != null) ? wi.getFields().parentId : 0;
                result.put(wiId, new AzureParentInfoBean(wiId, workItemType, title, parentId));
            }
        }
        return result;
    }

    /**
     * Fills parentMap and parentEpicMap for the items in the batch replies. Ancestors are fetched
     * level by level, and then each item's chain is walked in memory.
     */
    private void buildParentMaps(List<String> listOfStreams, RestConnectionParams params,
                                  boolean needsParent, boolean needsParentEpic,
                                  HashMap<Integer, String> parentMap, HashMap<Integer, String> parentEpicMap)
            throws IOException, HttpRequestException {

        HashMap<Integer, Integer> parentIds = this.extractParentIds(listOfStreams);
        if (parentIds.isEmpty()) return;

        // The parent column needs one level; epic resolution reads up to three levels of
        // ancestors.
        int maxDepth = needsParentEpic ? 3 : 1;
        HashMap<Integer, AzureParentInfoBean> knownWorkItems = new HashMap<>();
        HashSet<Integer> idsToFetch = new HashSet<>(parentIds.values());

        // Each round fetches only ids not yet known. Example: task 10 with parent 20, whose parent
        // is 30: round one fetches 20 and learns 30, round two fetches 30.
        for (int depth = 0; depth < maxDepth; depth++) {
            idsToFetch.removeAll(knownWorkItems.keySet());
            if (idsToFetch.isEmpty()) break;
            Map<Integer, AzureParentInfoBean> fetched = this.fetchWorkItemInfoBatch(idsToFetch, params);
            knownWorkItems.putAll(fetched);
            HashSet<Integer> nextIds = new HashSet<>();
            for (AzureParentInfoBean info : fetched.values()) {
                if (info.getParentId() != 0) {
                    nextIds.add(info.getParentId());
                }
            }
            idsToFetch = nextIds;
        }

        for (Map.Entry<Integer, Integer> entry : parentIds.entrySet()) {
            int issueId = entry.getKey();
            int directParentId = entry.getValue();

            if (needsParent) {
                AzureParentInfoBean parent = knownWorkItems.get(directParentId);
                if (parent != null) {
                    // The parent column is rendered as id: title.
                    parentMap.put(issueId, parent.getId() + ": " + parent.getSummary());
                }
            }
            if (needsParentEpic) {
                HashSet<Integer> visited = new HashSet<>();
                int currentId = directParentId;
                int depth = 0;
                // The epic walk starts at the direct parent and climbs at most three steps. It
                // stops at a missing entry, at id 0 or at a revisit, and the first ancestor of
                // type Epic (case ignored) wins. An item that is itself an Epic is not mapped to
                // itself.
                while (depth < 3 && currentId != 0 && !visited.contains(currentId)) {
                    visited.add(currentId);
                    AzureParentInfoBean info = knownWorkItems.get(currentId);
                    if (info == null) break;
                    if ("Epic".equalsIgnoreCase(info.getType())) {
                        parentEpicMap.put(issueId, info.getId() + ": " + info.getSummary());
                        break;
                    }
                    currentId = info.getParentId();
                    depth++;
                }
            }
        }
    }

    /**
     * Maps each item in the raw batch replies to its direct parent id; items without a parent are
     * not included.
     */
    private HashMap<Integer, Integer> extractParentIds(List<String> listOfStreams) throws IOException {
        HashMap<Integer, Integer> issueParentIds = new HashMap<>();
        TypeReference<AzureListResponseBean<AzureIssueInfoDTO>> type = new TypeReference<>() { };
        for (String stream : listOfStreams) {
            AzureListResponseBean<AzureIssueInfoDTO> envelope = MAPPER.readerFor(type).readValue(stream);
            for (AzureIssueInfoDTO wi : envelope.getItems()) {
                if (wi.getId() == null || wi.getFields() == null) continue;
                int parentId = (wi.getFields().parentId != null) ? wi.getFields().parentId : 0;
                if (parentId != 0) {
                    issueParentIds.put(wi.getId(), parentId);
                }
            }
        }
        return issueParentIds;
    }

    /**
     * Sets each issue's current story points from its custom field value for the calculation field
     * id. A missing or non-numeric value falls back to 0.00; String.valueOf of a missing value is
     * the text null, which does not parse.
     */
    private void applyCalculationField(List<IssueInfoBean> issues, CalculationFieldBean calculationFieldInfo) {
        if (calculationFieldInfo == null) return;
        
        for (IssueInfoBean issue : issues) {
            String fieldId = calculationFieldInfo.getCalculationFieldId();
            Double fieldValue = Util.safelyParseDouble(String.valueOf(issue.getCustomFields().get(fieldId)));
            
            if (fieldValue == null) {
                fieldValue = Util.safelyParseDouble("0.00");
            }
            
            issue.setStoryPointsCurrent(fieldValue);
            issue.setCalculationFieldInfo(calculationFieldInfo);
        }
    }

    /**
     * Sets each issue's current status from its lane identifier converted to an int.
     */
    private void applyCurrentStatusFromLane(List<IssueInfoBean> issues) {
        issues.forEach(issue -> issue.setStatusCurrent(Util.convertStringToInt(issue.getLaneIdentifier())));
    }

    /**
     * Fetches one item, optionally limited to fields, and returns the string form of its bean, or
     * null when the reply parses to null.
     */
    @Override
    public String getIssueSummaryInfo(String issueIDorKey, String fields, RestConnectionParams params) throws HttpRequestException, IOException {

        String stream = this.fetchIssueByIdStream(issueIDorKey, fields, params);
        
        AzureIssueInfoDTO dto = MAPPER.readValue(stream, AzureIssueInfoDTO.class);
        IssueInfoBean bean = (dto != null) ? dto.toIssueInfoBean() : null;
        return bean != null ? bean.toString() : null;
    }

    /**
     * Returns false when the request or the parse throws. The empty string from a failed GET fails
     * the parse, so an unreadable item reports false.
     */
    @Override
    public boolean doesIssueExist(Integer issueId, RestConnectionParams params){

        try {
            String stream = this.fetchIssuesStream(issueId, params);
            TypeReference<AzureIdResponseBean> type = new TypeReference<>() { };
            AzureIdResponseBean value = MAPPER.readerFor(type).readValue(stream);
            return value.getId() == issueId;
        }
        catch (HttpRequestException | IOException e){
            return false;
        }
    }

    /**
     * Counts by loading every matching id, with isCloudEnvironment passed as false.
     */
    @Override
    public long getIssueCountForJQL(String baseJQL, RestConnectionParams params) throws IOException, HttpRequestException{
        String normalizedJQL = AzureUtil.normalizeWIQLString(baseJQL);
        List<Integer> result = this.getIssueIDsFromFilter(normalizedJQL, false, params);
        return result.size();
    }

    /**
     * Counts the ids matched by the WIQL alone.
     */
    @Override
    public int getIssueCountForJQLWithJiraExpression(String baseJQL, String jiraExpression, RestConnectionParams restConnectionParams) throws IOException, HttpRequestException {
        String normalizedJQL = AzureUtil.normalizeWIQLString(baseJQL);
        List<Integer> result = this.getIssueIDsFromFilter(normalizedJQL, false, restConnectionParams);
        return result.size();
    }

    /**
     * Loads the given ids in batches. The calculation field is attached to each bean, but its
     * value is not set the way applyCalculationField sets it.
     */
    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilterAndWithSpecificIDs(List<Integer> issueIDs, CalculationFieldBean calculationFieldInfo, boolean includeSubTasks, boolean isIssueTypeInfoNeeded, boolean isParentInfoNeeded, List<String> listExtraFieldIDs, String extraFieldName, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

        List<IssueInfoBean> result = this.getIssuesFromIds(issueIDs, params);
        
        if (calculationFieldInfo != null) {
            result.forEach(res -> res.setCalculationFieldInfo(calculationFieldInfo));
        }
        
        return result;
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String baseJQL, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException{
        // Delegates with includeHistory set to true.
        return this.getIssueDetailsWithSpecificStatuses(baseJQL, listStatuses, isCloudEnvironment, true, params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String baseJQL, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, boolean includeHistory, RestConnectionParams params) throws IOException, HttpRequestException{
        StringBuilder wiql = new StringBuilder(baseJQL);

        if (listStatuses != null && !listStatuses.isEmpty()) {
            String statuses = listStatuses.stream()
                    .map(JiraStatusBean::getName)
                    .map(name -> "'" + StringUtils.replace(name, "'", "''") + "'")
                    .collect(Collectors.joining(", "));
            // Example: statuses Active and Won't Fix add AND [System.State] IN ('Active', 'Won''t
            // Fix').
            wiql.append(" AND [System.State] IN (").append(statuses).append(")");
        }

        String finalWiql = wiql.toString();
        List<IssueInfoBean> issuesList = this.getIssueDetailsFromFilter(finalWiql, null, false, false, null, null, false, includeHistory, params);

        // Results are filtered again by current status id, so only items whose status id is one of
        // the given ids stay.
        if (listStatuses != null && !listStatuses.isEmpty()) {
            Set<Integer> validStatusIds = listStatuses.stream().map(JiraStatusBean::getId).collect(Collectors.toSet());
            return issuesList.stream().filter(issue -> validStatusIds.contains(issue.getStatusCurrent())).collect(Collectors.toList());
        }
        return issuesList;
    }

    /**
     * Loads items matched by the filter that were created or changed on or after the date; both
     * bounds use the same value.
     */
    public List<IssueInfoBean> getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(String baseJQL, org.joda.time.DateTime date, CalculationFieldBean calculationFieldInfo, boolean isIssueTypeInfoNeeded, List<String> listExtraFieldIDs, String extraFieldName, RestConnectionParams params) throws IOException, HttpRequestException {

        String jql = baseJQL + " AND ( [System.CreatedDate] >= '" + AzureUtil.getDateAsStringSupportedByAzureInWIQL(date) + "' OR [System.ChangedDate] >= '" + AzureUtil.getDateAsStringSupportedByAzureInWIQL(date) + "' )";
        return this.getIssueDetailsFromFilter(jql, calculationFieldInfo, isIssueTypeInfoNeeded, false, listExtraFieldIDs, extraFieldName, false, params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(String baseJQL, org.joda.time.DateTime date,
                                                                                  CalculationFieldBean calculationFieldInfo, boolean isIssueTypeInfoNeeded,
                                                                                  boolean isParentInfoNeeded, List<String> listExtraFieldIDs,
                                                                                  String extraFieldName, boolean isCloudEnvironment,
                                                                                  RestConnectionParams params) throws IOException, HttpRequestException {
        // Delegates to the seven-argument form; isParentInfoNeeded and isCloudEnvironment are not
        // passed on.
        return this.getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(baseJQL, date, calculationFieldInfo, isIssueTypeInfoNeeded, listExtraFieldIDs, extraFieldName, params);
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithUpdatedStatus(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment) throws IOException, HttpRequestException {
        // Items whose state change date is later than their creation date have changed state at
        // least once.
        String Wiql = baseJQL + " AND [Microsoft.VSTS.Common.StateChangeDate] > [System.CreatedDate]";
        return this.getIssuesWithStatusFilter(Wiql, groupByFieldId, true, isCloudEnvironment, true, params);
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment) throws IOException, HttpRequestException {
        // Delegates with includeHistory set to true.
        return this.getIssuesWithNoStatusChange(baseJQL, params, groupByFieldId, groupByFieldName, isCloudEnvironment, true);
    }

    @Override
    public TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String baseJQL, RestConnectionParams params, String groupByFieldId, String groupByFieldName, boolean isCloudEnvironment, boolean includeHistory) throws IOException, HttpRequestException {
        // Items whose state change date equals their creation date have kept their first state.
        String Wiql = baseJQL + " AND [Microsoft.VSTS.Common.StateChangeDate] == [System.CreatedDate]";
        return this.getIssuesWithStatusFilter(Wiql, groupByFieldId, false, isCloudEnvironment, includeHistory, params);
    }

    /**
     * Loads the items, passing groupByField as the extra field. Unless grouping is off, it maps
     * each issue key to its group value, with an empty string when there is none; grouping is off
     * for null or none (any case).
     */
    private TimeInStatusIssueInfoResultBean getIssuesWithStatusFilter(String baseJQL, String groupByField, boolean withStatusChanged, boolean isCloudEnvironment, boolean includeHistory, RestConnectionParams params) throws IOException, HttpRequestException {

        boolean shouldGroup = groupByField != null && !groupByField.equalsIgnoreCase("none");

        Map<String, String> groupByFieldValues = new HashMap<>();
        List<IssueInfoBean> issues = this.getIssueDetailsFromFilter(baseJQL, null, false, false, null, groupByField, false, includeHistory, params);

        if (shouldGroup) {
            // The status category of an item comes from the statuses, so they are read once.
            List<JiraStatusBean> allStatuses = "statusCategory".equalsIgnoreCase(groupByField) ? this.getAllStatuses(params) : null;
            for (IssueInfoBean issue : issues) {
                String value = AzureUtil.extractAzureGroupValue(issue, groupByField, allStatuses);
                groupByFieldValues.put(issue.getKey(), value == null ? "" : value);
            }
        }
        return new TimeInStatusIssueInfoResultBean(issues, groupByFieldValues);
    }

    /**
     * Converts both dates to the server zone and selects items created by the end and changed
     * since the start.
     */
    @Override
    public List<IssueInfoBean> getIssueDetailsFromInterval(String baseJQL, DateTime startDate, DateTime endDate, CalculationFieldBean calculationFieldInfo, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

        startDate = this.updateDateToRemoteServerTimeZone(startDate, params);
        endDate = this.updateDateToRemoteServerTimeZone(endDate, params);

        // ASOF the day after endDate evaluates the query as the data stood then, so changes on the
        // end day are included.
        String jql = baseJQL
                + " AND [System.CreatedDate] <= '"  + AzureUtil.getDateAsStringSupportedByAzureInWIQL(endDate)    + "'"
                + " AND [System.ChangedDate] >= '"  + AzureUtil.getDateAsStringSupportedByAzureInWIQL(startDate)  + "'"
                + " ASOF '"                         + AzureUtil.getDateAsStringSupportedByAzureInWIQL(endDate.plusDays(1))                   + "'";

        return this.getIssueDetailsFromFilter(jql, calculationFieldInfo, false, false, null, null, false, params);
    }

    @Override
    public JiraDeploymentType getJiraDeploymentType(RestConnectionParams params) throws IOException, HttpRequestException {
        // The deployment type is fixed and needs no request.
        return JiraDeploymentType.AZURE_DEVOPS_CLOUD;
    }

    @Override
    public DateTimeZone getRemoteServerTimeZone(RestConnectionParams params) throws HttpRequestException, IOException {
        String azureServerTimeZoneId = params.getAzureRestConnectionParams().getServerTimeZoneId();
        String azureMappedServerTimeZoneId = WindowsZones.getIanaId(azureServerTimeZoneId);
        // The Windows zone id is mapped to an IANA id. TimeZone.getTimeZone falls back to GMT for
        // an id it does not know, so an unmapped zone gives GMT instead of an error.
        return DateTimeZone.forTimeZone(TimeZone.getTimeZone(azureMappedServerTimeZoneId));
    }

    /**
     * Builds the interval WIQL with an EVER clause per status, then keeps the items whose history
     * shows a move into one of those statuses inside the window.
     */
    @Override
    protected List<IssueInfoBean> getOptimizedIssueDetailsFromIntervalWithSpecificStatuses(String baseJQL, DateTime startDate, DateTime endDate, List<JiraStatusBean> listStatuses, boolean expandChangelog, RestConnectionParams params) throws IOException, HttpRequestException {

        startDate = this.updateDateToRemoteServerTimeZone(startDate, params);
        endDate = this.updateDateToRemoteServerTimeZone(endDate, params);

        StringBuilder jql = new StringBuilder(baseJQL);
        jql.append(" AND [System.CreatedDate] <= '").append(AzureUtil.getDateAsStringSupportedByAzureInWIQL(endDate)).append("'");
        jql.append(" AND [System.ChangedDate] >= '").append(AzureUtil.getDateAsStringSupportedByAzureInWIQL(startDate)).append("'");

        if (listStatuses != null && !listStatuses.isEmpty()) {
            jql.append(" AND (");

            for (JiraStatusBean jiraStatusBean : listStatuses) {
                jql.append(" EVER [System.State] = '").append(StringUtils.replace(jiraStatusBean.getName(), "'", "''")).append("' OR");
            }
            // The loop leaves a trailing OR after the last status, and setLength cuts it before
            // the group is closed.
            jql.setLength(jql.length() - 2);
            jql.append(")");
        }

        jql.append(" ASOF '").append(AzureUtil.getDateAsStringSupportedByAzureInWIQL(endDate.plusDays(1))).append("'");

        List<IssueInfoBean> candidates = this.getIssueDetailsFromFilter(jql.toString(), null, false, false, null, null, false, params);

        //Keep only issues that moved into one of the requested statuses inside the window.
        if (listStatuses != null && !listStatuses.isEmpty()) {
            List<IssueInfoBean> result = new ArrayList<>();
            for (IssueInfoBean issue : candidates) {
                if (this.hadTransitionToStatusDuringWindow(issue, listStatuses, startDate, endDate)) {
                    result.add(issue);
                }
            }
            return result;
        } else {
            return candidates;
        }
    }

    /**
     * Looks for a status change strictly inside the window, both ends excluded, whose new value
     * parses to an id in listStatuses once its brackets are removed; [12] becomes 12. Empty, null
     * or non-numeric values are skipped.
     */
    private boolean hadTransitionToStatusDuringWindow(IssueInfoBean issue, List<JiraStatusBean> listStatuses, DateTime windowStart, DateTime windowEnd) {
        for (IssueChangeInfoBean changeLog : issue.getChangeLogEvents()) {
            if (changeLog.getChangeType() != IssueChangeType.STATUS || changeLog.getNewValue() == null || "null".equals(changeLog.getNewValue()) || changeLog.getNewValue().isEmpty()) {
                continue;
            }
            if (!changeLog.getChangeTime().isAfter(windowStart) || !changeLog.getChangeTime().isBefore(windowEnd)) {
                continue;
            }
            int status;
            try {
                status = Integer.parseInt(changeLog.getNewValue().replaceAll("\\[|\\]", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            if (JiraUtil.isStatusIdInTheList(status, listStatuses)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Fetches the calculation field of every matching item in batches and hands the values to
     * processor through a Gson adapter built around it.
     */
    @Override
    public void downloadFieldValueForItemsAndApplyFunction(RestConnectionParams restConnectionParams, String baseJQL, String calculationField, boolean isSatisfactionField,
                                                          PaginatedReadListener paginatedReadListener, JiraRestService.IFieldValuesResultsProcessor processor,
                                                          FormulaType formula, boolean isCloudEnvironment) throws IOException, HttpRequestException {


        JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter issuesCollectionAdapter = new JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter(
                calculationField,
                processor
        );

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(JSONResponseSearchForIssuesUtil.IssuesCollection.class, issuesCollectionAdapter)
                .create();

        List<Integer> issueIDsFromFilter = this.getIssueIDsFromFilter(baseJQL, isCloudEnvironment, restConnectionParams);

        List<String> fields = List.of(calculationField);
        
        for (int i = 0; i < issueIDsFromFilter.size(); i += MAX_BATCH) {
            List<Integer> batch = issueIDsFromFilter.subList(i, Math.min(i + MAX_BATCH, issueIDsFromFilter.size()));

            if (paginatedReadListener != null) {
                // Progress is reported before each fetch as the number of items covered so far:
                // 450 ids give 200/450, 400/450 and 450/450.
                paginatedReadListener.issuesRead(i + batch.size(), issueIDsFromFilter.size());
            }

            String stream = this.fetchIssuesBatchStream(this.buildWorkItemsBatchBody(batch, fields), restConnectionParams);
            
            // The parse result is not kept; the Gson instance carries the adapter built around
            // processor.
            gson.fromJson(stream, JSONResponseSearchForAzureWorkItemsFieldValue.class);
        }

    }

    /**
     * The fields compared between revisions. Null values stay in the map, so a value cleared later
     * shows up as a change. Custom fields are added last and overwrite a fixed key of the same
     * name.
     */
    private static Map<String, Object> snapshotTrackedFields(AzureFieldsResponseBean f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("System.State", f.getState());
        m.put("System.ChangedBy", f.getChangedBy());
        m.put("System.AuthorizedDate", f.getAuthorizedDate());
        m.put("Microsoft.VSTS.Common.Priority", f.getPriority());
        m.put("Microsoft.VSTS.Scheduling.StoryPoints", f.getStoryPoints());
        m.put("Microsoft.VSTS.Scheduling.OriginalEstimate", f.getOriginalEstimate());
        m.put("Microsoft.VSTS.Scheduling.CompletedWork", f.getCompletedWork());
        m.put("Microsoft.VSTS.Scheduling.RemainingWork", f.getRemainingWork());
        m.put("System.BoardColumn", f.getBoardColumn());
        Map<String, Object> custom = f.getCustomFields();
        if (custom != null && !custom.isEmpty()) {
            m.putAll(custom);
        }
        return m;
    }

    /**
     * Same GET sent to the vssps host, used for Graph groups and users. Errors propagate after the
     * 429 retries, unlike callApiGet.
     */
    protected String callVsspsApiGet(String url, @NotNull TreeMap<String, String> queryParams, RestConnectionParams restConnectionParams, boolean insertApiVersion) throws HttpRequestException, IOException {

        if (insertApiVersion) {
            queryParams.put("api-version", "7.1");
        }


        // String.replace changes every occurrence. A base URL without dev.azure.com stays
        // unchanged, and the request then goes to the original host.
        RestConnectionParams customRestParams = new RestConnectionParams(
                restConnectionParams.getJiraBaseUrl().replace("dev.azure.com", "vssps.dev.azure.com"),
                restConnectionParams.getAzureRestConnectionParams(),
                restConnectionParams.getUserKey()
        );

        JiraRestServiceProvider restServiceProvider = this.getRestServiceProvider(customRestParams);
        return callApiGetWithRateLimitRetry(restServiceProvider, url, queryParams);
    }

    /**
     * Same GET sent to the vsaex host, used for the user entitlement summary.
     */
    protected String callVsaexApiGet(String url, @NotNull TreeMap<String, String> queryParams, RestConnectionParams restConnectionParams, boolean insertApiVersion) throws HttpRequestException, IOException {

        if (insertApiVersion) {
            queryParams.put("api-version", "7.1");
        }


        RestConnectionParams customRestParams = new RestConnectionParams(
                restConnectionParams.getJiraBaseUrl().replace("dev.azure.com", "vsaex.dev.azure.com"),
                restConnectionParams.getAzureRestConnectionParams(),
                restConnectionParams.getUserKey()
        );

        JiraRestServiceProvider restServiceProvider = this.getRestServiceProvider(customRestParams);
        return callApiGetWithRateLimitRetry(restServiceProvider, url, queryParams);
    }

    /**
     * No api-version is added, because the Analytics URLs carry their version in the path.
     */
    protected String callAnalyticsApiGet(String url, @NotNull TreeMap<String, String> queryParams, RestConnectionParams restConnectionParams) throws HttpRequestException, IOException {

        RestConnectionParams customRestParams = new RestConnectionParams(
                restConnectionParams.getJiraBaseUrl().replace("dev.azure.com", "analytics.dev.azure.com"),
                restConnectionParams.getAzureRestConnectionParams(),
                restConnectionParams.getUserKey()
        );

        JiraRestServiceProvider restServiceProvider = this.getRestServiceProvider(customRestParams);
        return callApiGetWithRateLimitRetry(restServiceProvider, url, queryParams);
    }

    /**
     * Retries a GET only on HTTP 429, doubling the wait each time; every other error is rethrown
     * at once.
     */
    private String callApiGetWithRateLimitRetry(JiraRestServiceProvider restServiceProvider, String url, TreeMap<String, String> queryParams) throws HttpRequestException, IOException {
        long delayMillis = 20000L;
        int attempt = 1;

        while (true) {
            try {
                return restServiceProvider.callApiSendData(url, "GET", queryParams, null, true);
            } catch (HttpRequestException e) {
                // Retries happen only while attempt is at most 4. The waits are 20, 40, 80 and 90
                // seconds (doubling, capped at 90), so there are at most five calls and 230
                // seconds of sleep before the last error is thrown.
                if (e.getErrorCode() != 429 || attempt > 4) {
                    throw e;
                }

                log.warn("callApiGetWithRateLimitRetry - Azure DevOps rate limit (429) hit for {} (attempt {}/{}); waiting {} ms before retrying.", url, attempt, 4, delayMillis);

                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the 429 error is thrown without another
                    // attempt.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                
                delayMillis = Math.min(delayMillis * 2, 90000L);
                attempt++;
            }
        }
    }

    /**
     * Sums the assigned counts over all license entries. On a request or parse failure it returns
     * Long.MAX_VALUE rather than a count.
     */
    public long fetchTotalAssignedUsersCountOnOrganization(RestConnectionParams restConnectionParams) {
        try {
            long totalCount = 0;
            String response = this.callVsaexApiGet("_apis/userentitlementsummary", new TreeMap<>(), restConnectionParams, false);

            AzureUserEntitlementSummary azureUserEntitlementSummary = MAPPER.readValue(response, AzureUserEntitlementSummary.class);
            for (AzureUserEntitlementSummary.LicenseSummary license : azureUserEntitlementSummary.licenses) {
                totalCount += license.assigned;
            }
            return totalCount;
        } catch (HttpRequestException | IOException e) {
            log.error("Unable to fetch total assigned users count on organization: {}", e.getMessage());
            return Long.MAX_VALUE;
        }
    }


    /**
     * Reads one page of organization groups; a non-blank continuation token selects the next page.
     */
    protected String fetchGroupDescriptors(String continuationToken, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/Graph/Groups";
        TreeMap<String, String> queryParams = new TreeMap<>();
        if (continuationToken != null && !continuationToken.isBlank()) {
            queryParams.put("continuationToken", continuationToken);
        }
        return this.callVsspsApiGet(url, queryParams, params, false);
    }

    /**
     * Lists the memberships of a group, with direction=down.
     */
    protected String fetchGraphUsersByGroupDescriptors(String groupDescriptor, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/Graph/Memberships/" + groupDescriptor;
        TreeMap<String, String> queryParams = new TreeMap<>();
        queryParams.put("direction", "down");

        return this.callVsspsApiGet(url, queryParams, params, false);
    }

    /**
     * Reads one Graph user by descriptor.
     */
    protected String fetchUserByGraphUser(String graphUser, RestConnectionParams params) throws IOException, HttpRequestException {
        String url = "_apis/Graph/Users/" + graphUser;
        TreeMap<String, String> queryParams = new TreeMap<>();

        return this.callVsspsApiGet(url, queryParams, params, false);
    }

    /**
     * Scans up to 50 pages of groups, following the continuation token, for an exact,
     * case-sensitive display name. Returns null when none matches.
     */
    public String getGroupDescriptorByName(String displayName, RestConnectionParams params) throws Exception{

        String continuationToken = null;

        for (int i = 0; i < 50; i++) {

            String stream = this.fetchGroupDescriptors(continuationToken, params);
            TypeReference<AzureListResponseBean<AzureGroupBean>> type = new TypeReference<>() { };
            AzureListResponseBean<AzureGroupBean> values = MAPPER.readerFor(type).readValue(stream);

            if (values.getItems() != null) {
                for (AzureGroupBean group : values.getItems()) {
                    if (displayName.equals(group.getDisplayName())) {
                        return group.getDescriptor();
                    }
                }
            }
            continuationToken = values.getContinuationToken();
            if (continuationToken == null || continuationToken.isEmpty()) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns the member descriptors of a group; a reply that parses to null gives an empty list.
     */
    public List<AzureMemberDescriptor> getGraphUserByGroupDescriptor(String groupDescriptor, RestConnectionParams params) throws Exception{


        String stream = this.fetchGraphUsersByGroupDescriptors(groupDescriptor, params);

        TypeReference<AzureListResponseBean<AzureMemberDescriptor>> type = new TypeReference<>() { };
        AzureListResponseBean<AzureMemberDescriptor> values = MAPPER.readerFor(type).readValue(stream);

        if(values == null) { 
            return Collections.emptyList();
        }

        return values.getItems();

    }

    /**
     * Resolves a member descriptor to its full Graph user.
     */
    public AzureMemberDescriptor getUserByGraphUser(AzureMemberDescriptor graphUser, RestConnectionParams params) throws Exception{

        String stream = this.fetchUserByGraphUser(graphUser.getMemberDescriptor(), params);

        TypeReference<AzureMemberDescriptor> type = new TypeReference<>() { };
        return MAPPER.readerFor(type).readValue(stream);
    }

    /**
     * Returns true when the raw permissions reply contains the text true anywhere.
     */
    public boolean getIsUserAdmin(RestConnectionParams params) throws Exception{

        String stream = this.fetchAdminRights(params);

        return stream.contains("true");
    }

    /**
     * Returns the subject descriptor of the authenticated user from connection data.
     */
    public String getUserDescriptor(RestConnectionParams params) throws Exception{

        String stream = this.fetchConnectionData(params);

        TypeReference<AzureConnectionData> type = new TypeReference<>() { };
        AzureConnectionData connectionData = MAPPER.readerFor(type).readValue(stream);

        return connectionData.getAuthenticatedUser().getSubjectDescriptor();
    }

    /**
     * Immutable holder for what validateConnectionData returns: instance id, subject descriptor
     * and the cached contact email and name.
     */
    public static class InstanceIdAndSubject {

        private final String instanceId;
        private final String subjectDescriptor;
        private final String subjectEmail;
        private final String subjectName;

        public InstanceIdAndSubject(String instanceId,
                                    String subjectDescriptor,
                                    String subjectEmail,
                                    String subjectName) {
            this.instanceId = instanceId;
            this.subjectDescriptor = subjectDescriptor;
            this.subjectEmail = subjectEmail;
            this.subjectName = subjectName;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getSubjectDescriptor() {
            return subjectDescriptor;
        }

        public String getSubjectEmail() {
            return subjectEmail;
        }

        public String getSubjectName() {
            return subjectName;
        }   
    }

    /**
     * Checks an organization name and access token by reading connection data with freshly built
     * connection params. Returns the instance and subject, plus contact details when the caller is
     * an admin, or null on any failure.
     */
    public InstanceIdAndSubject validateConnectionData(String accessToken, String organizationName) {
        try {
            RestConnectionParams restConnectionParams = new RestConnectionParams("https://dev.azure.com/" + organizationName + "/",
                    new RestConnectionParams.AzureRestConnectionParams(organizationName, "", accessToken, "", AzureLicenseType.INVALID, Instant.MIN, 0, null), "");
            String response = this.fetchConnectionData(restConnectionParams);

            AzureConnectionData azureConnectionData = MAPPER.readValue(response, AzureConnectionData.class);

            AzureConnectionData.AuthenticatedUser user = azureConnectionData.getAuthenticatedUser();

            // Computed once per organization. Contact details are stored only when the admin check
            // passes; a negative or failed check caches an empty entry that later calls reuse.
            ContactInfoCacheEntry orgContactInfo = organizationContactCache.computeIfAbsent(organizationName, key -> {
                try {
                    if (this.getIsUserAdmin(restConnectionParams)) {
                        return new ContactInfoCacheEntry(
                                Objects.toString(user.getProperties().getAccountUser().getValue(), null),
                                Objects.toString(user.getProviderDisplayName(), null)
                        );
                    }
                } catch (Exception e) {
                    log.error("Unable to check if user is admin: {}", e.getMessage());
                }
                return new ContactInfoCacheEntry(null, null);
            });

            return new InstanceIdAndSubject(azureConnectionData.getInstanceId(), user.getSubjectDescriptor(),
                    orgContactInfo.getContactEmail(), orgContactInfo.getContactName());
        } catch (Exception e) {
            log.error("Error while validating connection data: {}", e.getMessage());
            // Any failure, including a failed or unparsable connection data call, is logged and
            // gives null.
            return null;
        }
    }
}
