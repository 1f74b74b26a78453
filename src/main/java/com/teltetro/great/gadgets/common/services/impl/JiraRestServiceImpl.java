package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.JiraRestServiceProviderFactory;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.beans.ComputationResult;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseJiraExpressionDoubleValue;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseJiraExpressionIntValue;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesFieldValue;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesFieldValueNewApi;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesUtil;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Ref;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.BacklogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.BulkFetchChangelogsRequestDTO;
import com.teltetro.great.gadgets.common.ws.beans.BulkFetchChangelogsResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.ChangeHistoryBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.EpicInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangelogBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudSearchFiltersResult;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateRequestDTO;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedSettings;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedStatuses;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraNextGenBoardFeatures;
import com.teltetro.great.gadgets.common.ws.beans.JiraPriorityBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.ParentInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.RemoteLinkWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.TimeInStatusIssueInfoResultBean;
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogEntryBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogExpressionResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.WorklogFieldBean;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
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

	/**
	 * A class for converting an issue represented by JSON to the desired result type.
	 */
	public interface JsonIssueConverter<T> {

		/**
		 * Converts an issue represented in JSON to the desired type.
		 * @param jsonIssue the issue represented as JSON.
		 * @return the converted object.
		 */
		T convert(JSONObject jsonIssue);
	}

    /**
     * Converts a whole page at once and decides whether paging continues, unlike
     * JsonIssueConverter which handles one issue at a time.
     */
    static interface JsonIssuesConverter<T> {
        /**
         * @return false if this was the last processed element and we should stop getting further results
         */
        boolean convert(List<T> result, JSONArray jsonIssues);
    }

    private final List<String> listWhitelistedURLsForCachingStatuses = new ArrayList<>();
    private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);
    private SystemResourcesService resourcesService;
    private JiraRestServiceProviderFactory restServiceProviderFactory;
    private final int chunkSize = 50;
    private final ConcurrentMap<String, JiraInstanceCachedSettings> mapWithJiraInstancesCachedSettings = new ConcurrentHashMap<>();

    /**
     *  key: jira server URL
     *  value: the server's corresponding time zone
     */
    private final ConcurrentMap<String, DateTimeZone> mapWithJiraInstancesTimeZone = new ConcurrentHashMap<>();

    /**
     * Cached status lists are keyed by Jira base URL. A concurrent map is used so that parallel
     * requests for different instances can read and write it without extra locking.
     */
    private final ConcurrentMap<String, JiraInstanceCachedStatuses> mapWithJiraInstancesCachedStatuses = new ConcurrentHashMap<>();

    /**
     * Ignoring unknown properties lets the expression response carry extra keys (such as
     * "summaries") without failing deserialization; they are read later through
     * getAdditionalProperty.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public JiraRestServiceImpl() throws IOException, HttpRequestException {
        listWhitelistedURLsForCachingStatuses.add("https://tenant-one.example");
        listWhitelistedURLsForCachingStatuses.add("https://tenant-two.example");
        listWhitelistedURLsForCachingStatuses.add("https://tenant-three.example");
        listWhitelistedURLsForCachingStatuses.add("https://tenant-four.example");
        log.debug("Created JiraRestService instance");
    }

    private List<IssueInfoBean> searchForIssuesWithChangeLogs(String jql, String fields, String changeLogFields, boolean runAsProvidedUser, Integer maxResultsPerRead, PaginatedReadListener paginatedReadListener, JsonIssueConverter<IssueInfoBean> converter, List<String> listExtraFieldIDs, String extraFieldName, RestConnectionParams params) throws HttpRequestException, IOException {
        return searchForIssuesWithChangeLogs(jql, fields, changeLogFields, runAsProvidedUser, maxResultsPerRead, paginatedReadListener, converter, listExtraFieldIDs, extraFieldName, false, params);
    }

    /**
     * Searches issues without expanding changelogs inline, then fetches the changelogs in bulk
     * batches and recalculates each bean from its full history. Issues are keyed by id, so an
     * issue returned twice is kept once.
     */
    private List<IssueInfoBean> searchForIssuesWithChangeLogs(String jql, String fields, String changeLogFields, boolean runAsProvidedUser, Integer maxResultsPerRead, PaginatedReadListener paginatedReadListener, JsonIssueConverter<IssueInfoBean> converter, List<String> listExtraFieldIDs, String extraFieldName, boolean useJiraV2ApiWhenSearchingForIssues, RestConnectionParams params) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        if (maxResultsPerRead != null) {
            serviceCaller.setMaxResultsPerRead(maxResultsPerRead);
        }
        serviceCaller.setUseJiraV2ApiWhenSearchingForIssues(useJiraV2ApiWhenSearchingForIssues);

        // Changelog expansion is off here because the changelogs come from the separate bulk
        // fetch.
        return serviceCaller.searchForIssues(jql, fields, false, new JiraRestServiceProvider.SearchForIssuesPageProcessorDefaultImpl<IssueInfoBean>() {
            private final List<String> issueIds = new ArrayList<>(1000);
            private final Map<String, IssueInfoBean> issues = new HashMap<>(1000);

            @Override
            public PaginatedReadListener getPaginatedReadListener() {
                return paginatedReadListener;
            }

            // Fetches the changelogs of the issues collected so far in one bulk request
            private void processAccumulatedChangelogs() {
                if (issueIds.isEmpty()) {
                    return;
                }
                try {
                    JiraRestServiceImpl.this.getChangelogsForIssues(issueIds, issues, changeLogFields, listExtraFieldIDs, extraFieldName, params);
                    // The id list is cleared only after a successful fetch; on failure the
                    // exception escapes as a RuntimeException and the pending ids are left in
                    // place.
                    issueIds.clear();
                } catch (IOException | HttpRequestException e) {
                    // The page processor callbacks cannot throw checked exceptions, so IO and HTTP
                    // failures are wrapped and propagate unchecked out of the search.
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void convertIssueJsonAndAddToResult(JSONArray jsonIssues) {
                for (int i = 0; i < jsonIssues.length(); i++) {
                    // A later issue with the same id replaces the earlier bean but its id is added
                    // to the list again, so it is fetched a second time.
                    IssueInfoBean issueInfoBean = converter.convert(jsonIssues.getJSONObject(i));
                    issues.put(issueInfoBean.getId(), issueInfoBean);
                    issueIds.add(issueInfoBean.getId());
                }
                // Changelogs are fetched once at least 1000 issue ids have piled up, so each bulk
                // request covers up to a thousand issues plus whatever the last page added; a page
                // may push the count above 1000 before the flush happens.
                if (issueIds.size() >= 1000) {
                    processAccumulatedChangelogs();
                }
            }

            @Override
            protected IssueInfoBean convertIssueJson(JSONObject jsonObject) {
                return converter.convert(jsonObject);
            }

            @Override
            public List<IssueInfoBean> getIssues() {
                // Issues from the final pages that never reached the 1000 threshold get their
                // changelogs here, so results are only complete after getIssues has been called.
                processAccumulatedChangelogs();
                return new ArrayList<>(issues.values());
            }
        }, runAsProvidedUser);
    }

    /**
     * Fetches changelogs for the given ids and feeds each sorted list into the matching bean,
     * which is updated in place.
     */
    private void getChangelogsForIssues(List<String> issueIds, Map<String, IssueInfoBean> issues, String changeLogFields, List<String> listExtraFieldIDs, String extraFieldName, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, List<JSONObject>> changelogs = bulkFetchIssueChangelogs(issueIds, changeLogFields, params);
        for (String issueId : issueIds) {
            IssueInfoBean issueBean = issues.get(issueId);
            List<JSONObject> changelogsForIssue = changelogs.get(issueId);
            if (changelogsForIssue != null) {
                // Sort the changelog entries chronologically
                changelogsForIssue.sort((first, second) -> {
                    String timeFirst = first.getString("created");
                    String timeSecond = second.getString("created");
                    return new DateTime(timeFirst).compareTo(new DateTime(timeSecond));
                });
            }
            // An issue id with no changelog still gets recalculated with a null list, so
            // IssueInfoBean must accept null; only ids missing from the issue map are skipped.
            if (issueBean != null) {
                issueBean.recalculateBasedOnCompleteChangeLog(changelogsForIssue, listExtraFieldIDs, extraFieldName);
            }
        }
    }

    private <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog, boolean runAsProvidedUser, Integer maxResultsPerRead, PaginatedReadListener paginatedReadListener, JsonIssueConverter<T> converter, RestConnectionParams params) throws HttpRequestException, IOException {
        return searchForIssues(jql, fields, expandChangeLog, runAsProvidedUser, maxResultsPerRead, paginatedReadListener, converter, false, params);
    }

    private <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog, boolean runAsProvidedUser, Integer maxResultsPerRead, PaginatedReadListener paginatedReadListener, JsonIssueConverter<T> converter, boolean useJiraV2ApiWhenSearchingForIssues, RestConnectionParams params) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        if (maxResultsPerRead != null) {
            serviceCaller.setMaxResultsPerRead(maxResultsPerRead);
        }
        serviceCaller.setUseJiraV2ApiWhenSearchingForIssues(useJiraV2ApiWhenSearchingForIssues);

        return serviceCaller.searchForIssues(jql, fields, expandChangeLog, new JiraRestServiceProvider.SearchForIssuesPageProcessorDefaultImpl<T>() {
            @Override
            protected T convertIssueJson(JSONObject jsonObject) {
                return converter.convert(jsonObject);
            }

            @Override
            public PaginatedReadListener getPaginatedReadListener() {
                return paginatedReadListener;
            }
        }, runAsProvidedUser);
    }

    private <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog, boolean runAsProvidedUser, Integer maxResultsPerRead, JsonIssueConverter<T> converter, RestConnectionParams params) throws HttpRequestException, IOException {
        return searchForIssues(jql, fields, expandChangeLog, runAsProvidedUser, maxResultsPerRead, null, converter, params);
    }

    private <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog, boolean runAsProvidedUser, Integer maxResultsPerRead, JsonIssuesConverter<T> converter, RestConnectionParams params) throws HttpRequestException, IOException {
        return searchForIssues(jql, fields, expandChangeLog, runAsProvidedUser, maxResultsPerRead, converter, false, params);
    }

    /**
     * Page-level variant: the converter appends to the shared result list and returning false
     * stops further paging.
     */
    private <T> List<T> searchForIssues(String jql, String fields, boolean expandChangeLog, boolean runAsProvidedUser, Integer maxResultsPerRead, JsonIssuesConverter<T> converter, boolean useJiraV2ApiWhenSearchingForIssues, RestConnectionParams params) throws HttpRequestException, IOException {
        JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
        if (maxResultsPerRead != null) {
            serviceCaller.setMaxResultsPerRead(maxResultsPerRead);
        }
        serviceCaller.setUseJiraV2ApiWhenSearchingForIssues(useJiraV2ApiWhenSearchingForIssues);

        return serviceCaller.searchForIssues(jql, fields, expandChangeLog, new JiraRestServiceProvider.SearchForIssuesPageProcessorDefaultImpl<T>() {
            @Override
            protected T convertIssueJson(JSONObject jsonObject) {
                // Only the page-level conversion below is used by this processor, so the per-issue
                // hook is never reached.
                throw new RuntimeException("Not used");
            }

            @Override
            protected void convertIssueJsonAndAddToResult(JSONArray jsonIssues) {
                // The converter's boolean means "keep going", so it is negated into the stop flag.
                setShouldStop(!converter.convert(issues, jsonIssues));
            }
        }, runAsProvidedUser);
    }

    @Override
    public List<IssueInfoBean> getParentIssueDetailsFromSprint(SprintInfoBean sprint, int boardFilterId, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo, List<String> listQuickFilterJQLs, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        // Restricts to the given sprint, the board filter and standard issue types; the quick
        // filter clauses are then combined with this clause.
        String jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + "=" + sprint.getId() +
                " AND filter=" + boardFilterId + " AND issuetype IN standardIssueTypes()";

        // The list is copied so the caller's quick filter list is not changed by the added clause.
        List<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);
        listQuickFilterJQLToUse.add(jql);

        jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

        // These fields are read both from the issue and from its changelog; status is always
        // included.
        String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
        String fields = "id,key,created,parent,issuetype," + changelogFieldIds;
        JsonIssueConverter<IssueInfoBean> converter = new JsonIssueConverter<IssueInfoBean>() {
            @Override
            public IssueInfoBean convert(JSONObject jsonObject) {
                return isCloudEnvironment
                        ? new IssueInfoBean(jsonObject, true, calculationFieldInfo, sprintCustomFieldId, null, true)
                        : new IssueInfoBean(jsonObject, calculationFieldInfo, sprintCustomFieldId, null, true);
            }
        };

        // On cloud the issue data is read through a Jira expression evaluated in batches, instead
        // of the search endpoint used otherwise.
        if (isCloudEnvironment) {
            String jiraExpression = "{" +
                    "ids: issues.map(i => i.id)," +
                    "keys: issues.map(i => i.key)," +
                    "created: issues.map(i => i.created)," +
                    "parentKeys: issues.map(i => i.parent?.key)," +
                    generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo) +
                    sprintCustomFieldId + ": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id))," +
                    "issueTypeIds: issues.map(i => i.issueType.id)," +
                    "issueTypeNames: issues.map(i => i.issueType.name)," +
                    "hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel)," +
                    "statusIds: issues.map(i => i.status.id)" +
                    "}";

            // The expression returns bare sprint ids; this converter turns them back into the
            // [{"id": ...}] form the bean reads from search results.
            Map<String, AdditionalPropertyConverterToJSON> additionalPropertiesToAddToJSON =
                    Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE);

            // Batch size depends on how many fields are requested per issue; the second argument
            // is 1 here but 0 for the status-only queries.
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);

            return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds,
                    null,
                    jiraExpression, converter, batchSize, false, params, additionalPropertiesToAddToJSON);
        }

        return searchForIssues(jql, fields, true, false, null, converter, params);
    }

	/**
	 * This serializer writes a list of sprint ids as an array of {"id": value} objects, for
	 * example [7, 9] becomes [{"id":7},{"id":9}]. The field value must be a List, or the cast
	 * fails.
	 */
	protected static class SprintIdAdditionalPropertyConverterToJSON extends AdditionalPropertyConverterToJSON {

		public static final SprintIdAdditionalPropertyConverterToJSON INSTANCE = new SprintIdAdditionalPropertyConverterToJSON();

		@Override
		public void convert(JsonGenerator gen, String fieldName, Object fieldValue) throws IOException {
			gen.writeArrayFieldStart(fieldName);
            for (Object val : (List<?>) fieldValue) {
            	gen.writeStartObject();
            	gen.writeObjectField("id", val);
            	gen.writeEndObject();
            }
            gen.writeEndArray();
		}
	}

    /**
     * Statuses are queried in chunks of chunkSize to keep each JQL IN list bounded; an issue
     * matched by several chunks is kept once, by key.
     */
    @Override
    public List<IssueInfoBean> getIssueDetailsFromIntervalWithSpecificStatuses(String baseJQL, DateTime startDate, DateTime endDate, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, IssueInfoBean> mapIssues = new HashMap<String, IssueInfoBean>();

        // The loop runs size/chunkSize + 1 times, so with 50 statuses it produces one chunk of 50
        // and then an empty second chunk that the break below discards. An empty list on the first
        // pass still runs one query with no status filter at all.
        for (int currentChunk = 0; currentChunk <= (listStatuses.size() / chunkSize); currentChunk++) {
            List<JiraStatusBean> chunkOfStatuses = new ArrayList<JiraStatusBean>();

            for (int i = (currentChunk * chunkSize); i < listStatuses.size() && i < ((currentChunk + 1) * chunkSize); i++) {
                chunkOfStatuses.add(listStatuses.get(i));
            }

            // A trailing empty chunk would drop the status filter
            if (currentChunk > 0 && chunkOfStatuses.isEmpty()) {
                break;
            }

            // Issues are deduplicated by key across the status chunks
            for (IssueInfoBean issue : getOptimizedIssueDetailsFromIntervalWithSpecificStatuses(baseJQL, startDate, endDate, chunkOfStatuses, isCloudEnvironment, params)) {
                mapIssues.put(issue.getKey(), issue);
            }
        }

        return new ArrayList<IssueInfoBean>(mapIssues.values());
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String baseJQL, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        return getIssueDetailsWithSpecificStatuses(baseJQL, listStatuses, isCloudEnvironment, true, params);
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String baseJQL, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, boolean includeHistory, RestConnectionParams params) throws IOException, HttpRequestException {
        Map<String, IssueInfoBean> mapIssues = new HashMap<String, IssueInfoBean>();

        for (int currentChunk = 0; currentChunk <= (listStatuses.size() / chunkSize); currentChunk++) {
            List<JiraStatusBean> chunkOfStatuses = new ArrayList<JiraStatusBean>();

            for (int i = (currentChunk * chunkSize); i < listStatuses.size() && i < ((currentChunk + 1) * chunkSize); i++) {
                chunkOfStatuses.add(listStatuses.get(i));
            }

            // A trailing empty chunk would drop the status filter
            if (currentChunk > 0 && chunkOfStatuses.isEmpty()) {
                break;
            }

            // Issues are deduplicated by key across the status chunks
            for (IssueInfoBean issue : getOptimizedIssueDetailsWithSpecificStatuses(baseJQL, chunkOfStatuses, isCloudEnvironment, params)) {
                mapIssues.put(issue.getKey(), issue);
            }
        }

        return new ArrayList<IssueInfoBean>(mapIssues.values());
    }

    @Override
    public List<IssueInfoBean> getIssueDetailsFromInterval(String baseJQL, DateTime startDate, DateTime endDate, CalculationFieldBean calculationFieldInfo, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        // Both dates are shifted to the server's time zone first so the JQL date strings mean the
        // same instant on the server.
        startDate = updateDateToRemoteServerTimeZone(startDate, params);

        endDate = updateDateToRemoteServerTimeZone(endDate, params);

        // Issues updated after the start date and created before the end date
        String jql = baseJQL + " AND updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate) +
                "\" AND createdDate < \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\"";
        String calculationFieldId = calculationFieldInfo.getCalculationFieldId();
        String fields = "id,key,created," + calculationFieldId + "," + "status";

        JsonIssueConverter<IssueInfoBean> converter = new JsonIssueConverter<IssueInfoBean>() {
            @Override
            public IssueInfoBean convert(JSONObject jsonObject) {
                return isCloudEnvironment
                        ? new IssueInfoBean(jsonObject, true, calculationFieldInfo, null, null, true)
                        : new IssueInfoBean(jsonObject, calculationFieldInfo, null, null, true);
            }
        };

        if (isCloudEnvironment) {
            String jiraExpression = "{" +
                    "ids: issues.map(i => i.id)," +
                    "keys: issues.map(i => i.key)," +
                    "created: issues.map(i => i.created)," +
                    calculationFieldId + ": issues.map(i => i." + mapFieldForJiraExpression(calculationFieldId) + ")," +
                    "statusIds: issues.map(i => i.status.id)" +
                    "}";

            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);

            return getAllIssuesFromJqlUsingExpressionEvaluate(jql, calculationFieldId + ",status",
                    null,
                    jiraExpression, converter, batchSize, false, params);
        }

        // The search path expands changelogs inline and reads ISSUE_SEARCH_ITEMS_PER_PAGE issues
        // per page.
        return searchForIssues(jql, fields, true, false, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter, params);
    }

    protected List<IssueInfoBean> getOptimizedIssueDetailsFromIntervalWithSpecificStatuses(String baseJQL, DateTime startDate, DateTime endDate, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        startDate = updateDateToRemoteServerTimeZone(startDate, params);
        endDate = updateDateToRemoteServerTimeZone(endDate, params);

        String jql = baseJQL;

        // Selects issues whose status changed within the interval; the TO clause below further
        // limits this to changes into the given statuses.
        jql += " AND status CHANGED DURING (\"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate) +
                "\", \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\")";
        // A null or empty list leaves only the CHANGED DURING condition, matching any status
        // change in the interval.
        if ((listStatuses != null) && !listStatuses.isEmpty()) {
            String statusIDs = Util.getListElementsSeparatedByComma(listStatuses, JiraStatusBean::getId);
            jql += " TO (" + statusIDs + ")";
        }

        String fields = "id,key,issuetype,created,status";

        JsonIssueConverter<IssueInfoBean> converter = new JsonIssueConverter<IssueInfoBean>() {
            @Override
            public IssueInfoBean convert(JSONObject jsonObject) {
                // Only status history is needed here, so an empty calculation field is used.
                return isCloudEnvironment
                        ? new IssueInfoBean(jsonObject, true, new CalculationFieldBean(null, null), null, null, true)
                        : new IssueInfoBean(jsonObject, new CalculationFieldBean(null, null), null, null, true);
            }
        };

        String jiraExpression = "{" +
                "ids: issues.map(issue => issue.id)," +
                "keys: issues.map(issue => issue.key)," +
                "created: issues.map(issue => issue.created)," +
                "issueTypeNames: issues.map(issue => issue.issueType.name)," +
                "statusIds: issues.map(issue => issue.status.id)" +
                "}";
        // The expression is built even on non-cloud paths but only used on cloud.
        int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 0);

        return isCloudEnvironment
                ? getAllIssuesFromJqlUsingExpressionEvaluate(jql, "status",
                    null, jiraExpression,
                    converter, batchSize, false, params)
                :
                searchForIssues(jql, fields, true, false, null, converter, params);
    }

    protected List<IssueInfoBean> getOptimizedIssueDetailsWithSpecificStatuses(String baseJQL, List<JiraStatusBean> listStatuses, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
        String jql = baseJQL;

        // A null or empty status list leaves the base JQL unfiltered by status.
        if ((listStatuses != null) && !listStatuses.isEmpty()) {
            String statusIDs = Util.getListElementsSeparatedByComma(listStatuses, JiraStatusBean::getId);
            jql += " AND status IN (" + statusIDs + ")";
        }

        String fields = "id,key,issuetype,created,status";

        CalculationFieldBean calculationField = new CalculationFieldBean(null, null);
        JsonIssueConverter<IssueInfoBean> converter = new JsonIssueConverter<IssueInfoBean>() {
            @Override
            public IssueInfoBean convert(JSONObject jsonObject) {
                return isCloudEnvironment
                        ? new IssueInfoBean(jsonObject, true, calculationField, null, null, true)
                        : new IssueInfoBean(jsonObject, calculationField, null, null, true);
            }
        };

        if (isCloudEnvironment) {
            String jiraExpression = "{" +
                    "ids: issues.map(issue => issue.id)," +
                    "keys: issues.map(issue => issue.key)," +
                    "created: issues.map(issue => issue.created)," +
                    "issueTypeNames: issues.map(issue => issue.issueType.name)," +
                    "statusIds: issues.map(issue => issue.status.id)" +
                    "}";
            int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 0);

            return getAllIssuesFromJqlUsingExpressionEvaluate(jql, "status",
                    null, jiraExpression,
                    converter, batchSize, false, params);
        }

        return searchForIssues(jql, fields, true, false, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter, params);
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

        JsonIssueConverter<IssueInfoBean> converter = jsonIssue -> new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, false);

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
                                            ParentInfoBean parentInfo = new ParentInfoBean(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentFieldsObj.getString("summary"), Constants.MAX_ISSUE_SUMMARY_LENGTH), issueTypeObj.getString("name"));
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

	@Override
	public List<IssueInfoBean> getIssueDetailsForSubTasksByParentUpdatedOrCreatedAfterDate(DateTime date,
			String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo,
			List<String> listParentKeys, List<String> listQuickFilterJQLs, boolean isCloudEnvironment,
			RestConnectionParams params) throws IOException, HttpRequestException {

		ArrayList<IssueInfoBean> list = new ArrayList<IssueInfoBean>();

		// the parent keys are queried in chunks of 50
		for (int currentChunk = 0; currentChunk <= listParentKeys.size() / 50; currentChunk++) {
			List<String> chunkOfParentKeys = new ArrayList<String>();
    		// Both bounds are needed: the first stops at the end of the list and the second stops
    		// at the chunk's end, so chunk 1 of 120 keys covers indices 50 to 99.
    		for (int i = currentChunk * 50; i < listParentKeys.size() && i < (currentChunk + 1) * 50; i++) {
    			chunkOfParentKeys.add(listParentKeys.get(i));
    		}

    		list.addAll(rawGetIssueDetailsForSubTasksByParent(date, sprintCustomFieldId,
    				calculationFieldInfo, chunkOfParentKeys, isCloudEnvironment, params));
		}

		return list;
	}

	private List<IssueInfoBean> rawGetIssueDetailsForSubTasksByParent(DateTime date, String sprintCustomFieldId,
			CalculationFieldBean calculationFieldInfo, List<String> listParentKeys,
			boolean isCloudEnvironment, RestConnectionParams params)
			throws IOException, HttpRequestException {

		ArrayList<IssueInfoBean> list = new ArrayList<IssueInfoBean>();

		// An empty key list would otherwise produce "parent IN ()", so it returns early with an
		// empty result instead.
		if (listParentKeys == null || listParentKeys.isEmpty()) {
			return list;
		}

		String inClause = Util.getListElementsSeparatedByComma(listParentKeys);
		String jql = "parent IN (" + inClause + ") AND " +
				"(updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\" OR createdDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\") AND " +
				"issuetype IN subtaskIssueTypes()";

		// These ids are passed separately as the changelog fields, and they are also appended to
		// the requested fields. The calculation field id comes first, then the sprint field, then
		// status.
		String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
		String fields = "id,key,created,parent,issuetype," + changelogFieldIds;

		// Cloud issues are built from the flattened expression result, so the constructor taking
		// the extra true flag is used there. Server issues come straight from search results.
		JsonIssueConverter<IssueInfoBean> converter = jsonIssue-> isCloudEnvironment ?
				new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, false) :
					new IssueInfoBean(jsonIssue, calculationFieldInfo, sprintCustomFieldId, null, false);

		if (isCloudEnvironment) {
			StringBuilder jiraExpression = new StringBuilder();
			jiraExpression.append("{");
			jiraExpression.append("ids: issues.map(i => i.id),");
			jiraExpression.append("keys: issues.map(i => i.key),");
			jiraExpression.append("created: issues.map(i => i.created),");
			jiraExpression.append("parentKeys: issues.map(i => i.parent?.key),");
			jiraExpression.append(generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo));
			// The sprint field is emitted as a list of sprint ids and falls back to an empty list
			// when the issue has none. Its key is the raw custom field id, so it matches the key
			// of the property converter map passed below.
			jiraExpression.append(sprintCustomFieldId).append(": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id)),");
			jiraExpression.append("issueTypeIds: issues.map(i => i.issueType.id),");
			jiraExpression.append("issueTypeNames: issues.map(i => i.issueType.name),");
			jiraExpression.append("hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel),");
			jiraExpression.append("statusIds: issues.map(i => i.status.id)");
			jiraExpression.append("}");

			// The batch size depends on the number of requested fields. For example, 5 fixed
			// fields plus 3 changelog ids gives 8.
			int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);
			// The first true asks for changelogs on the subtask path. The sprint-field serializer
			// re-nests the flat sprint ids that the expression produced.
			return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds, null, jiraExpression.toString(),
					converter, batchSize, true, params, Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE));
		} else {
			// Server search passes no page size here, so paging is left to searchForIssues
			// defaults.
			return searchForIssues(jql, fields, true, true, null, converter, params);
		}
	}

	private List<IssueInfoBean> rawGetIssueDetailsForSubTasksByParentList(String sprintCustomFieldId,
			List<String> listQuickFilterJQLs, CalculationFieldBean calculationFieldInfo,
			List<String> listParentKeys, boolean isCloudEnvironment, RestConnectionParams params)
					throws IOException, HttpRequestException {

		ArrayList<IssueInfoBean> list = new ArrayList<IssueInfoBean>();

		if (listParentKeys == null || listParentKeys.isEmpty()) {
			return list;
		}

		String inClause = Util.getListElementsSeparatedByComma(listParentKeys);
		String jql = "parent IN (" + inClause + ") AND " +
				"issuetype IN subtaskIssueTypes()";

		List<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);
		listQuickFilterJQLToUse.add(jql);
		jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

		String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
		String fields = "id,key,created,parent,issuetype," + changelogFieldIds;

		JsonIssueConverter<IssueInfoBean> converter = jsonIssue-> isCloudEnvironment ?
				new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, false) :
					new IssueInfoBean(jsonIssue, calculationFieldInfo, sprintCustomFieldId, null, false);

		if (isCloudEnvironment) {
			StringBuilder jiraExpression = new StringBuilder();
			jiraExpression.append("{");
			jiraExpression.append("ids: issues.map(i => i.id),");
			jiraExpression.append("keys: issues.map(i => i.key),");
			jiraExpression.append("created: issues.map(i => i.created),");
			jiraExpression.append("parentKeys: issues.map(i => i.parent?.key),");
			jiraExpression.append(generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo));
			jiraExpression.append(sprintCustomFieldId).append(": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id)),");
			jiraExpression.append("issueTypeIds: issues.map(i => i.issueType.id),");
			jiraExpression.append("issueTypeNames: issues.map(i => i.issueType.name),");
			jiraExpression.append("hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel),");
			jiraExpression.append("statusIds: issues.map(i => i.status.id)");
			jiraExpression.append("}");

			int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);
			return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds, null, jiraExpression.toString(),
					converter, batchSize, true, params, Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE));
		} else {
			return searchForIssues(jql, fields, true, true, null, converter, params);
		}
	}

	@Override
	public List<IssueInfoBean> getParentIssueDetailsFromSprint(int sprintId, int boardFilterId,
			List<String> listQuickFilterJQLs, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo,
			boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

		// The sprint field id is placed directly into the JQL and the expression, so a blank id is
		// rejected before any request is built.
		if (StringUtils.isBlank(sprintCustomFieldId)) {
			throw new RuntimeException("Blank id for the sprintCustomField.");
		}

		if (StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) {
			throw new RuntimeException("Blank id for the calculation field.");
		}

		// The sprint condition is combined with the board filter and limited to standard issue
		// types, so subtasks are excluded. The quick filters are then joined with it.
		String jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " = " + sprintId + " AND filter=" + boardFilterId + " AND issuetype IN standardIssueTypes()";
		// The caller's list is copied so that appending the sprint clause does not change it.
		List<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);
		listQuickFilterJQLToUse.add(jql);
		jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

		String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
		String fields = "id,key,created,parent,issuetype," + changelogFieldIds;

		JsonIssueConverter<IssueInfoBean> converter = jsonIssue-> isCloudEnvironment ?
				new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, true) :
					new IssueInfoBean(jsonIssue, calculationFieldInfo, sprintCustomFieldId, null, true);

		if (isCloudEnvironment) {
			StringBuilder jiraExpression = new StringBuilder();
			jiraExpression.append("{");
			jiraExpression.append("ids: issues.map(i => i.id),");
			jiraExpression.append("keys: issues.map(i => i.key),");
			jiraExpression.append("created: issues.map(i => i.created),");
			jiraExpression.append("parentKeys: issues.map(i => i.parent?.key),");
			jiraExpression.append(generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo));
			jiraExpression.append(sprintCustomFieldId).append(": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id)),");
			jiraExpression.append("issueTypeIds: issues.map(i => i.issueType.id),");
			jiraExpression.append("issueTypeNames: issues.map(i => i.issueType.name),");
			jiraExpression.append("hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel),");
			jiraExpression.append("statusIds: issues.map(i => i.status.id)");
			jiraExpression.append("}");

			int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);
			// Unlike the subtask variants, this passes false here, and on server it sets an
			// explicit page size below.
			return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds, null, jiraExpression.toString(),
					converter, batchSize, false, params, Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE));
		} else {
			return searchForIssues(jql, fields, true, false, Constants.ISSUE_SEARCH_ITEMS_PER_PAGE, converter, params);
		}
	}

	@Override
	public List<String> getParentIssueKeysFromSprint(int sprintId, int boardFilterId,
			List<String> listQuickFilterJQLs, String sprintCustomFieldId, RestConnectionParams params) throws IOException, HttpRequestException {

		if (StringUtils.isBlank(sprintCustomFieldId)) {
			throw new RuntimeException("Blank id for the sprintCustomField.");
		}

		String jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + " = " + sprintId + " AND filter=" + boardFilterId + " AND issuetype IN standardIssueTypes()";
		List<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);
		listQuickFilterJQLToUse.add(jql);
		jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

		// Only the keys are needed, so the request asks for id and key without changelog, with a
		// page size of 5000.
		return searchForIssues(jql, "id,key", false, false, 5000, jsonIssue -> jsonIssue.getString("key"), params);
	}

	@Override
	public List<IssueInfoBean> getIssueDetailsFromSprintUpdatedOrCreatedAfterDate(int sprintId, List<String> listQuickFilterJQLs, DateTime date,
			int boardFilterId, String sprintCustomFieldId, CalculationFieldBean calculationFieldInfo, boolean includeSubTasks,
			boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

                // The date is shifted to the server's time zone before it is formatted into JQL.
                // This is needed because JQL date literals are read in server time.
                date = updateDateToRemoteServerTimeZone(date, params);

		if (StringUtils.isBlank(sprintCustomFieldId)) {
			throw new RuntimeException("Blank id of the sprintCustomField.");
		}

		if (StringUtils.isBlank(calculationFieldInfo.getCalculationFieldId())) {
			throw new RuntimeException("Blank id of the calculation field.");
		}

		String jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + "=" + sprintId + " AND filter=" + boardFilterId + " AND " +
				"(updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\" OR createdDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(date) + "\")";

		// Subtasks are excluded only when the caller asks for it. Otherwise the date filter
		// applies to every issue type in the sprint.
		if (!includeSubTasks) {
			jql += " AND issuetype IN standardIssueTypes()";
		}

		List<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);
		listQuickFilterJQLToUse.add(jql);
		jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);

		String changelogFieldIds = calculationFieldInfo.getCalculationFieldId() + "," + sprintCustomFieldId + ",status";
		String fields = "id,key,created,parent,issuetype," + changelogFieldIds;

		JsonIssueConverter<IssueInfoBean> converter = jsonIssue-> isCloudEnvironment ?
				new IssueInfoBean(jsonIssue, true, calculationFieldInfo, sprintCustomFieldId, null, true) :
					new IssueInfoBean(jsonIssue, calculationFieldInfo, sprintCustomFieldId, null, true);

		if (isCloudEnvironment) {
			StringBuilder jiraExpression = new StringBuilder();
			jiraExpression.append("{");
			jiraExpression.append("ids: issues.map(i => i.id),");
			jiraExpression.append("keys: issues.map(i => i.key),");
			jiraExpression.append("created: issues.map(i => i.created),");
			jiraExpression.append("parentKeys: issues.map(i => i.parent?.key),");
			jiraExpression.append(generateCalculationFieldMappingsForJiraExpression(calculationFieldInfo));
			jiraExpression.append(sprintCustomFieldId).append(": issues.map(i => (i." + sprintCustomFieldId + " ?? []).map(s => s.id)),");
			jiraExpression.append("issueTypeIds: issues.map(i => i.issueType.id),");
			jiraExpression.append("issueTypeNames: issues.map(i => i.issueType.name),");
			jiraExpression.append("hierarchyLevels: issues.map(i => i.issueType.hierarchyLevel),");
			jiraExpression.append("statusIds: issues.map(i => i.status.id)");
			jiraExpression.append("}");

			int batchSize = Util.computeBatchSizeForJiraExpressionRequests(fields.split(",").length, 1);
			return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changelogFieldIds, null, jiraExpression.toString(),
					converter, batchSize, false, params, Map.of(sprintCustomFieldId, SprintIdAdditionalPropertyConverterToJSON.INSTANCE));
		} else {
			return searchForIssues(jql, fields, true, false, null, converter, params);
		}
	}

	@Override
	public List<IssueInfoBean> getIssueDetailsFromKanbanBoard(int boardId, CalculationFieldBean estimationFieldInfo,
			List<String> listQuickFilterJQLs, boolean includeSubTasks, List<JiraStatusBean> listSpecificStatuses,
			boolean withChangeLog, boolean withEpicLinkAsParent, boolean withReporter, boolean runAsCurrentUser,
			boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {

		String apiPath = "/rest/agile/1.0/board/" + boardId + "/issue";

		// A board whose sub-query is blank adds no extra clause. A non-blank sub-query is wrapped
		// in parentheses so its OR terms stay grouped when joined.
		String boardSubQueryJQL = getSubQueryOfAgileBoard(boardId, params);

		ArrayList<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);

		if (StringUtils.isNotBlank(boardSubQueryJQL)) {
			listQuickFilterJQLToUse.add("(" + boardSubQueryJQL + ")");
		}

		if (!includeSubTasks) {
			listQuickFilterJQLToUse.add("issuetype not in subTaskIssueTypes()");
		}

		if (listSpecificStatuses != null && !listSpecificStatuses.isEmpty()) {
			String statusIDs = Util.getListElementsSeparatedByComma(listSpecificStatuses, JiraStatusBean::getId);
			listQuickFilterJQLToUse.add("status IN (" + statusIDs + ")");
		}

		String jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);
		// The encoded form is used only in the URL string set on the caller. The parameters map
		// below carries the raw JQL.
		String jqlValueEncoded = URLEncoder.encode(jql, StandardCharsets.UTF_8);

		String fieldIds = "id,key,created,parent,issuetype,status,summary,assignee,priority" +
				(estimationFieldInfo != null && !StringUtils.isBlank(estimationFieldInfo.getCalculationFieldId()) ? "," + estimationFieldInfo.getCalculationFieldId() : "") +
				(withEpicLinkAsParent ? "," + getIdEpicLink(params) : "") + (withReporter ? ",reporter" : "");

		// The jql parameter is omitted entirely when no filters remain. Changelog expansion is
		// requested inline only on server, because cloud fetches changelogs separately after
		// paging.
		String requestQueryParametersEncoded =
				(StringUtils.isNotBlank(jql) ? "jql=" + jqlValueEncoded + "&" : "") +
				"fields=" + fieldIds +
				(!isCloudEnvironment && withChangeLog ? "&expand=changelog" : "");

		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

		serviceCaller.setAdditionalServiceUrlParams(requestQueryParametersEncoded);

		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("fields", fieldIds);
		if (StringUtils.isNotBlank(jql)) {
			parameters.put("jql", jql);
		}
		if (!isCloudEnvironment && withChangeLog) {
			parameters.put("expand", "changelog");
		}

		String idEpicLink = getIdEpicLink(params);

		// readPaginatedResponse collects the "issues" array from every page. Each JSONArray in the
		// result is one page.
		List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET", "issues", parameters, runAsCurrentUser);

		ArrayList<String> issueIds = new ArrayList<String>();
		// Insertion order keeps the board's issue order in the returned list. A repeated id
		// replaces the bean but keeps its first position.
		LinkedHashMap<String, IssueInfoBean> issues = new LinkedHashMap<String, IssueInfoBean>();
		responseDataArray.forEach(response -> {
			for (int i = 0; i < response.length(); i++) {
				IssueInfoBean issue = new IssueInfoBean(response.getJSONObject(i), estimationFieldInfo, null, idEpicLink, true);
				issues.put(issue.getId(), issue);
				issueIds.add(issue.getId());
			}
		});

		// On cloud, status changelogs are loaded in a second pass for the collected ids and
		// attached to the beans in the map.
		if (isCloudEnvironment && withChangeLog) {
			getChangelogsForIssues(issueIds, issues, "status", null, null, params);
		}

		return new ArrayList<IssueInfoBean>(issues.values());
	}

	@Override
	public List<IssueInfoBean> getIssueDetailsFromScrumBoard(int boardId, int sprintId, CalculationFieldBean estimationFieldInfo,
			List<String> listQuickFilterJQLs, boolean includeSubTasks, List<JiraStatusBean> listSpecificStatuses, boolean withChangeLog,
			boolean withEpicLinkAsParent, boolean withReporter, boolean runAsCurrentUser, boolean isCloudEnvironment, RestConnectionParams params)
					throws IOException, HttpRequestException {

		// The sprint issue endpoint already scopes issues to the board and sprint, so unlike the
		// Kanban variant no board sub-query is added.
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/sprint/" + sprintId + "/issue";

		ArrayList<String> listQuickFilterJQLToUse = new ArrayList<String>(listQuickFilterJQLs);

		if (!includeSubTasks) {
			listQuickFilterJQLToUse.add("issuetype not in subTaskIssueTypes()");
		}

		if (listSpecificStatuses != null && !listSpecificStatuses.isEmpty()) {
			String statusIDs = Util.getListElementsSeparatedByComma(listSpecificStatuses, JiraStatusBean::getId);
			listQuickFilterJQLToUse.add("status IN (" + statusIDs + ")");
		}

		String jql = JiraUtil.prepareQueryBasedOnQuickFilters(listQuickFilterJQLToUse);
		String jqlValueEncoded = URLEncoder.encode(jql, StandardCharsets.UTF_8);

		String fieldIds = "id,key,created,parent,issuetype,status,summary,assignee,priority" +
				(estimationFieldInfo != null && !StringUtils.isBlank(estimationFieldInfo.getCalculationFieldId()) ? "," + estimationFieldInfo.getCalculationFieldId(): "") +
				(withEpicLinkAsParent ? "," + getIdEpicLink(params) : "") + (withReporter ? ",reporter" : "");

		String requestQueryParametersEncoded =
				(StringUtils.isNotBlank(jql) ? "jql=" + jqlValueEncoded + "&" : "") +
				"fields=" + fieldIds +
		        (!isCloudEnvironment && withChangeLog ? "&expand=changelog" : "");

		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

		serviceCaller.setAdditionalServiceUrlParams(requestQueryParametersEncoded);

		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("fields", fieldIds);
		if (StringUtils.isNotBlank(jql)) {
			parameters.put("jql", jql);
		}
		if (!isCloudEnvironment && withChangeLog) {
			parameters.put("expand", "changelog");
		}

		String idEpicLink = getIdEpicLink(params);

		List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET", "issues", parameters, runAsCurrentUser);

		ArrayList<String> issueIds = new ArrayList<String>();
		LinkedHashMap<String, IssueInfoBean> issues = new LinkedHashMap<String, IssueInfoBean>();
		responseDataArray.forEach(response -> {
			for (int i = 0; i < response.length(); i++) {
				IssueInfoBean issue = new IssueInfoBean(response.getJSONObject(i), estimationFieldInfo, null, idEpicLink, true);
				issues.put(issue.getId(), issue);
				issueIds.add(issue.getId());
			}
		});

		if (isCloudEnvironment && withChangeLog) {
			getChangelogsForIssues(issueIds, issues, "status", null, null, params);
		}

		return new ArrayList<IssueInfoBean>(issues.values());
	}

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
            params_.put("startAt", Integer.toString(pageNumber * Constants.PROJECT_SEARCH_ITEMS_PER_PAGE));
            params_.put("maxResults", Integer.toString(Constants.PROJECT_SEARCH_ITEMS_PER_PAGE));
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

        return new VersionBean(apiResult);
    }

    @Override
    public Project getProjectById(String projectId, RestConnectionParams params) throws IOException, HttpRequestException {
        final String apiPath = "/rest/api/2/project/"+projectId;
        final HashMap<String, String> params_ = new HashMap<>();
        final JiraRestServiceProvider serviceCaller = this.getRestServiceProvider(params);
        final JSONObject apiResult = serviceCaller.getResultAsObject(apiPath,"GET",params_,true);

        return new Project(apiResult);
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
                    Constants.MAX_EPICS_TO_RETRIEVE,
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
            return this.searchForIssues(jql, "summary", false, true, Constants.MAX_EPICS_TO_RETRIEVE,
                    (results, jsonIssues) -> {
                        // The size check stops adding once 50 epics are held, even if a page
                        // contains more issues.
                        for (int i = 0; i < jsonIssues.length() && results.size() < Constants.MAX_EPICS_TO_RETRIEVE; i++) {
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

    /**
     * Determines the display value of a field of an issue and adds it to listFieldValuesFound
     * @param fieldId id of the field whose value is determined
     * @param fieldType type of the field
     * @param listFieldValuesFound list to which the value found is added
     * @param epicLinkFieldId id of the Epic Link field
     * @param mapEpicLinkIssueKeysFound map to which the issue keys found in the Epic Link field are added
     * @param mapParentTaskIssueKeysFound map to which keys of parents whose data is still to be fetched are added
     * @param fieldOfIssue value of the field taken from the 'fields' property of the issue
     * @param isCloudEnvironment flag indicating whether the current situation involves Jira Cloud
     * @param sprintFieldId id of the Sprint field
     * @param fieldName Jira name of the field
     * @param mapAssetFieldWorkspacesWithObjectIds map of asset workspace IDs to the object IDs found in asset fields
     */
    private void getTheValueForField(String fieldId, String fieldType, List<String> listFieldValuesFound, String epicLinkFieldId,
                                     Map<String, String> mapEpicLinkIssueKeysFound,
                                     Map<String, String> mapParentTaskIssueKeysFound, Object fieldOfIssue,
                                     boolean isCloudEnvironment, String sprintFieldId, String fieldName,
                                     Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds) {
        /**
         * Parent_of_epic and parent need to be processed the same way.
         * Remember the initial fieldId
         */
        String initialFieldId = fieldId;
        if (fieldId.equals("statusCategory")) {
            if (fieldOfIssue instanceof JSONObject) {
                fieldOfIssue = ((JSONObject) fieldOfIssue).get("statusCategory");
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else if (fieldId.equals("parent_of_epic") ||
                fieldId.equals("parent_of_epic_type") ||
                fieldId.equals("parent_of_epic_due_date") ||
                fieldId.equals("parent_epic_due_date") ||
                fieldId.equals("parent_l3") ||
                fieldId.equals("parent_l3_type") ||
                fieldId.equals("parent_l3_due_date")) {
            /**
             * Change fieldId to be able to pick it from issue fields
             * The rest will be done further
             */
            fieldId = "parent";
        } else if (fieldId.startsWith("approval_status") ||
                fieldId.startsWith("approvals_approved") ||
                fieldId.startsWith("approvals_pending") ||
                fieldId.startsWith("approvals_declined")) {
            //The data is based on cloud specific field
            if (!(fieldOfIssue instanceof JSONArray) || ((JSONArray)fieldOfIssue).isEmpty()) {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                return;
            }

            //take only the last entry
            fieldOfIssue = ((JSONArray)fieldOfIssue).get(((JSONArray) fieldOfIssue).length() - 1);

            // For approvals_* fields the value becomes the approvers array of that approval,
            // filtered down to the decision named in the field id. approval_status keeps the whole
            // approval object so that its finalDecision can be read later.
            if (!fieldId.startsWith("approval_status")) {
                //remove all the approvals that don't match the condition of fieldId (approved/pending/declined)
                fieldOfIssue = ((JSONObject)fieldOfIssue).getJSONArray("approvers");
                //iterate backwards so removing items doesn't shift the ones not yet checked
                for (int i = (((JSONArray) fieldOfIssue).length() - 1); i >= 0; i--) {
                    // An unrecognised prefix maps to the empty string, and then every approver
                    // would be removed. Here the enclosing prefix check guarantees one of the
                    // three known decisions.
                    if (!getApproverDecisionValueBasedOnFieldId(fieldId).equals(((JSONArray) fieldOfIssue).getJSONObject(i).getString("approverDecision"))) {
                        ((JSONArray) fieldOfIssue).remove(i);
                    }
                }
            }
        }

        if ("team".equals(fieldType)) {
            // Besides Java null, a JSON null whose text is "null" counts as empty.
            if (fieldOfIssue != null && !fieldOfIssue.toString().equals("null")) {
                listFieldValuesFound.add(JiraUtil.extractTeamField((JSONObject) fieldOfIssue, isCloudEnvironment));
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else {
            // On Cloud the Sprint value comes as an array of sprint objects; it is reduced to the
            // single sprint with the highest id before the generic handling below. An empty array
            // yields the empty value and returns at once, so no other branch sees it.
            if (isCloudEnvironment && fieldId.equals(sprintFieldId)  && fieldOfIssue instanceof JSONArray) {
                if (((JSONArray)fieldOfIssue).isEmpty()) {
                    listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    return;
                }
                //take only the most recent Sprint
                fieldOfIssue = JiraUtil.extractSprintWithHighestIdFromSprintValueSpecificToCloud((JSONArray)fieldOfIssue);
            }

            // Same null test as for team fields: a missing value or a JSON null adds nothing here.
            if (fieldOfIssue != null && !fieldOfIssue.toString().equals("null")) {
                // On Server the Satisfaction field is parsed by its own helper; when that yields
                // no number, the empty value is used.
                if (!isCloudEnvironment && fieldName.equals("Satisfaction")) {
                    Integer satisfaction = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform(fieldOfIssue.toString());

                    if (satisfaction != null) {
                        listFieldValuesFound.add(satisfaction.toString());
                    } else {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                } else if (fieldOfIssue instanceof JSONArray && !fieldId.equals(sprintFieldId)) { //custom field whose value is a JSON array - determine the field value as appending the values of its items
                    appendJSONArrayFieldValueAsString(listFieldValuesFound, (JSONArray)fieldOfIssue, fieldId, mapAssetFieldWorkspacesWithObjectIds);
                } else if (!(fieldOfIssue instanceof JSONObject)) {
                    //in data center when value of sprint field is a string follow this flow
                    String sprintName = JiraUtil.extractSprintNameFromSprintFieldValueSpecificToDataCenter(fieldOfIssue.toString());
                    if (StringUtils.isNotBlank(sprintName)) {
                        listFieldValuesFound.add(sprintName);
                    } else {

                        /**
                         * Replace ALL occurrences of "," with "=cm="
                         * This will help to avoid issues with field values that contain commas
                         */
                        String fieldValue = fieldOfIssue.toString().replaceAll(",", "=cm=");
                        listFieldValuesFound.add(fieldValue); //simply add the field value if it doesn't have multiple values

                        /**
                         * If the current field is the custom Epic Link field then add its value to map of epic link issue keys found
                         */
                        if (fieldId.equals(epicLinkFieldId)) {
                            // The map works as a set of Epic keys: the value is always the empty
                            // string, and a repeated key is stored once. The key stored is the
                            // comma-escaped value, the same text written into the list.
                            mapEpicLinkIssueKeysFound.put(fieldValue, "");
                        }
                    }
                } else if (fieldId.equals("parent") && fieldOfIssue instanceof JSONObject) {
                    // Only this branch can send a key back: a non-null return means a placeholder
                    // naming that parent was added and the parent's own data must still be
                    // fetched, so the key goes into mapParentTaskIssueKeysFound for a later pass.
                    String nonEpicOrInitiativeParentFound = extractParentFieldIfParentIsEpicOrInitiativeAndReturnNonEpicOrNonInitiativeParent(fieldId, listFieldValuesFound,
                            (JSONObject) fieldOfIssue, initialFieldId);
                    if (nonEpicOrInitiativeParentFound != null) {
                        mapParentTaskIssueKeysFound.put(nonEpicOrInitiativeParentFound, "");
                    }
                } else if (!fieldName.equals("Request Type") && !fieldName.equals("Customer Request Type") ||
                        !(fieldOfIssue instanceof JSONObject)) {
                    // A cascading select has "value" and "child" but no "children"; it is shown as
                    // "parent - child", for example "Hardware - Laptop", or "Hardware - " when the
                    // child has no value.
                    if (fieldOfIssue instanceof JSONObject && ((JSONObject) fieldOfIssue).has("child") &&
                            ((JSONObject) fieldOfIssue).has("value") && !((JSONObject) fieldOfIssue).has("children")) {
                        String value = ((JSONObject) fieldOfIssue).getString("value");

                        if (StringUtils.isNotBlank(value)) {
                            JSONObject child = ((JSONObject) fieldOfIssue).getJSONObject("child");

                            if (child.has("value")) {
                                listFieldValuesFound.add(value + " - " + child.getString("value"));
                            } else {
                                listFieldValuesFound.add(value + " - ");
                            }
                        } else {
                            listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                        }
                    } else if (!((fieldId.startsWith("approval_status") &&
                            appendOptionalJSONString(listFieldValuesFound, (JSONObject)fieldOfIssue, "finalDecision", fieldId, true)) ||
                            appendOptionalJSONString(listFieldValuesFound, (JSONObject)fieldOfIssue, "value", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "displayName", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "name", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "rating", fieldId, false))) {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                } else if (((JSONObject) fieldOfIssue).has("requestType")) {
                    JSONObject requestType = ((JSONObject) fieldOfIssue).getJSONObject("requestType");

                    if (requestType.has("name")) {
                        listFieldValuesFound.add(requestType.getString("name"));
                    } else {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                }
            }
        }
    }

    /**
     * Maps an approvals_* field id to the approverDecision text it keeps.
     */
    private static String getApproverDecisionValueBasedOnFieldId(String fieldId) {
        if (fieldId.startsWith("approvals_approved")) {
            return "approved";
        } else if (fieldId.startsWith("approvals_pending")) {
            return "pending";
        } else if (fieldId.startsWith("approvals_declined")) {
            return "declined";
        } else {
            return "";
        }
    }

    /**
     * Appends worklog field values to the CSV line
     * @param line StringBuilder to append the worklog fields to
     * @param worklogEntry the worklog entry bean
     * @param fieldsDisplayModeMap map of field IDs to their display modes
     * @param worklogTotal string containing the total time spent for the issue
     * @param params REST connection parameters
     */
    private void appendWorklogFieldsToCSVLine(StringBuilder line, WorklogEntryBean worklogEntry,
                                             Map<String, String> fieldsDisplayModeMap, String worklogTotal,
                                             RestConnectionParams params) {
        // Worklog Author
        String author = "";
        if (worklogEntry.getAuthor() != null) {
            // Author falls back from displayName to accountId, then to an empty string.
            author = worklogEntry.getAuthor().getDisplayName() != null ? worklogEntry.getAuthor().getDisplayName() :
                    (worklogEntry.getAuthor().getAccountId() != null ? worklogEntry.getAuthor().getAccountId() : "");
        }
        line.append(author.replaceAll(",", "=cm=")).append(",");

        // Worklog Comment
        String commentText = worklogEntry.getComment() != null ? worklogEntry.getComment() : "";
        // Newlines and carriage returns become spaces so that a comment cannot break the CSV row;
        // commas are escaped as for other values.
        line.append(commentText.replaceAll(",", "=cm=").replaceAll("\n", " ").replaceAll("\r", " ")).append(",");

        // Worklog Date
        String started = worklogEntry.getStarted() != null ? worklogEntry.getStarted() : "";
        line.append(formatFieldValueInRequiredFormatIfAny("worklogDate", "datetime",
                started.replaceAll(",", "=cm="), fieldsDisplayModeMap.get("worklogDate"), params)).append(",");

        // Worklog Time Spent Seconds
        line.append(formatFieldValueInRequiredFormatIfAny("worklogTimeSpentSeconds", "number",
                String.valueOf(worklogEntry.getTimeSpentSeconds() != null ? worklogEntry.getTimeSpentSeconds() : 0L),
                fieldsDisplayModeMap.get("worklogTimeSpentSeconds"), params));

        // Worklog Total Time Spent
        line.append(",").append(worklogTotal);
    }

    /**
     * Checks if a field ID represents a worklog field
     * @param fieldId the field ID to check
     * @return true if the field ID is a worklog field, false otherwise
     */
    private boolean isWorklogField(String fieldId) {
        // A null id is not a worklog field.
        return fieldId != null && (
                fieldId.equals("worklogAuthor") ||
                fieldId.equals("worklogComment") ||
                fieldId.equals("worklogDate") ||
                fieldId.equals("worklogTimeSpentSeconds") ||
                fieldId.equals("worklogTotalTimeSpent")
        );
    }

    /**
     * Gets a worklog field value from a worklog entry
     * @param fieldId the field ID
     * @param worklogEntry the worklog entry bean
     * @param fieldsDisplayModeMap map of field IDs to their display modes
     * @param params REST connection parameters
     * @return the formatted field value
     */
    private String getWorklogFieldValue(String fieldId, WorklogEntryBean worklogEntry,
                                       Map<String, String> fieldsDisplayModeMap, RestConnectionParams params) {
        // worklogTotalTimeSpent passes isWorklogField but has no case here, so it falls to the
        // default and returns the empty value.
        switch (fieldId) {
            case "worklogAuthor":
                if (worklogEntry.getAuthor() != null) {
                    String author = worklogEntry.getAuthor().getDisplayName() != null ?
                            worklogEntry.getAuthor().getDisplayName() :
                            (worklogEntry.getAuthor().getAccountId() != null ?
                                    worklogEntry.getAuthor().getAccountId() :
                                    JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    return author.replaceAll(",", "=cm=");
                } else {
                    return JiraUtil.getEmptyValueStringForIssueField(fieldId);
                }
            case "worklogComment":
                // Here a missing value falls back to the field's empty value text, not to "". That
                // text is then escaped and formatted like a real value.
                String comment = worklogEntry.getComment() != null ? worklogEntry.getComment() : JiraUtil.getEmptyValueStringForIssueField(fieldId);
                return comment.replaceAll(",", "=cm=").replaceAll("\n", " ").replaceAll("\r", " ");
            case "worklogDate":
                String started = worklogEntry.getStarted() != null ? worklogEntry.getStarted() : JiraUtil.getEmptyValueStringForIssueField(fieldId);
                return formatFieldValueInRequiredFormatIfAny("worklogDate", "datetime",
                        started.replaceAll(",", "=cm="), fieldsDisplayModeMap.get("worklogDate"), params);
            case "worklogTimeSpentSeconds":
                return formatFieldValueInRequiredFormatIfAny("worklogTimeSpentSeconds", "number",
                        String.valueOf(worklogEntry.getTimeSpentSeconds() != null ? worklogEntry.getTimeSpentSeconds() : 0L),
                        fieldsDisplayModeMap.get("worklogTimeSpentSeconds"), params);
            default:
                return JiraUtil.getEmptyValueStringForIssueField(fieldId);
        }
    }

    /**
     * Adds the value of the parent field to listFieldValuesFound, based on the hierarchy level of the parent
     * and on the field originally requested. Either the summary or type name of the parent is added directly,
     * or a placeholder containing the parent key is added and the key is returned so that the value can be
     * resolved later with the data of the parent issue.
     * @param fieldId field ID used for empty values
     * @param listFieldValuesFound list to which the value found is added
     * @param fieldOfIssue JSON object of the parent field
     * @param initialFieldId field ID originally requested
     * @return key of the parent issue whose data is still needed, or null
     */
    private static String extractParentFieldIfParentIsEpicOrInitiativeAndReturnNonEpicOrNonInitiativeParent(String fieldId,
            List<String> listFieldValuesFound, JSONObject fieldOfIssue, String initialFieldId) {
        JSONObject parentFieldObj = fieldOfIssue;
        String result = null;
        if (parentFieldObj.has("key") &&
                parentFieldObj.has("fields")) {
            String parentKey = parentFieldObj.getString("key");
            JSONObject parentFieldsObj = parentFieldObj.getJSONObject("fields");
            if (parentFieldsObj.has("issuetype") &&
                    parentFieldsObj.has("summary")) {
                JSONObject issueTypeObj = parentFieldsObj.getJSONObject("issuetype");
                if (issueTypeObj.has("hierarchyLevel")) {
                    Integer parentHierarchyLevel = issueTypeObj.getInt("hierarchyLevel");
                    // A missing type name becomes an empty string, which is used only where the
                    // type name itself is requested.
                    String parentTypeName = issueTypeObj.has("name") ?
                            issueTypeObj.getString("name") : "";
                    // hierarchyLevel gives the parent's level: 0 for a standard issue, 1 for an
                    // Epic, 2 for an Initiative and 3 for the level above. The same requested
                    // field maps to a different placeholder on each level, because the distance
                    // from the issue to the wanted ancestor changes.
                    if (parentHierarchyLevel == 1) {
                        /**
                         * Epic
                         */
                        if (initialFieldId.equals("parent")) {
                            String parentEpicSummary = parentFieldsObj.getString("summary");
                            // A direct Epic parent is written as "KEY: summary", with the summary
                            // cut to 64 characters, and needs no further fetch.
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentEpicSummary, Constants.MAX_ISSUE_SUMMARY_LENGTH));
                        } else if (initialFieldId.equals("parent_epic_due_date")) {
                            /**
                             * The due date of the direct parent is not known yet, so only a placeholder with the key is added.
                             * It will be resolved and formatted later
                             */
                            listFieldValuesFound.add("parentEpicDueDateDirect_" + parentKey + "_parentEpicDueDateDirect");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic")) {
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_type")) {
                            listFieldValuesFound.add("parentTaskType_" + parentKey + "_parentTaskType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            listFieldValuesFound.add("parentTaskDueDate_" + parentKey + "_parentTaskDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentOfEpic_" + parentKey + "_parentOfEpic");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentOfEpicType_" + parentKey + "_parentOfEpicType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentOfEpicDueDateL3_" + parentKey + "_parentOfEpicDueDateL3");
                            result = parentKey;
                        }
                    } else if (parentHierarchyLevel == 0) {
                        /**
                         * Jira issue
                         */
                        if (initialFieldId.equals("parent")) {
                            // A standard-issue parent is not the Epic, so even the plain parent
                            // field needs a placeholder and a fetch of that parent.
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_epic_due_date")) {
                            listFieldValuesFound.add("parentEpicDueDate_" + parentKey + "_parentEpicDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic")) {
                            listFieldValuesFound.add("parentOfEpic_" + parentKey + "_parentOfEpic");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_type")) {
                            listFieldValuesFound.add("parentOfEpicType_" + parentKey + "_parentOfEpicType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            listFieldValuesFound.add("parentOfEpicDueDate_" + parentKey + "_parentOfEpicDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentL3_" + parentKey + "_parentL3");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentL3Type_" + parentKey + "_parentL3Type");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentL3DueDate_" + parentKey + "_parentL3DueDate");
                            result = parentKey;
                        }
                    } else if (parentHierarchyLevel == 2) {
                        /**
                         * Initiative
                         */
                        if (initialFieldId.equals("parent_of_epic")) {
                            String parentOfEpicSummary = parentFieldsObj.getString("summary");
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentOfEpicSummary, Constants.MAX_ISSUE_SUMMARY_LENGTH));
                        }
                        // This is a separate if, not an else-if, so parent_of_epic gets its
                        // summary above and nothing more from this chain.
                        if (initialFieldId.equals("parent_of_epic_type")) {
                            /**
                             * We just add name of the type here
                             */
                            listFieldValuesFound.add(parentTypeName);
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            /**
                             * The due date is not known now, it is resolved later. Just set the placeholder
                             */
                            listFieldValuesFound.add("parentTaskDueDateDirect_" + parentKey + "_parentTaskDueDateDirect");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentTaskType_" + parentKey + "_parentTaskType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentTaskDueDateL3_" + parentKey + "_parentTaskDueDateL3");
                            result = parentKey;
                        }
                    } else if (parentHierarchyLevel == 3) {
                        /**
                         * Level above initiative
                         */
                        if (initialFieldId.equals("parent_l3")) {
                            String parentL3Summary = parentFieldsObj.getString("summary");
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentL3Summary, Constants.MAX_ISSUE_SUMMARY_LENGTH));
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            /**
                             * We just add name of the type here
                             */
                            listFieldValuesFound.add(parentTypeName);
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            /**
                             * The due date is not known now, it is resolved later. Just set the placeholder
                             */
                            listFieldValuesFound.add("parentL3DueDateDirect_" + parentKey + "_parentL3DueDateDirect");
                            result = parentKey;
                        }
                    }
                } else {
                    listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                }
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else {
            listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
        }

        /**
         * Key of the issue that needs additional processing, or null when none is needed
         */
        return result;
    }

    /**
     * Appends the string representation of a JSON array to the end of 'listValuesFound' and returns true
     * @param listValuesFound list to which the string is to be appended
     * @param parentObject array whose items are concatenated into the string representation
     * @param jiraFieldName field ID used to determine the empty value
     * @param mapAssetFieldWorkspacesWithObjectIds map to which workspace IDs and object IDs of Asset field items
     * contained in the array are added
     * @return always true
     */
    private boolean appendJSONArrayFieldValueAsString(List<String> listValuesFound, JSONArray parentObject,
                                                                                        String jiraFieldName, Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds) {
        java.lang.String fieldValue = "";
        if (parentObject != null && parentObject.length() != 0) {
            for (int i = 0; i < parentObject.length(); i++) {
                Object obj = parentObject.get(i);
                String value;
                if (obj instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) obj;
                    if (jsonObj.has("displayName")) {
                        value = jsonObj.getString("displayName");
                    } else if (jsonObj.has("name")) {
                        value = jsonObj.getString("name");
                    } else if (jsonObj.has("value")) {
                        value = jsonObj.getString("value");
                    } else if (jsonObj.has("approver")) {
                        // For an approver entry the name comes from the nested
                        // approver.displayName.
                        jsonObj = jsonObj.getJSONObject("approver");
                        value = jsonObj.getString("displayName");
                    } else if (mapAssetFieldWorkspacesWithObjectIds != null &&
                            jsonObj.has("workspaceId") && jsonObj.has("id") && jsonObj.has("objectId")) {
                        /**
                         * Asset field
                         */
                        value = jsonObj.getString("id") + "_as";

                        if (mapAssetFieldWorkspacesWithObjectIds.containsKey(jsonObj.getString("workspaceId"))) {
                            if (!mapAssetFieldWorkspacesWithObjectIds.get(jsonObj.getString("workspaceId")).contains(jsonObj.getString("objectId"))) {
                                mapAssetFieldWorkspacesWithObjectIds.get(jsonObj.getString("workspaceId")).add(jsonObj.getString("objectId"));
                            }
                        } else {
                            /**
                             * Add new record
                             */
                            List<String> listIDs = new ArrayList<>();
                            listIDs.add(jsonObj.getString("objectId"));
                            mapAssetFieldWorkspacesWithObjectIds.put(jsonObj.getString("workspaceId"), listIDs);
                        }
                    } else {
                        // An object item with no known property adds the empty value text as one
                        // item, with a separator after it.
                        value = JiraUtil.getEmptyValueStringForIssueField(jiraFieldName);
                    }
                } else {
                    value = obj.toString();
                }

                // Each item is followed by the ~_~ separator, including the last one: two items
                // give "A~_~B~_~".
                fieldValue += value + "~_~";
            }
        } else {
            // A null or empty array gives the field's empty value with no separator.
            fieldValue = JiraUtil.getEmptyValueStringForIssueField(jiraFieldName);
        }

        listValuesFound.add(fieldValue);
        // This always returns true, so a caller that tests the result always sees success.
        return true;
    }

    /**
     * Builds the date filter for worklog Jira query
     * @param startDate the start date for the filter
     * @param endDate the end date for the filter
     * @return JQL string fragment for date filtering
     */
    private String buildWorklogDateFilter(DateTime startDate, DateTime endDate) {
        // With no bounds no JQL clause is produced, so the caller must not add a joining AND for
        // an empty result.
        if (startDate == null && endDate == null) {
            return "";
        }

        StringBuilder filter = new StringBuilder();

        if (startDate != null && endDate != null) {
            // Both bounds are inclusive and compare calendar days only: a start of
            // 2024-03-05T18:00 becomes worklogDate >= "2024-03-05".
            filter.append("worklogDate >= \"").append(startDate.toString("yyyy-MM-dd")).append("\"")
                    .append(" AND worklogDate <= \"").append(endDate.toString("yyyy-MM-dd")).append("\"");
        } else if (startDate != null) {
            filter.append("worklogDate >= \"").append(startDate.toString("yyyy-MM-dd")).append("\"");
        } else {
            // Reached only when endDate alone is set.
            filter.append("worklogDate <= \"").append(endDate.toString("yyyy-MM-dd")).append("\"");
        }

        return filter.toString();
    }

    @Override
    public String getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(DataSourceInfoBean dataSourceInfoBean,
                                                                                String fieldsCSV, String usedFieldIDs, PaginatedReadListener listener,
                                                                                Map<String, String> fieldsDisplayModeMap, boolean isCloudEnvironment,
                                                                                boolean useJiraV2ApiWhenSearchingForIssues, boolean includeWorklogs,
                                                                                DateTime startDate, DateTime endDate, String filterByFieldId,
                                                                                RestConnectionParams params) throws Exception {

        List<String> listJQLsToSearch = new ArrayList<>();
        listJQLsToSearch.add(dataSourceInfoBean.buildBaseJQL(this, params));
        listJQLsToSearch.addAll(dataSourceInfoBean.getAdditionalJQLs());

        // add worklog date filter to each JQL if a date range is given
        if (startDate != null || endDate != null) {
            String worklogFilter = buildWorklogDateFilter(startDate, endDate);
            if (StringUtils.isNotBlank(worklogFilter)) {
                // Each query is wrapped in parentheses so the worklog condition applies to the
                // whole query. Without them it would bind only to the query's last OR clause.
                listJQLsToSearch.replaceAll(jql -> "(" + jql + ") AND " + worklogFilter);
            }
        }

        if (!StringUtils.isBlank(usedFieldIDs) && !StringUtils.isBlank(fieldsCSV)) {
            // "none", an empty string and null all mean no filter field. In that case no extra
            // column is added to the header or to the rows.
            boolean hasFilterBy = filterByFieldId != null && !filterByFieldId.equals("none") && !filterByFieldId.isEmpty();
            List<JiraFieldBean> allSupportedFieldsByPivotTableGadget = getCustomFieldsByTypeOrId(params,
                    Constants.supportedFieldTypesInPivotTableGadget, Constants.supportedFieldIdsInPivotTableGadget, new ArrayList<>(), false, true, true, false);

            Map<String, List<String>> mapFieldNamesAndIdsWithSameName = new HashMap<>();
            Map<String, String> mapFieldIdWithName = new HashMap<>();
            Map<String, String> mapFieldIdWithType = new HashMap<>();
            Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds = new HashMap<>();

            // This is copied into an ArrayList because "worklog" may be appended later. The list
            // returned by Arrays.asList has a fixed size.
            List<String> listFieldIds = new ArrayList<>(Arrays.asList(fieldsCSV.split(",")));
            Ref<String> epicLinkFieldId = new Ref<>();
            int multiValueFieldsDetected = 0;

            for (JiraFieldBean field : allSupportedFieldsByPivotTableGadget) {
                // The name is changed before it is stored in the name maps below. Every later
                // lookup by name therefore sees "parent" under its suffixed name.
                if (field.getId().equals("parent")) {
                    field.appendSuffixToName(" Epic");
                }
                if (field.getName().equals("Epic Link")) {
                    epicLinkFieldId.setRef(field.getId());
                }
                // At most one selected field may be multi-value. This counts non-Sprint,
                // non-sentiment "array" fields and Insight default-object "any" fields, but only
                // those that also appear in fieldsCSV. The second such field aborts the whole
                // request.
                if (((field.getType() != null && field.getType().equals("array") && !field.getName().equals("Sprint")
                        && !"com.atlassian.servicedesk.sentiment:sd-sentiment".equals(field.getSchemaCustom()))
                        || (field.getType() != null && field.getType().equals("any")
                        && "com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object".equals(field.getSchemaCustom())))
                        && listFieldIds.contains(field.getId())) {
                    multiValueFieldsDetected++;
                    if (multiValueFieldsDetected > 1) {
                        throw new Exception("More than one multi-value fields were detected in the gadget configuration. Please reconfigure the gadget and select only one field of type multi-value.");
                    }
                }
                mapFieldIdWithName.put(field.getId(), field.getName());

                String fieldType = field.getType();
                // On non-cloud instances, Team and Epic Link custom fields get the synthetic types
                // "team" and "epic_link" instead of their schema type.
                if (!isCloudEnvironment) {
                    if ("com.atlassian.teams:rm-teams-custom-field-team".equals(field.getSchemaCustom())) {
                        fieldType = "team";
                    } else if ("com.pyxis.greenhopper.jira:gh-epic-link".equals(field.getSchemaCustom())) {
                        fieldType = "epic_link";
                    }
                }
                // A field with no schema type is recorded with its id as its type.
                mapFieldIdWithType.put(field.getId(), fieldType != null ? fieldType : field.getId());

                // Builds a map from display name to every field id with that name. Duplicates
                // arise when projects define custom fields with equal names.
                List<String> value;
                if (mapFieldNamesAndIdsWithSameName.containsKey(field.getName())) {
                    value = mapFieldNamesAndIdsWithSameName.get(field.getName());
                    value.add(field.getId());
                }else {
                    value = new ArrayList<>();
                    value.add(field.getId());
                }
                mapFieldNamesAndIdsWithSameName.put(field.getName(), value);
            }

            List<String> listUsedFieldNames = new ArrayList<>();
            List<String> listUsedFieldIDs = Arrays.asList(usedFieldIDs.split(","));
            for (String usedFieldId : listUsedFieldIDs) {
                listUsedFieldNames.add(mapFieldIdWithName.get(usedFieldId));
            }
            ArrayList<String> fieldsIds = new ArrayList<>(); // IDs of fields to get values for
            StringBuilder fieldsCSVToRetrieve = new StringBuilder();
            for (String fieldId: listFieldIds) {
                // we want to:
                // 1. get a list of fields to put in the table
                // 2. create a list of csv-ed fields to search for
                // here we should make sure that every field with the same name in different projects is found

                if (fieldId.startsWith("customfield_")) {
                    // Custom fields are kept by name, not id. A custom field stays if any used
                    // field shares its display name, and then all ids with that name are fetched.
                    String fieldName = mapFieldIdWithName.get(fieldId);
                    if (!listUsedFieldNames.contains(fieldName))
                        continue;

                    // Fields with the same name in different projects are all requested. Their
                    // values end up in one per-name list in the converter below.
                    if (StringUtils.isNotBlank(fieldName) && mapFieldNamesAndIdsWithSameName.containsKey(fieldName)) {
                        // for fields with the same name in different projects
                        for (String id : mapFieldNamesAndIdsWithSameName.get(fieldName)) {
                            fieldsIds.add(id);
                            fieldsCSVToRetrieve.append(id).append(",");
                        }
                    } else {
                        fieldsIds.add(fieldId);
                        fieldsCSVToRetrieve.append(fieldId).append(",");
                    }
                } else {
                    if (!listUsedFieldIDs.contains(fieldId)) {
                        continue;
                    }

                    fieldsIds.add(fieldId);
                    // fieldsIds keeps the derived id, but the id sent to the search is the real
                    // field it is computed from. For example,
                    // "approvals_approvedcustomfield_10100" is requested as "customfield_10100",
                    // and "parent_l3_type" is requested as "parent". The same mapping is repeated
                    // for the filter field and inside the converter, so all three must be kept in
                    // step.
                    if (fieldId.equals("statusCategory")) {
                        fieldId = "status";
                    } else if (fieldId.equals("parent_of_epic")
                            || fieldId.equals("parent_l3") || fieldId.equals("parent_of_epic_type")
                            || fieldId.equals("parent_of_epic_due_date")
                            || fieldId.equals("parent_epic_due_date")
                            || fieldId.equals("parent_l3_type")
                            || fieldId.equals("parent_l3_due_date")
                    ) {
                        fieldId = "parent";
                    } else if (fieldId.equals("keyWithSummary")) {
                        fieldId = "summary";
                    } else if (fieldId.startsWith("approvals_approved")) {
                        fieldId = fieldId.replace("approvals_approved", "");
                    } else if (fieldId.startsWith("approvals_declined")) {
                        fieldId = fieldId.replace("approvals_declined", "");
                    } else if (fieldId.startsWith("approvals_pending")) {
                        fieldId = fieldId.replace("approvals_pending", "");
                    } else if (fieldId.startsWith("approval_status")) {
                        fieldId = fieldId.replace("approval_status", "");
                    }

                    fieldsCSVToRetrieve.append(fieldId).append(",");
                }
            }

            // Add worklogs to search if needed
            if (includeWorklogs) {
                fieldsCSVToRetrieve.append("worklog").append(",");
                fieldsIds.add("worklog");
                listFieldIds.add("worklog");
            }

            // The filter field is added only when it is not already retrieved. fieldsIds records
            // the original id, so the converter maps it back to its real field the same way.
            if (hasFilterBy && !fieldsIds.contains(filterByFieldId)) {
                String filterByFieldIdToRetrieve = filterByFieldId;
                if (filterByFieldId.equals("statusCategory")) {
                    filterByFieldIdToRetrieve = "status";
                } else if (filterByFieldId.equals("parent_of_epic")
                        || filterByFieldId.equals("parent_l3") || filterByFieldId.equals("parent_of_epic_type")
                        || filterByFieldId.equals("parent_of_epic_due_date")
                        || filterByFieldId.equals("parent_epic_due_date")
                        || filterByFieldId.equals("parent_l3_type")
                        || filterByFieldId.equals("parent_l3_due_date")
                ) {
                    filterByFieldIdToRetrieve = "parent";
                } else if (filterByFieldId.equals("keyWithSummary")) {
                    filterByFieldIdToRetrieve = "summary";
                } else if (filterByFieldId.startsWith("approvals_approved")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_approved", "");
                } else if (filterByFieldId.startsWith("approvals_declined")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_declined", "");
                } else if (filterByFieldId.startsWith("approvals_pending")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_pending", "");
                } else if (filterByFieldId.startsWith("approval_status")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approval_status", "");
                }

                fieldsCSVToRetrieve.append(filterByFieldIdToRetrieve).append(",");
                fieldsIds.add(filterByFieldId);
            }

            // Drops the trailing comma left by the loops above. If no fields were collected, the
            // builder stays empty.
            if (fieldsCSVToRetrieve.length() > 0) {
                fieldsCSVToRetrieve.setLength(fieldsCSVToRetrieve.length() - 1);
            }

            // initialize csv output using StringBuilder
            StringBuilder issuesBuilder = new StringBuilder();
            // The header has three lines: field ids, field types and display names. Each line must
            // list columns in the same order as the data rows, that is the listFieldIds order,
            // then the five worklog columns, then the filter field.
            for (String currentFieldId: listFieldIds) {
                if (listUsedFieldIDs.contains(currentFieldId) && !currentFieldId.startsWith("worklog")) {
                    issuesBuilder.append(currentFieldId).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("worklogAuthor,worklogComment,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent");
            }
            // When worklogs or a filter column follow, the trailing comma is kept as their
            // separator. It is removed only when neither follows.
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                issuesBuilder.append(filterByFieldId);
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");
            for (String currentField: listFieldIds) {
                if (listUsedFieldIDs.contains(currentField) && !currentField.startsWith("worklog")) {
                    String fieldType = mapFieldIdWithType.get(currentField);
                    issuesBuilder.append(fieldType == null ? "" : fieldType).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("string,string,datetime,number,number");
            }
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                String filterByType = mapFieldIdWithType.get(filterByFieldId);
                // A filter field with no known type is declared as "string".
                issuesBuilder.append(filterByType == null ? "string" : filterByType);
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");
            for (String currentField: listFieldIds) {
                if (listUsedFieldIDs.contains(currentField) && !currentField.startsWith("worklog")) {
                    issuesBuilder.append(getFieldName(mapFieldIdWithName, currentField)).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("Worklog Author,Worklog Comment,Worklog Date,Worklog Time Spent,Worklog Total");
            }
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                issuesBuilder.append(getFieldName(mapFieldIdWithName, filterByFieldId));
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");

            HashMap<String, String> mapEpicLinkIssueKeysFound = new HashMap<>();
            HashMap<String, String> mapParentTaskIssueKeysFound = new HashMap<>();
            HashMap<String, String> incompleteWorklogIssues = new HashMap<>(); // issue key -> base CSV line (without worklog fields)
            HashMap<String, String> issueKeyToFilterFieldValueMap = new HashMap<>(); // issue key -> filter field value
            String sprintFieldId = getSprintCustomFieldId(params);

            // Converts one page of search results into CSV rows appended to issuesBuilder. It
            // returns true for every page.
            JsonIssuesConverter<Object> pivotTableCSVLinesConverter = (results, jsonIssues) -> {
                for (int i = 0; i < jsonIssues.length(); i++) {
                    JSONObject issueInfo = jsonIssues.getJSONObject(i);

                    // first, let's find all the values inside the issue
                    JSONObject fieldsInfo = issueInfo.optJSONObject("fields", new JSONObject());

                    HashMap<String, List<String>> mapFieldNameWithValuesFound = new HashMap<>();
                    for (String currentField: fieldsIds) {
                        // Worklog columns are filled from the worklog entries, not from the issue
                        // fields.
                        if (currentField.startsWith("worklog")) continue; // skip worklog field processing

                        String fieldName = getFieldName(mapFieldIdWithName, currentField);
                        // Values are grouped by display name, not id. Same-named fields from
                        // different projects therefore accumulate into a single list, and only its
                        // first entry is written to the row.
                        List<String> listFieldValuesFound = mapFieldNameWithValuesFound.getOrDefault(fieldName, new ArrayList<>());
                        if (currentField.equals("key")) { // special case
                            listFieldValuesFound.add(issueInfo.getString("key"));
                        } else {
                            String fieldOfJsonObjectToRetrieve = currentField;
                            if (currentField.equals("statusCategory")) {
                                fieldOfJsonObjectToRetrieve = "status";
                            } else if (currentField.equals("parent_of_epic")
                                    || currentField.equals("parent_l3") || currentField.equals("parent_of_epic_type")
                            || currentField.equals("parent_of_epic_due_date")
                            || currentField.equals("parent_epic_due_date")
                            || currentField.equals("parent_l3_type")
                            || currentField.equals("parent_l3_due_date")
                            ) {
                                fieldOfJsonObjectToRetrieve = "parent";
                            } else if (currentField.equals("keyWithSummary")) {
                                fieldOfJsonObjectToRetrieve = "summary";
                            } else if (currentField.startsWith("approvals_approved")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_approved", "");
                            } else if (currentField.startsWith("approvals_declined")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_declined", "");
                            } else if (currentField.startsWith("approvals_pending")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_pending", "");
                            } else if (currentField.startsWith("approval_status")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approval_status", "");
                            }
                            Object fieldOfIssue = fieldsInfo.opt(fieldOfJsonObjectToRetrieve);
                            getTheValueForField(currentField, mapFieldIdWithType.get(currentField), listFieldValuesFound, epicLinkFieldId.getRef(),
                                    mapEpicLinkIssueKeysFound, mapParentTaskIssueKeysFound, fieldOfIssue, isCloudEnvironment, sprintFieldId, fieldName, mapAssetFieldWorkspacesWithObjectIds);
                        }

                        if (currentField.equals("keyWithSummary")) {
                            // Summaries are truncated to 64 characters. keyWithSummary rows become
                            // "KEY: summary", using the first collected value.
                            listFieldValuesFound.set(0, issueInfo.getString("key") +  ":" + " " + Util.truncateStringWithDotsAtTheEnd(listFieldValuesFound.get(0), Constants.MAX_ISSUE_SUMMARY_LENGTH));
                        } else if (currentField.equals("summary")) {
                            listFieldValuesFound.set(0, Util.truncateStringWithDotsAtTheEnd(listFieldValuesFound.get(0), Constants.MAX_ISSUE_SUMMARY_LENGTH));
                        }

                        mapFieldNameWithValuesFound.put(fieldName, listFieldValuesFound);
                    }

                    // then, process worklogs if needed using Jackson
                    ArrayList<WorklogEntryBean> worklogEntries = new ArrayList<>();
                    // Issues whose embedded worklog list is incomplete get no worklog rows here.
                    // Their base line and filter value are stored and expanded after all searches
                    // finish, from a separate fetch.
                    boolean hasIncompleteWorklogs = false;
                    if (includeWorklogs) {
                        // A worklog field that Jackson cannot parse is logged and treated as
                        // having no worklogs, so the issue still gets a row with empty worklog
                        // cells.
                        JSONObject worklogFieldObj = fieldsInfo.optJSONObject("worklog");
                        if (worklogFieldObj != null) {
                            try {
                                WorklogFieldBean worklogField = MAPPER.readValue(worklogFieldObj.toString(), WorklogFieldBean.class);
                                if (worklogField != null) {
                                    hasIncompleteWorklogs = worklogField.hasIncompleteWorklogs();
                                    if (!hasIncompleteWorklogs && worklogField.getWorklogs() != null) {
                                        worklogEntries.addAll(filterWorklogsByDateRange(worklogField.getWorklogs(), startDate, endDate, params));
                                    }
                                }
                            } catch (JsonProcessingException e) {
                                log.warn("Failed to parse worklog field with Jackson: {}", e.getMessage());
                            }
                        }
                    }

                    // then, we should build the csv output itself
                    StringBuilder baseLine = new StringBuilder();
                    for (String currentField: listFieldIds) {
                        if (!listUsedFieldIDs.contains(currentField) || currentField.startsWith("worklog")) continue;

                        String fieldName = getFieldName(mapFieldIdWithName, currentField);
                        List<String> fieldValues = mapFieldNameWithValuesFound.get(fieldName);
                        // A field whose name produced no value list emits no cell at all,
                        // including no comma. An empty list instead emits the field's empty-value
                        // marker.
                        if (fieldValues != null) {
                            // Empty fields get the field's empty value marker
                            if (fieldValues.isEmpty()) {
                                baseLine.append(JiraUtil.getEmptyValueStringForIssueField(currentField));
                            } else {
                                if (currentField.equals(epicLinkFieldId.getRef())) {
                                    // The Epic Link value is written as a placeholder holding the
                                    // issue key. After all searches it is replaced with "key:
                                    // summary" from one bulk lookup.
                                    baseLine.append("epicLink_").append(fieldValues.get(0)).append("_epicLink");
                                } else {
                                    // Commas inside a value are replaced with "=cm=" so they
                                    // cannot split the value into extra CSV columns. Every later
                                    // placeholder replacement escapes its replacement text the
                                    // same way.
                                    String value = fieldValues.get(0).replaceAll(",", "=cm=");
                                    baseLine.append(formatFieldValueInRequiredFormatIfAny(currentField, mapFieldIdWithType.get(currentField), value, fieldsDisplayModeMap.get(currentField), params));
                                }
                            }
                            baseLine.append(",");
                        }
                    }

                    // Extract filter field value once (for reuse with multiple worklogs or incomplete worklogs)
                    String filterByValue = "";
                    // The filter value is computed once per issue and reused on every worklog row.
                    // Worklog-based filter fields instead take their value per entry below.
                    if (hasFilterBy) {
                        String filterByFieldName = getFieldName(mapFieldIdWithName, filterByFieldId);
                        List<String> filterByFieldValues = mapFieldNameWithValuesFound.get(filterByFieldName);
                        if (filterByFieldValues != null && !filterByFieldValues.isEmpty()) {
                            String value = filterByFieldValues.get(0).replaceAll(",", "=cm=");
                            filterByValue = formatFieldValueInRequiredFormatIfAny(filterByFieldId, mapFieldIdWithType.get(filterByFieldId), value, fieldsDisplayModeMap.get(filterByFieldId), params);
                        } else {
                            // Mark as empty field
                            filterByValue = JiraUtil.getEmptyValueStringForIssueField(filterByFieldId);
                        }
                    }

                    // Defer incomplete worklog expansion for batch processing later
                    if (includeWorklogs) {
                        // The incomplete-worklog map is keyed by issue key. If the same issue is
                        // returned by two queries, the later base line replaces the earlier one.
                        if (hasIncompleteWorklogs) {
                            String issueKey = issueInfo.getString("key");
                            incompleteWorklogIssues.put(issueKey, baseLine.toString());
                            // Store the filter field value separately
                            issueKeyToFilterFieldValueMap.put(issueKey, filterByValue);
                        } else if (worklogEntries.isEmpty()) {
                            // Add empty row with 5 commas for empty worklog fields
                            StringBuilder line = new StringBuilder(baseLine);
                            // The base line already ends with a comma. Appending five more commas
                            // yields five empty worklog cells, followed by the slot for the filter
                            // value. For example, "A,B," becomes "A,B,,,,,," which is A, B, five
                            // empty cells and one last cell.
                            line.append(",,,,,");
                            if (hasFilterBy) {
                                // For worklog filter fields, always use empty marker when no worklogs exist
                                // For non-worklog filter fields, use actual field value
                                String valueToAppend = isWorklogField(filterByFieldId)
                                        ? JiraUtil.getEmptyValueStringForIssueField(filterByFieldId)
                                        : filterByValue;
                                line.append(valueToAppend);
                            } else if (line.length() > 0) {
                                line.setLength(line.length() - 1);
                            }
                            line.append("\n");
                            // Each line is passed through the multi-value expansion before it is
                            // appended, including empty-worklog lines.
                            issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                        } else {
                            // Create separate row for each worklog entry
                            for (WorklogEntryBean worklogEntry : worklogEntries) {
                                StringBuilder line = new StringBuilder(baseLine);
                                String formattedWorklogTotal = "";
                                if (listUsedFieldIDs.contains("worklogTotalTimeSpent")) {
                                    // The total is summed over all date-filtered entries of the
                                    // issue, and the same total is repeated on every worklog row.
                                    // A null time spent counts as 0.
                                    long worklogTotal = worklogEntries.stream()
                                            .mapToLong(w -> w.getTimeSpentSeconds() != null ? w.getTimeSpentSeconds() : 0L)
                                            .sum();
                                    formattedWorklogTotal = formatFieldValueInRequiredFormatIfAny("worklogTotalTimeSpent", "number",
                                            String.valueOf(worklogTotal), fieldsDisplayModeMap.get("worklogTotalTimeSpent"), params);
                                }
                                appendWorklogFieldsToCSVLine(line, worklogEntry, fieldsDisplayModeMap, formattedWorklogTotal, params);

                                // Add filterByFieldId value
                                // For worklog-related filter fields, use the current worklog entry's value
                                // For non-worklog filter fields, use the value from issue fields
                                if (hasFilterBy) {
                                    String valueToAppend = isWorklogField(filterByFieldId)
                                            ? getWorklogFieldValue(filterByFieldId, worklogEntry, fieldsDisplayModeMap, params)
                                            : filterByValue;
                                    // The filter value is prefixed with a comma here. The
                                    // no-worklog branches above append it directly, because their
                                    // line already ends with a comma.
                                    line.append(",").append(valueToAppend);
                                }

                                line.append("\n");
                                issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                            }
                        }
                    } else {
                        StringBuilder line = new StringBuilder(baseLine);
                        if (hasFilterBy) {
                            line.append(filterByValue);
                        } else if (line.length() > 0) {
                            // Remove trailing comma if no filter field
                            line.setLength(line.length() - 1);
                        }
                        line.append("\n");
                        issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                    }
                }
                return true;
            };

            for (String jqlToSearch: listJQLsToSearch) {
                // Each query is run separately with a page size of 1000, and every page goes
                // through the same converter. An issue matched by several queries is converted
                // once per match.
                searchForIssues(jqlToSearch, fieldsCSVToRetrieve.toString(), false, true,
                        1000, pivotTableCSVLinesConverter, useJiraV2ApiWhenSearchingForIssues, params);
            }

            // Batch fetch worklogs for issues with incomplete data
            if (includeWorklogs && !incompleteWorklogIssues.isEmpty()) {
                log.info("Fetching complete worklogs for {} issues with more than 20 worklogs", incompleteWorklogIssues.size());
                // If the bulk worklog fetch or its processing throws, the error is only logged.
                // Rows for the deferred issues are then not written, and the rest of the output is
                // still returned.
                try {
                    List<String> issueKeys = new ArrayList<>(incompleteWorklogIssues.keySet());
                    Map<String, List<WorklogEntryBean>> completeWorklogs = fetchCompleteWorklogsForIssues(issueKeys, useJiraV2ApiWhenSearchingForIssues, params);

                    // Process batch-fetched worklogs and add them to output
                    for (Map.Entry<String, String> entry : incompleteWorklogIssues.entrySet()) {
                        String issueKey = entry.getKey();
                        String baseLine = entry.getValue();
                        // Get the filter field value from the stored map
                        String filterValue = issueKeyToFilterFieldValueMap.get(issueKey);

                        // Complete worklogs are date-filtered the same way as embedded ones. An
                        // issue missing from the fetch result gets one row with empty worklog
                        // cells.
                        List<WorklogEntryBean> fetchedWorklogs = filterWorklogsByDateRange(
                                completeWorklogs.get(issueKey), startDate, endDate, params);

                        if (fetchedWorklogs == null || fetchedWorklogs.isEmpty()) {
                            // Add empty row with 5 commas for empty worklog fields
                            StringBuilder line = new StringBuilder(baseLine);
                            line.append(",,,,,");
                            if (hasFilterBy) {
                                // For worklog filter fields, always use empty marker when no worklogs exist
                                // For non-worklog filter fields, use filterValue from issue fields
                                String valueToAppend = isWorklogField(filterByFieldId)
                                        ? JiraUtil.getEmptyValueStringForIssueField(filterByFieldId)
                                        : filterValue;
                                line.append(valueToAppend);
                            } else if (line.length() > 0) {
                                line.setLength(line.length() - 1);
                            }
                            line.append("\n");
                            issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                        } else {
                            // Create separate row for each worklog entry
                            for (WorklogEntryBean worklogEntry : fetchedWorklogs) {
                                StringBuilder line = new StringBuilder(baseLine);
                                String formattedWorklogTotal = "";
                                if (listUsedFieldIDs.contains("worklogTotalTimeSpent")) {
                                    long worklogTotal = fetchedWorklogs.stream()
                                            .mapToLong(w -> w.getTimeSpentSeconds() != null ? w.getTimeSpentSeconds() : 0L)
                                            .sum();
                                    formattedWorklogTotal = formatFieldValueInRequiredFormatIfAny("worklogTotalTimeSpent", "number",
                                            String.valueOf(worklogTotal), fieldsDisplayModeMap.get("worklogTotalTimeSpent"), params);
                                }

                                appendWorklogFieldsToCSVLine(line, worklogEntry, fieldsDisplayModeMap, formattedWorklogTotal, params);

                                // Add filterByFieldId value
                                // For worklog-related filter fields, use the current worklog entry's value
                                // For non-worklog filter fields, use the value from issue fields
                                if (hasFilterBy) {
                                    String valueToAppend = isWorklogField(filterByFieldId)
                                            ? getWorklogFieldValue(filterByFieldId, worklogEntry, fieldsDisplayModeMap, params)
                                            : filterValue;
                                    line.append(",").append(valueToAppend);
                                }

                                line.append("\n");
                                issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to fetch complete worklogs: {}", e.getMessage(), e);
                }
            }

            // Remove trailing newline
            if (issuesBuilder.length() > 0) {
                // Removes the newline after the last row, so the result does not end with an empty
                // line.
                issuesBuilder.setLength(issuesBuilder.length() - 1);
            }

            String result = issuesBuilder.toString();

            // second, we need to handle all the special tags
            if (!mapEpicLinkIssueKeysFound.isEmpty()) {
                ArrayList<String> listOfIssueKeys = new ArrayList<>(mapEpicLinkIssueKeysFound.keySet());
                Map<String, String> localMapEpicLinkIssueKeysFound = getSummaryForListOfIssueKeys(listOfIssueKeys, params);
                for (Map.Entry<String, String> entry: localMapEpicLinkIssueKeysFound.entrySet()) {
                    String toReplace = "epicLink_" + entry.getKey() + "_epicLink";
                    String replaceWith = entry.getKey() + ": " + entry.getValue().replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);
                }
            }

            if (!mapParentTaskIssueKeysFound.isEmpty()) {
                boolean needsParentOfEpicDueDate = listFieldIds.contains("parent_of_epic_due_date");
                boolean needsParentEpicDueDate = listFieldIds.contains("parent_epic_due_date");
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFound.keySet());
                // Due dates are requested only if one of the due-date columns was selected.
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithSummary = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentOfEpicDueDate || needsParentEpicDueDate || needsParentL3DueDate, params);
                for (Map.Entry<String, ParentInfoBean> entry: mapParentTaskIssueKeysFoundWithSummary.entrySet()) {
                    String toReplace = "parentTask_" + entry.getKey() + "_parentTask";
                    String replaceWith = entry.getValue().getSummary().replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);

                    if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                        toReplace = "parentTaskType_" + entry.getKey() + "_parentTaskType";
                        replaceWith = entry.getValue().getType().replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentOfEpicDueDate) {
                        toReplace = "parentTaskDueDate_" + entry.getKey() + "_parentTaskDueDate";
                        replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentEpicDueDate) {
                        toReplace = "parentEpicDueDate_" + entry.getKey() + "_parentEpicDueDate";
                        replaceWith = formatResolvedParentDueDate("parent_epic_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentL3DueDate) {
                        toReplace = "parentTaskDueDateL3_" + entry.getKey() + "_parentTaskDueDateL3";
                        replaceWith = formatResolvedParentDueDate("parent_l3_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }
                }

                // These placeholders are filled from the due date of the referenced issue itself.
                // Any placeholder still left afterwards becomes that column's empty-value marker.
                if (needsParentOfEpicDueDate || needsParentEpicDueDate || needsParentL3DueDate) {
                    Map<String, String> mapDirectDueDate = getDueDateForListOfIssueKeys(listOfIssueKeys, params);
                    for (Map.Entry<String, String> entry : mapDirectDueDate.entrySet()) {
                        if (needsParentOfEpicDueDate) {
                            String toReplace = "parentTaskDueDateDirect_" + entry.getKey() + "_parentTaskDueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentEpicDueDate) {
                            String toReplace = "parentEpicDueDateDirect_" + entry.getKey() + "_parentEpicDueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_epic_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentL3DueDate) {
                            String toReplace = "parentL3DueDateDirect_" + entry.getKey() + "_parentL3DueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_l3_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }
                    }

                    if (needsParentOfEpicDueDate) {
                        result = result.replaceAll("parentTaskDueDateDirect_.*?_parentTaskDueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_due_date"));
                    }
                    if (needsParentEpicDueDate) {
                        result = result.replaceAll("parentEpicDueDateDirect_.*?_parentEpicDueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_epic_due_date"));
                    }
                    if (needsParentL3DueDate) {
                        result = result.replaceAll("parentL3DueDateDirect_.*?_parentL3DueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                    }
                }
            }

            // This starts as the parent keys collected by the converter and is replaced by the
            // result of the parent-key lookup. The level-3 step below starts from whatever this
            // holds.
            Map<String, String> mapParentTaskIssueKeysFoundWithUpdates = mapParentTaskIssueKeysFound;
            if ((listFieldIds.contains("parent_of_epic")
                    || listFieldIds.contains("parent_l3")
                    || listFieldIds.contains("parent_of_epic_due_date")
                    || listFieldIds.contains("parent_l3_due_date"))
                    && !mapParentTaskIssueKeysFoundWithUpdates.isEmpty()) {
                boolean needsParentOfEpicDueDate = listFieldIds.contains("parent_of_epic_due_date");
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFoundWithUpdates.keySet());
                // Maps each collected issue key to its parent key. The info lookup then runs on
                // those parent keys.
                mapParentTaskIssueKeysFoundWithUpdates = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentTaskIssueKeysFoundWithUpdates.values());
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithInfo = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentOfEpicDueDate || needsParentL3DueDate, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    String toReplace = "parentOfEpic_" + entry.getKey() + "_parentOfEpic";
                    String parentSummary = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getSummary();
                    String replaceWith = parentSummary.replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);

                    if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                        toReplace = "parentOfEpicType_" + entry.getKey() + "_parentOfEpicType";
                        String parentType = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getType();
                        replaceWith = parentType.replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentOfEpicDueDate) {
                        toReplace = "parentOfEpicDueDate_" + entry.getKey() + "_parentOfEpicDueDate";
                        String parentDueDate = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getDueDate();
                        replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentL3DueDate) {
                        toReplace = "parentOfEpicDueDateL3_" + entry.getKey() + "_parentOfEpicDueDateL3";
                        String parentDueDate = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getDueDate();
                        replaceWith = formatResolvedParentDueDate("parent_l3_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }
                }
                // Placeholders for issues whose parent was not resolved are cleared with the
                // empty-value marker.
                result = result.replaceAll("parentOfEpic_.*?_parentOfEpic", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic"));

                if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                    result = result.replaceAll("parentOfEpicType_.*?_parentOfEpicType", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_type"));
                }
                if (needsParentOfEpicDueDate) {
                    result = result.replaceAll("parentOfEpicDueDate_.*?_parentOfEpicDueDate", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_due_date"));
                }
                if (needsParentL3DueDate) {
                    result = result.replaceAll("parentOfEpicDueDateL3_.*?_parentOfEpicDueDateL3", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                }
            }

            // Level 3 walks two hops from the keys above: first to a parent, then to that parent's
            // parent.
            if ((listFieldIds.contains("parent_l3")
                    || listFieldIds.contains("parent_l3_due_date"))
                    && !mapParentTaskIssueKeysFoundWithUpdates.isEmpty()) {
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFoundWithUpdates.keySet());
                mapParentTaskIssueKeysFoundWithUpdates = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentTaskIssueKeysFoundWithUpdates.values());
                Map<String, String> mapParentOfParentTaskIssueKeysFound = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    // After this loop each entry maps a key straight to its grandparent key. The
                    // value is null when no grandparent was found.
                    entry.setValue(mapParentOfParentTaskIssueKeysFound.get(entry.getValue()));
                }
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentOfParentTaskIssueKeysFound.values());
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithSummary = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentL3DueDate, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    String toReplace = "parentL3_" + entry.getKey() + "_parentL3";
                    // Keys without grandparent info keep their placeholders here. The catch-all
                    // patterns below replace those placeholders with empty markers.
                    if (mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()) != null) {
                        String parentSummary = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getSummary();
                        if (parentSummary != null) {
                            String replaceWith = parentSummary.replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                            toReplace = "parentL3Type_" + entry.getKey() + "_parentL3Type";
                            String parentType = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getType();
                            String replaceWith = parentType.replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentL3DueDate) {
                            toReplace = "parentL3DueDate_" + entry.getKey() + "_parentL3DueDate";
                            String parentDueDate = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getDueDate();
                            String replaceWith = formatResolvedParentDueDate("parent_l3_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }
                    }
                }
                result = result.replaceAll("parentL3_.*?_parentL3", JiraUtil.getEmptyValueStringForIssueField("parent_l3"));
                if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                    result = result.replaceAll("parentL3Type_.*?_parentL3Type", JiraUtil.getEmptyValueStringForIssueField("parent_l3_type"));
                }

                if (needsParentL3DueDate) {
                    result = result.replaceAll("parentL3DueDate_.*?_parentL3DueDate", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                }
            }

            // Asset cells hold the object's global id followed by "_as". Each such token is
            // replaced with the object name from one bulk lookup.
            Map<String, String> mapAssetsInfo = getAssetObjectNamesInBulk(mapAssetFieldWorkspacesWithObjectIds, params);
            for (String globalId: mapAssetsInfo.keySet()) {
                result = result.replaceAll(globalId + "_as", mapAssetsInfo.get(globalId));
            }

            return result;
        } else {
            // With no used fields or no selected fields, no search is run and the result is an
            // empty string.
            return "";
        }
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
        // rawGetIssueDetailsFromFilterAndWithSpecificIDs.
        for(int currentChunk = 0; currentChunk <= issueIDs.size()/chunkSize; currentChunk++){
            List<Integer> chunkOfIssueIDs = new ArrayList<>();
            for(int i = currentChunk * chunkSize; (i < issueIDs.size() && (i < ((currentChunk + 1) * chunkSize))); i++){
                chunkOfIssueIDs.add(issueIDs.get(i));
            }
            list.addAll(rawGetIssueDetailsFromFilterAndWithSpecificIDs(chunkOfIssueIDs, calculationFieldInfo, includeSubTasks,
                                                                        isIssueTypeInfoNeeded, isParentInfoNeeded, listExtraFieldIDs, extraFieldName, isCloudEnvironment, params));
        }
        return list;
    }

    public List<IssueInfoBean> rawGetIssueDetailsFromFilterAndWithSpecificIDs(List<Integer> issueIDs,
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
        parameters.put("startAt",Integer.toString(pageNumber*Constants.BOARD_SEARCH_ITEMS_PER_PAGE));
        parameters.put("maxResults",Integer.toString(Constants.BOARD_SEARCH_ITEMS_PER_PAGE));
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
            JiraIssueTypeBean issueType = new JiraIssueTypeBean( (JSONObject)responseDataArray.get(i) );
            result.add(issueType);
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
                if(e.getErrorCode()==HttpURLConnection.HTTP_BAD_REQUEST) {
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

  @Override
  public List<JiraIssueWbsBean> getWbsValues(RestConnectionParams params,
                                             DataSourceInfoBean dataSourceInfoBean,
                                             boolean includeToDoStatusCategory,
                                             boolean includeInProgressStatusCategory,
                                             boolean includeDoneStatusCategory,
                                             String idEpicLink,
                                             String idEpicName,
                                             String idParentLink,
                                             PaginatedReadListener listener,
                                             boolean includeLinkedIssues,
                                             List<String> additionalJiraFieldIds,
                                             List<String> selectedFieldIds,
                                             Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException {
    /*
     * The data source provides either:
     *  - a filter, used through its JQL or through the filter clause ie: 'filter=id_filter_here'
     *  - a JQL string
     *  - otherwise a base JQL built from the selected issues
     * The result will be written to the variable filterJQL
     */
    String filterJQL = null;
    // A numeric filter id is resolved to the filter's own JQL so its sorting is kept. A
    // non-numeric value is used in a filter clause, sorted by Rank.
    if(dataSourceInfoBean.getType().equals(DataSourceType.FILTER)) {

      try {
        // Try to parse the filter id first
        Integer filterId = Util.safelyParseInteger(dataSourceInfoBean.getFilterId());

        if (filterId != null) {
          filterJQL = getFilterJql(filterId, params);
        } else {
          // The filter is not given by a numeric id, so its name is used in the filter clause
          filterJQL = "filter='"+dataSourceInfoBean.getFilterId()+"' ORDER BY Rank ASC";
        }
      } catch (Exception e) {
        // When looking up the filter fails, the filter-clause form is used instead, so the search
        // still runs with Rank ordering.
        log.warn("Unable to get the JQL filter for WBS gadget. Using filterName instead although this does not keep the sorting from the filter's JQL. Error was: " + e.toString());
        filterJQL = "filter='"+dataSourceInfoBean.getFilterId()+"' ORDER BY Rank ASC";
      }

    } else if(dataSourceInfoBean.getType().equals(DataSourceType.JQL)) {
      filterJQL = dataSourceInfoBean.getJqlString();
    } else {
      // Other data source types build their base JQL from the selected issues, using this service
      // for lookups.
      filterJQL = dataSourceInfoBean.buildBaseJQLIncludingSelectedIssues(this, params);
    }

    /*
     * The filter JQL may have issues when used with an AND operator plus another JQL Statements. So this way is safe to construct the query
     * There are 2 different scenarios:
     *  a) The JQL filter has only 'where' statement
     *  b) The Filter has 'where' and 'order' by statements
     *  In both cases the 'where' part is wrapped in parentheses, keeping any 'order by' part after them,
     *  so the original sorting is preserved when the status category conditions are prepended
     */
    String jql = null;
    // The search for "order by" ignores case. Only its position is used, so the original casing of
    // the JQL is kept when it is split.
    int indexOrderBy = filterJQL.toLowerCase().indexOf("order by");

    // The where part and the order part are split apart so the status prefix's ANDs bind only to
    // the where part. For example, "project = X ORDER BY Rank" becomes "(project = X ) ORDER BY
    // Rank". A match at position 0 does not count here, so such JQL is wrapped whole by the else
    // branch.
    if(indexOrderBy > 0) {
      jql = "(" + filterJQL.substring(0, indexOrderBy) + ") " + filterJQL.substring(indexOrderBy, filterJQL.length());
    } else {
      jql = "(" + filterJQL + ")";
    }

    // The prefix must come before the parenthesised JQL, because every prefix condition ends in "
    // AND ".
    jql = buildStatusCategoryPrefix(includeToDoStatusCategory, includeInProgressStatusCategory, includeDoneStatusCategory) + jql;

    return searchWbsIssues(jql, params, idEpicLink, idEpicName, idParentLink, listener, includeLinkedIssues, additionalJiraFieldIds, selectedFieldIds, fieldIdToTypeMap);
  }

  /**
   * Runs a WBS-style query for the given parent keys, fetching only subtasks whose parent field
   * matches the given list. Queries are made in chunks of 50 parent keys.
   *
   * <p>When user-selected Jira fields are provided ({@code selectedFieldIds} and
   * {@code fieldIdToTypeMap}), the returned {@link JiraIssueWbsBean} instances will have
   * their {@code fieldValues} map pre-populated with their formatted values.</p>
   *
   * @param params                 REST connection parameters
   * @param listParentKeys         list of parent issue keys to match subtasks against; null or empty
   *                               returns an empty list
   * @param includeToDoStatusCategory whether subtasks with "To Do" status category should be included
   * @param includeInProgressStatusCategory whether subtasks with "In Progress" status category should be included
   * @param includeDoneStatusCategory whether subtasks with "Done" status category should be included
   * @param idEpicLink             Jira field id for Epic Link
   * @param idEpicName             Jira field id for Epic Name; may be null
   * @param idParentLink           Jira field id for Parent Link; may be null
   * @param listener               pagination listener; may be null
   * @param includeLinkedIssues    whether to fetch linked issues
   * @param additionalJiraFieldIds extra field ids to request
   * @param selectedFieldIds       dynamic field ids selected by the user; may be null or empty
   * @param fieldIdToTypeMap       map of selectedFieldId → field type string; may be null
   * @return list of subtask WbsBeans whose parent is in {@code listParentKeys}
   * @throws IOException
   * @throws HttpRequestException
   */
  @Override
  public List<JiraIssueWbsBean> getWbsValuesForSubTasksByParentKeys(
      RestConnectionParams params,
      List<String> listParentKeys,
      boolean includeToDoStatusCategory,
      boolean includeInProgressStatusCategory,
      boolean includeDoneStatusCategory,
      String idEpicLink,
      String idEpicName,
      String idParentLink,
      PaginatedReadListener listener,
      boolean includeLinkedIssues,
      List<String> additionalJiraFieldIds,
      List<String> selectedFieldIds,
      Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException {

    List<JiraIssueWbsBean> allResults = new ArrayList<>();
    // Null or empty parent keys return a fresh empty list without calling Jira.
    if (listParentKeys == null || listParentKeys.isEmpty()) {
      return allResults;
    }

    final int PARENTS_PER_CHUNK = 50;
    String statusCategoryPrefix = buildStatusCategoryPrefix(includeToDoStatusCategory, includeInProgressStatusCategory, includeDoneStatusCategory);

    // The loop runs size/50 + 1 times. With exactly 100 keys, chunks 0, 1 and 2 are visited and
    // chunk 2 holds no keys. The empty check below skips that extra pass, so no "parent IN ()"
    // query is ever sent.
    for (int currentChunk = 0; currentChunk <= listParentKeys.size() / PARENTS_PER_CHUNK; currentChunk++) {
      List<String> chunkOfParentKeys = new ArrayList<>();
      for (int i = currentChunk * PARENTS_PER_CHUNK; i < listParentKeys.size(); i++) {
        // Stops the chunk at 50 keys. For example, chunk 1 takes indexes 50 to 99.
        if (i >= (currentChunk + 1) * PARENTS_PER_CHUNK) {
          break;
        }
        chunkOfParentKeys.add(listParentKeys.get(i));
      }
      // Guards against the empty final chunk produced when the key count is a multiple of 50.
      if (!chunkOfParentKeys.isEmpty()) {
        // The status prefix is shared by every chunk. The subtask condition keeps out non-subtask
        // children of the parents.
        String jql = statusCategoryPrefix
            + "parent IN (" + Util.getListElementsSeparatedByComma(chunkOfParentKeys) + ")"
            + " AND issuetype IN subtaskIssueTypes()";
        allResults.addAll(searchWbsIssues(jql, params, idEpicLink, idEpicName, idParentLink, listener, includeLinkedIssues, additionalJiraFieldIds, selectedFieldIds, fieldIdToTypeMap));
      }
    }
    return allResults;
  }

  /**
   * Builds the clause that drops the status categories left out. Each condition ends in " AND ",
   * so the result must always be placed before another clause. When all three flags are true it is
   * empty. For example, excluding only Done gives "statusCategory != done AND ".
   */
  private String buildStatusCategoryPrefix(boolean includeToDoStatusCategory,
                                           boolean includeInProgressStatusCategory,
                                           boolean includeDoneStatusCategory) {
    String prefix = "";
    if (!includeToDoStatusCategory) {
      prefix += "statusCategory != new AND ";
    }
    if (!includeInProgressStatusCategory) {
      prefix += "statusCategory != indeterminate AND ";
    }
    if (!includeDoneStatusCategory) {
      prefix += "statusCategory != done AND ";
    }
    return prefix;
  }

  private List<JiraIssueWbsBean> searchWbsIssues(String jql,
                                                  RestConnectionParams params,
                                                  String idEpicLink,
                                                  String idEpicName,
                                                  String idParentLink,
                                                  PaginatedReadListener listener,
                                                  boolean includeLinkedIssues,
                                                  List<String> additionalJiraFieldIds,
                                                  List<String> selectedFieldIds,
                                                  Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException {
    // The epic-link id is always appended, even when it is null. Epic name, parent link and extra
    // fields are appended only when present. The issuelinks field is requested only when linked
    // issues are wanted.
    String fields = "id,key,summary,status,parent,issuetype," +
        (includeLinkedIssues ? "issuelinks," : "") +
        idEpicLink + (idEpicName != null ? "," + idEpicName : "");

    if (idParentLink != null && !idParentLink.isEmpty()) {
      fields = fields + "," + idParentLink;
    }
    if (additionalJiraFieldIds != null && !additionalJiraFieldIds.isEmpty()) {
      fields = fields + "," + String.join(",", additionalJiraFieldIds);
    }

    return fetchWbsIssues(jql, fields, params, idEpicLink, idEpicName, idParentLink, listener, selectedFieldIds, fieldIdToTypeMap);
  }

  private List<JiraIssueWbsBean> fetchWbsIssues(String jql,
                                                 String fields,
                                                 RestConnectionParams params,
                                                 String idEpicLink,
                                                 String idEpicName,
                                                 String idParentLink,
                                                 PaginatedReadListener listener,
                                                 List<String> selectedFieldIds,
                                                 Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException {
    // The deployment type is resolved once per search and captured by the mapper, which then
    // applies it to every issue.
    final JiraDeploymentType deploymentType = getJiraDeploymentType(params);
    final boolean isCloud = deploymentType.equals(JiraDeploymentType.CLOUD);
    // The timing covers the whole paginated search, including the building of every bean, and is
    // logged only at info level.
    final long start = System.currentTimeMillis();
    List<JiraIssueWbsBean> results = searchForIssues(
        jql,
        fields,
        false,
        true,
        Constants.ISSUE_SEARCH_ITEMS_PER_PAGE,
        listener,
        jsonIssue -> {
          JiraIssueWbsBean bean = new JiraIssueWbsBean(jsonIssue, idEpicLink, idEpicName, idParentLink, deploymentType);

          // Extract dynamic fields if custom fields were selected by the user.
          if (selectedFieldIds != null && !selectedFieldIds.isEmpty()) {
            bean.extractDynamicFieldValues(jsonIssue.optJSONObject("fields"), selectedFieldIds, fieldIdToTypeMap, isCloud);
            // Format all date and datetime field values.
            formatWbsDateFields(bean, fieldIdToTypeMap, params);
          }

          return bean;
        },
        params
    );
    final long end = System.currentTimeMillis();
    if (log.isInfoEnabled()) {
      String message = String
          .format("Time to execute JQL=%s is %d ms. Number of issues returned: %d", jql, (end - start), results.size());
      log.info(message);
    }

    return results;
  }

  @Override
  public List<JiraIssueWbsBean> getWbsValuesByIds(RestConnectionParams params,
                                                   Collection<String> issueIds,
                                                   boolean includeToDoStatusCategory,
                                                   boolean includeInProgressStatusCategory,
                                                   boolean includeDoneStatusCategory,
                                                   PaginatedReadListener listener,
                                                   List<String> additionalJiraFieldIds,
                                                   List<String> selectedFieldIds,
                                                   Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException {
    // Returns an immutable empty list here, whereas the non-empty path returns a mutable
    // ArrayList.
    if (issueIds == null || issueIds.isEmpty()) {
      return Collections.emptyList();
    }

    List<JiraIssueWbsBean> allResults = new ArrayList<>();
    List<String> idsList = new ArrayList<>(issueIds);
    final int CHUNK_SIZE = 100;
    String fields = "id,key,summary,status,issuetype,issuelinks";
    if (additionalJiraFieldIds != null && !additionalJiraFieldIds.isEmpty()) {
      fields = fields + "," + String.join(",", additionalJiraFieldIds);
    }
    String statusCategoryPrefix = buildStatusCategoryPrefix(includeToDoStatusCategory, includeInProgressStatusCategory, includeDoneStatusCategory);

    // Ids are sent 100 at a time. For example, 250 ids give the ranges 0 to 99, 100 to 199 and 200
    // to 249. subList is a view of idsList, and idsList is not changed while the chunk is in use.
    for (int i = 0; i < idsList.size(); i += CHUNK_SIZE) {
      List<String> chunk = idsList.subList(i, Math.min(i + CHUNK_SIZE, idsList.size()));
      String jql = statusCategoryPrefix + "id IN (" + String.join(",", chunk) + ")";
      // No epic or parent-link field is requested for lookups by id. The empty epic-link id and
      // the nulls are passed on to the bean constructor as they are.
      allResults.addAll(fetchWbsIssues(jql, fields, params, "", null, null, listener, selectedFieldIds, fieldIdToTypeMap));
    }
    return allResults;
  }

  /**
   * Applies date/datetime formatting to all date-type field values in the WBS bean's fieldValues map.
   * - For datetime fields: "dd/MM/yy hh:mm a" with timezone conversion to remote server timezone.
   * - For date fields: "dd/MM/yy" without timezone conversion.
   *
   * @param bean             the WBS bean whose fieldValues should be formatted
   * @param fieldIdToTypeMap map of Jira field id → field type string
   * @param params           REST connection parameters (needed for timezone conversion)
   */
  private void formatWbsDateFields(JiraIssueWbsBean bean, Map<String, String> fieldIdToTypeMap, RestConnectionParams params) {
    Map<String, String> values = bean.getFieldValues();
    // There is nothing to format when the bean has no values or no type map is given.
    if (values == null || fieldIdToTypeMap == null) {
      return;
    }
    for (Map.Entry<String, String> entry : values.entrySet()) {
      // A field with no known type, or with a type other than "date" or "datetime", is left
      // unchanged.
      String type = fieldIdToTypeMap.get(entry.getKey());
      String raw = entry.getValue();
      if (StringUtils.isBlank(raw)) {
        continue;
      }
      if ("datetime".equals(type)) {
        // Replacing the value through the entry changes the bean's map in place while it is being
        // iterated, without a structural change. Only datetime values are converted to the server
        // timezone. Plain dates keep their calendar day.
        entry.setValue(formatWbsDate(raw, "dd/MM/yy hh:mm a", true, params));
      } else if ("date".equals(type)) {
        entry.setValue(formatWbsDate(raw, "dd/MM/yy", false, params));
      }
    }
  }

  /**
   * Parses a raw ISO 8601 date string and returns it formatted with the given pattern.
   * Optionally applies a timezone conversion to match the Jira remote server's timezone.
   * Returns the original string unchanged if parsing fails.
   *
   * @param raw                  the raw date string from the Jira API (e.g. "2024-01-15T00:00:00.000-0400")
   * @param pattern              the Joda-Time format pattern (e.g. "dd/MM/yy hh:mm a")
   * @param applyUserTimeZone    if true, converts the parsed date to the Jira server timezone
   * @param params               REST connection params needed for timezone lookup
   * @return formatted date string, or {@code raw} if parsing fails
   */
  private String formatWbsDate(String raw, String pattern, boolean applyUserTimeZone, RestConnectionParams params) {
    try {
      // For example, "2024-01-15T00:00:00.000-0400" printed with "dd/MM/yy" gives "15/01/24".
      DateTime date = DateTime.parse(raw);
      if (applyUserTimeZone) {
        date = updateDateToRemoteServerTimeZone(date, params);
      }
      return DateTimeFormat.forPattern(pattern).print(date);
    } catch (Exception e) {
      log.warn("Unable to format WBS date value '{}'. Returning it unchanged.", raw, e);
      return raw;
    }
  }

  /**
   * Fetches remote links for a Jira issue via the REST API.
   *
   * @param params      REST connection parameters (base URL and auth headers)
   * @param issueIdOrKey the issue ID or key (e.g. "PROJ-123")
   * @return an ordered list of {@link RemoteLinkWbsBean} entries; empty if none are found
   * @throws IOException
   * @throws HttpRequestException
   */
  @Override
  public List<RemoteLinkWbsBean> getRemoteLinks(RestConnectionParams params, String issueIdOrKey) throws IOException, HttpRequestException {
    final ArrayList<RemoteLinkWbsBean> result = new ArrayList<>();
    if (StringUtils.isBlank(issueIdOrKey)) {
      return result;
    }

    // The key is put into the path as given. A blank key returns an empty list before any call is
    // made.
    final String apiPath = "/rest/api/2/issue/" + issueIdOrKey + "/remotelink";
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
    final JSONArray responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());

    // Entries without an object or a url are skipped, so every returned link has a non-blank url.
    for (int i = 0; i < responseDataArray.length(); i++) {
      final JSONObject entry = responseDataArray.optJSONObject(i);
      if (entry == null) {
        continue;
      }
      final JSONObject object = entry.optJSONObject("object");
      if (object == null) {
        continue;
      }
      final String url = object.optString("url", null);
      if (StringUtils.isBlank(url)) {
        continue;
      }
      // Use title if present, otherwise fall back to the URL itself as the display label.
      String title = object.optString("title", null);
      if (StringUtils.isBlank(title)) {
        title = url;
      }
      final String relationship = entry.optString("relationship", null);
      String iconUrl = null;
      final JSONObject icon = object.optJSONObject("icon");
      if (icon != null) {
        // Only the 16x16 icon url is read. A link without an icon keeps a null icon url.
        iconUrl = icon.optString("url16x16", null);
      }
      result.add(new RemoteLinkWbsBean(title, url, relationship, iconUrl));
    }

    return result;
  }

  /**
   * Fetches the base URL from the Jira server's /rest/api/2/serverInfo endpoint.
   *
   * @param params REST connection parameters (base URL and auth headers)
   * @return the server's baseUrl string, or null if unavailable
   * @throws IOException
   * @throws HttpRequestException
   */
  @Override
  public String getServerInfoBaseUrl(RestConnectionParams params) throws IOException, HttpRequestException {
    final String apiPath = "/rest/api/2/serverInfo";
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
    // A null response or a missing baseUrl both give null.
    final JSONObject apiResult = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), false);
    return apiResult != null ? apiResult.optString("baseUrl", null) : null;
  }

  @Override
  public JiraCloudSearchFiltersResult getFiltersForJiraCloud(RestConnectionParams params,
                                                             String searchTerm,
                                                             int pageNumber) throws IOException, HttpRequestException {
    String apiPath = "/rest/api/2/filter/search";
    JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("expand", "sharePermissions");
    // Pages are fixed at 20 filters. For example, page 3 starts at item 60. The "isLast" flag from
    // the response tells the caller whether more pages exist.
    parameters.put("startAt", Integer.toString(pageNumber*Constants.FILTER_SEARCH_ITEMS_PER_PAGE));
    parameters.put("maxResults", Integer.toString(Constants.FILTER_SEARCH_ITEMS_PER_PAGE));
    if (StringUtils.isNotBlank(searchTerm)) {
      parameters.put("filterName", searchTerm);
    }

    JSONObject apiResult = serviceCaller.getResultAsObject(apiPath, "GET", parameters, true);
    ArrayList<JiraCloudFilterBean> filters = new ArrayList<>();
    // "values" and "isLast" are read with the strict getters, so a response without them throws
    // instead of giving an empty page.
    JSONArray values = apiResult.getJSONArray("values");
    for (int i = 0; i < values.length(); i++) {
      JiraCloudFilterBean filterBean = new JiraCloudFilterBean(values.getJSONObject(i));
      filters.add(filterBean);
    }

    return new JiraCloudSearchFiltersResult(filters, apiResult.getBoolean("isLast"));
  }

  /**
   * This method will return the "id" field "customfield_x" based on the name of the field.
   * It will search by name even if the custom field was renamed by a System Admin.
   *
   * @param fieldName the name of the field to look up
   * @param params    REST connection parameters
   * @return the id of the field, or null if none of the known fields was found
   */
  private String getCustomFieldIdByName(String fieldName, RestConnectionParams params) throws IOException, HttpRequestException {
    // Settings are cached per Jira base URL. A cached entry that lacks the requested field does
    // not end the lookup. Instead all fields are scanned again and the entry is replaced.
    JiraInstanceCachedSettings jiraInstanceCachedSettings = mapWithJiraInstancesCachedSettings.get(params.getJiraBaseUrl());
    if(jiraInstanceCachedSettings != null && jiraInstanceCachedSettings.getFieldByName(fieldName) != null) {
      return jiraInstanceCachedSettings.getFieldByName(fieldName);
    }

    JiraInstanceCachedSettings newJiraInstanceCachedSettings = new JiraInstanceCachedSettings();

    String foundFieldSprintByName = null;
    String foundFieldSprintBySchemaCustom = null;
    String foundFieldSprintByNameAndSchemaCustom = null;
    String foundFieldStoryPointsByName = null;
    String foundFieldStoryPointEstimateByName = null;
    String foundFieldStoryPointEstimateBySchemaCustom = null;
    String foundFieldEpicNameByName = null;
    String foundFieldEpicNameBySchemaCustom = null;
    String foundFieldEpicLinkByName = null;
    String foundFieldEpicLinkBySchemaCustom = null;
    String foundFieldParentLinkByName = null;
    String foundFieldParentLinkBySchemaCustom = null;

    for(JiraFieldBean field : getAllCustomFields(params)) {
      // Sprint will be sorted by schema Custom since
      // a) the name 'Sprint' may not be set
      // b) there could be weird behavior with another custom fields having the same name
      // But since there could be a problem if the Sprint ID (Corresponding to schemaCustom) does not exist, then lets keep searching by the name of 'Sprint'
      if(StringUtils.isBlank(foundFieldSprintBySchemaCustom) && field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.pyxis.greenhopper.jira:gh-sprint")) {
        foundFieldSprintBySchemaCustom = field.getId();

        if(field.getName().equals("Sprint")) {
          foundFieldSprintByNameAndSchemaCustom = field.getId();
        }
      }


      // The name match is tracked separately because the field named "Sprint" may not carry the
      // sprint schema.
      if(StringUtils.isBlank(foundFieldSprintByName) && field.getName().equals("Sprint")) {
        foundFieldSprintByName = field.getId();

        if(field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.pyxis.greenhopper.jira:gh-sprint")) {
          foundFieldSprintByNameAndSchemaCustom = field.getId();
        }
      }


      // Story Points is matched by name only, and only for a field without scope
      if(StringUtils.isBlank(foundFieldStoryPointsByName) && field.getName().equals("Story Points") && !field.hasScope()) {
        foundFieldStoryPointsByName = field.getId();
      }

      if(StringUtils.isBlank(foundFieldStoryPointEstimateBySchemaCustom) && field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.pyxis.greenhopper.jira:jsw-story-points")) {
        foundFieldStoryPointEstimateBySchemaCustom = field.getId();
      }
      if(StringUtils.isBlank(foundFieldStoryPointEstimateByName) && field.getName().equals("Story point estimate")) {
        foundFieldStoryPointEstimateByName = field.getId();
      }

      if(StringUtils.isBlank(foundFieldParentLinkBySchemaCustom) && field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.atlassian.jpo:jpo-custom-field-parent")) {
        foundFieldParentLinkBySchemaCustom = field.getId();
      }
      if(StringUtils.isBlank(foundFieldParentLinkByName) && field.getName().equals("Parent Link")) {
        foundFieldParentLinkByName = field.getId();
      }

      if(StringUtils.isBlank(foundFieldEpicNameBySchemaCustom) && field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.pyxis.greenhopper.jira:gh-epic-label")) {
        foundFieldEpicNameBySchemaCustom = field.getId();
      }
      if(StringUtils.isBlank(foundFieldEpicNameByName) && field.getName().equals("Epic Name")) {
        foundFieldEpicNameByName = field.getId();
      }

      if(StringUtils.isBlank(foundFieldEpicLinkBySchemaCustom) && field.getSchemaCustom()!=null && field.getSchemaCustom().equals("com.pyxis.greenhopper.jira:gh-epic-link")) {
        foundFieldEpicLinkBySchemaCustom = field.getId();
      }
      if(StringUtils.isBlank(foundFieldEpicLinkByName) && field.getName().equals("Epic Link")) {
        foundFieldEpicLinkByName = field.getId();
      }

      // break when all fields were found
      if(StringUtils.isNotBlank(foundFieldSprintBySchemaCustom) &&
          StringUtils.isNotBlank(foundFieldSprintByName) &&
          StringUtils.isNotBlank(foundFieldStoryPointsByName) &&
          StringUtils.isNotBlank(foundFieldStoryPointEstimateBySchemaCustom) &&
          StringUtils.isNotBlank(foundFieldStoryPointEstimateByName) &&
          StringUtils.isNotBlank(foundFieldParentLinkBySchemaCustom) &&
          StringUtils.isNotBlank(foundFieldParentLinkByName) &&
          StringUtils.isNotBlank(foundFieldEpicNameBySchemaCustom) &&
          StringUtils.isNotBlank(foundFieldEpicNameByName) &&
          StringUtils.isNotBlank(foundFieldEpicLinkBySchemaCustom) &&
          StringUtils.isNotBlank(foundFieldEpicLinkByName)) {
        break;
      }

    }

    // If no results than no JIRA field was found
    if(!(StringUtils.isNotBlank(foundFieldSprintBySchemaCustom)) &&
        !(StringUtils.isNotBlank(foundFieldSprintByName)) &&
        !(StringUtils.isNotBlank(foundFieldStoryPointsByName)) &&
        !(StringUtils.isNotBlank(foundFieldStoryPointEstimateBySchemaCustom)) &&
        !(StringUtils.isNotBlank(foundFieldStoryPointEstimateByName)) &&
        !(StringUtils.isNotBlank(foundFieldParentLinkBySchemaCustom)) &&
        !(StringUtils.isNotBlank(foundFieldParentLinkByName)) &&
        !(StringUtils.isNotBlank(foundFieldEpicNameBySchemaCustom)) &&
        !(StringUtils.isNotBlank(foundFieldEpicNameByName)) &&
        !(StringUtils.isNotBlank(foundFieldEpicLinkBySchemaCustom)) &&
        !(StringUtils.isNotBlank(foundFieldEpicLinkByName))){
      return null;
    }

    // The found ids are stored on a new instance of Cached Settings
    if(StringUtils.isNotBlank(foundFieldSprintByNameAndSchemaCustom)) {
      newJiraInstanceCachedSettings.setIdFieldSprint(foundFieldSprintByNameAndSchemaCustom);
    } else {
      // Sprint corresponding to the IDByName having schemaCustom "com.pyxis.greenhopper.jira:gh-sprint", otherwise get the Sprint ID corresponding to the IDBySchemaCustom or default Name
      newJiraInstanceCachedSettings.setIdFieldSprint(StringUtils.isNotBlank(foundFieldSprintBySchemaCustom) ? foundFieldSprintBySchemaCustom : foundFieldSprintByName);
    }

    newJiraInstanceCachedSettings.setIdFieldStoryPoints(foundFieldStoryPointsByName);
    // For the remaining fields, a schema match wins over a name match. Story Points is set only
    // from its name.
    newJiraInstanceCachedSettings.setIdFieldStoryPointsEstimate(StringUtils.isNotBlank(foundFieldStoryPointEstimateBySchemaCustom) ? foundFieldStoryPointEstimateBySchemaCustom : foundFieldStoryPointEstimateByName);
    newJiraInstanceCachedSettings.setIdFieldParentLink(StringUtils.isNotBlank(foundFieldParentLinkBySchemaCustom) ? foundFieldParentLinkBySchemaCustom : foundFieldParentLinkByName);
    newJiraInstanceCachedSettings.setIdFieldEpicName(StringUtils.isNotBlank(foundFieldEpicNameBySchemaCustom) ? foundFieldEpicNameBySchemaCustom : foundFieldEpicNameByName);
    newJiraInstanceCachedSettings.setIdFieldEpicLink(StringUtils.isNotBlank(foundFieldEpicLinkBySchemaCustom) ? foundFieldEpicLinkBySchemaCustom : foundFieldEpicLinkByName);

    // Cache the settings per Jira base URL
    mapWithJiraInstancesCachedSettings.put(params.getJiraBaseUrl(), newJiraInstanceCachedSettings);

    // The result is read from the new settings, so a field that was not found still gives null
    // here.
    return newJiraInstanceCachedSettings.getFieldByName(fieldName);
  }

	
	@Override
	public String getStoryPointsCustomFieldId(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Story Points", params);
	}

	@Override
	public String getStoryPointsCustomFieldIdForNextGenProjects(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName(CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN.toString(), params);
	}

	@Override
	public String getSprintCustomFieldId(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Sprint", params);
	}
	
	@Override
	public ArrayList<Integer> getIdOfDoneStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		// A board id of zero or less means no board is configured, so this returns an empty list
		// without any REST call.
		if (boardId <= 0) {
			return new ArrayList<>();
		}
		
		ArrayList<Integer> listDoneStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		// Only HttpRequestException from the app-user call is caught, so the code falls back to
		// the current user. An IOException propagates at once with no retry.
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		// A null result, whether from a caught error or a null response, triggers the second call.
		// Any exception from that call propagates to the caller.
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		// Assumes the response has "columnConfig" with a "columns" array. If the retry still
		// returns null, this line throws a NullPointerException.
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		// Needs at least one column besides the first and last for a "last column" to be
		// meaningful: a kanban backlog column counts extra, so 3 columns are required with it and
		// 2 without. Below that the result is an empty list.
		if (columnsArray.length() < ((JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject)) ? 3 : 2)) {
			//the board has zero or one columns (not counting the backlog columns, which should only appear in kanban boards)
			return listDoneStatuses;
		}
		
		//last column of the board
		JSONObject lastColumnOfBoard = (JSONObject) columnsArray.get(columnsArray.length() - 1);
		// Every status mapped to the rightmost column counts as done, whatever its own status
		// category is.
		JSONArray statusesLastColumnOfBoard = lastColumnOfBoard.getJSONArray("statuses");
		
		for (int i = 0; i < statusesLastColumnOfBoard.length(); i++) {
			listDoneStatuses.add(((JSONObject) statusesLastColumnOfBoard.get(i)).getInt("id"));
		}
		
		return listDoneStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfNewStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		
		ArrayList<Integer> listNewStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		// getJSONArray throws rather than returning null, so the null check only guards against an
		// empty columns array.
		if (columnsArray == null || columnsArray.length() <= 0) {
			//the board has zero columns
			return listNewStatuses;
		}
		
		//first column of the board
		JSONObject firstColumnOfBoard = (JSONObject) columnsArray.get(0);
		
		// When the first column is the kanban backlog, the "new" column is the second one. With
		// only the backlog column present, the result is empty.
		if (JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject)) { 
			if (columnsArray.length() <= 1) {
				//the board contains only the kanban Backlog column
				return listNewStatuses;
			}
			else {
				firstColumnOfBoard = (JSONObject) columnsArray.get(1); 
			}
		}
		
		JSONArray statusesFirstColumnOfBoard = firstColumnOfBoard.getJSONArray("statuses");
		
		for (int i = 0; i < statusesFirstColumnOfBoard.length(); i++) {
			listNewStatuses.add(((JSONObject) statusesFirstColumnOfBoard.get(i)).getInt("id"));
		}
		
		return listNewStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesForAgileBoard(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		int boardId = dataSourceInfoBean.getBoardId();
		
		ArrayList<Integer> listMiddleStatuses = new ArrayList<Integer>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		// Middle columns exclude the first and last columns, plus the backlog column when present.
		// For example, 5 columns with a backlog leave indexes 2 and 3 as middle columns.
		if (columnsArray.length() < ((isFirstColumnOfBoardTheKanbanBacklogColumn) ? 4 : 3)) {
			//the board has zero middle columns
			return listMiddleStatuses;
		}
		
		//middle columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 2 : 1; i < (columnsArray.length() - 1); i++) {
			JSONObject middleColumnOfBoard = (JSONObject) columnsArray.get(i);
			JSONArray statusesMiddleColumnOfBoard = middleColumnOfBoard.getJSONArray("statuses");
			
			for (int j = 0; j < statusesMiddleColumnOfBoard.length(); j++) {
				listMiddleStatuses.add(((JSONObject) statusesMiddleColumnOfBoard.get(j)).getInt("id"));
			}
		}
		
		return listMiddleStatuses;
	}
	
	@Override
	public LinkedHashMap<String, List<Integer>> getColumnsOfBoardWithTheirMappedStatuses(DataSourceInfoBean dataSourceInfo, RestConnectionParams params) throws IOException, HttpRequestException {
		Integer boardId = dataSourceInfo.getBoardId();
		
		LinkedHashMap<String, List<Integer>> result = new LinkedHashMap<String, List<Integer> >();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		//columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 1 : 0; i < (columnsArray.length()); i++) {
			JSONObject columnOfBoard = (JSONObject) columnsArray.get(i);
			JSONArray statusesColumnOfBoard = columnOfBoard.getJSONArray("statuses");
			ArrayList<Integer> listStatuses = new ArrayList<Integer>();
			for (int j = 0; j < statusesColumnOfBoard.length(); j++) {
				listStatuses.add(((JSONObject) statusesColumnOfBoard.get(j)).getInt("id"));
			}
			
			// Columns with duplicate names overwrite earlier entries and keep the first insertion
			// position, so statuses of the earlier column are lost.
			result.put(columnOfBoard.getString("name"), listStatuses);
		}
		
		return result;
	}
	
	@Override
	public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(DataSourceInfoBean dataSourceInfoBean, boolean includeToDo, boolean includeDone, RestConnectionParams params) throws IOException, HttpRequestException {
		// The includeToDo and includeDone flags are ignored here, and every column is returned.
		// getBoardId() must be non-null or the unboxing throws.
		return getColumnsOfBoardWithFullConfiguration(dataSourceInfoBean.getBoardId().intValue(), params);
	}
	
	/**
	 * Get configuration of each board columns.
	 * @param boardId, the board id
	 * @return a LinkedHashMap with names of columns as keys and AgileBoardColumnBean objects as value
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		LinkedHashMap<String, AgileBoardColumnBean> result = new LinkedHashMap<String, AgileBoardColumnBean>();
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		// A null response after both attempts is treated as a deleted or missing board. The
		// bracketed tag is part of the message text seen by callers.
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}
		
		JSONArray columnsArray = ((JSONObject) responseObject.get("columnConfig")).getJSONArray("columns");
		
		boolean isFirstColumnOfBoardTheKanbanBacklogColumn = JiraUtil.isFirstColumnOfBoardTheKanbanBacklogColumn(responseObject);
		
		//columns
		for (int i = (isFirstColumnOfBoardTheKanbanBacklogColumn) ? 1 : 0; i < (columnsArray.length()); i++) {
			JSONObject columnOfBoard = (JSONObject) columnsArray.get(i);
			result.put(columnOfBoard.getString("name"), new AgileBoardColumnBean(columnOfBoard));
		}
		
		return result;
	}
	
	/**
	 * Get Filter Id of Board with provided Id
	 * @param boardId, the board id
	 * @return Filter id
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public Integer getIdOfFilterForAgileBoard(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}

		// Assumes the configuration always carries a "filter" object with an integer "id";
		// otherwise JSONObject throws.
		return ((JSONObject)responseObject.get("filter")).getInt("id");
	}
	
	@Override
	public String getSubQueryOfAgileBoard(int boardId, RestConnectionParams params)throws IOException, HttpRequestException {
			
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/configuration";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		// A missing subQuery or query yields null rather than an empty string, so callers must
		// handle null.
		if (responseObject == null || !responseObject.has("subQuery")) {
			return null;
		}
		JSONObject subQuery = (JSONObject)responseObject.get("subQuery");
		
		if (subQuery == null || !subQuery.has("query")) {
			return null;
		}
		return subQuery.getString("query");
	}
	
	/**
	 * obtain list of quick filters from the board.
	 * @param boardId
	 * @param getQuickFiltersJQL
	 * @return
	 * @throws IOException
	 * @throws HttpRequestException
	 */
	@Override
	public List<QuickFilterBean> getQuickFiltersOfBoard(int boardId, boolean getQuickFiltersJQL, RestConnectionParams params) throws IOException, HttpRequestException {
		List<QuickFilterBean> result = new ArrayList<QuickFilterBean>();
		String apiPath = "/rest/agile/1.0/board/" + boardId + "/quickfilter";
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		List<JSONArray> responseDataList = null;
		
		try {
			//Try for app user (issues category) first
			responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Error was: " + e.getMessage());
		}
		
		if (responseDataList == null) {
			log.warn("Trying as current user...");
			responseDataList = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", new HashMap<String, String>(), true);
		}
		
		// Each page from the paginated read is a JSONArray of filters. Beans are appended in page
		// order, so the result follows the server's order.
		responseDataList.forEach(jsonArray->{
			for (int i = 0 ; i < jsonArray.length(); i ++) {
				QuickFilterBean quickFilter = new QuickFilterBean(jsonArray.getJSONObject(i) , getQuickFiltersJQL);
				result.add(quickFilter);
			}
		});
		
		return result;
	}
	
	/**
	 * Get board type according to given board Id.
	 * @param boardId
	 * @return JiraBoardType.SCRUM, JiraBoardType.KANBAN, JiraBoardType.NEXT_GENERATION, JiraBoardType.UNKOWN
	 * @throws IOException 
	 * @throws HttpRequestException 
	 */
	@Override
	public JiraBoardType getTypeOfAgileBoard(int boardId, RestConnectionParams params) throws IOException, HttpRequestException {
		String apiPath = "/rest/agile/1.0/board/" + boardId;
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		JSONObject responseObject = null;
		try {
			//Try for app user (issues category) first
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), false);
		} catch (HttpRequestException e) {
			//Try current user (appropriate user category) 
			log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath + " as app user. Trying as current user. Error was: " + e.getMessage());
		}
		
		if (responseObject == null) {
			log.warn("Trying as current user...");
			responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<String, String>(), true);
		}
		
		if (responseObject == null) {
			//Board id does not exist, return an error
			throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. Please update the gadget configuration to use an existing board. [board-not-found-404]");
		}
		
		// A response without "type" is reported as an HttpRequestException with code 400, not a
		// RuntimeException, so callers can tell it apart from a missing board.
		if (!responseObject.has("type")) {
			log.error("Unable to get the board type. Type field is missing in settings object of board " + boardId
					+ ". This is mostly likely due to the fact that the board filter is not shared.");
			throw new HttpRequestException(
					HttpURLConnection.HTTP_BAD_REQUEST,
					"Unable to get the board type",
					"Unable to get the board type. The type field is missing in settings object of board. This is mostly likely due to the fact that the board filter is not shared."
			);
		}
		
		String type = responseObject.getString("type");
		
		// Comparison uses each enum's toString value exactly. Any other or differently cased type
		// maps to UNKOWN.
		if (type.equals(JiraBoardType.SCRUM.toString())) {
			return JiraBoardType.SCRUM;
		}
		if (type.equals(JiraBoardType.KANBAN.toString())) {
			return JiraBoardType.KANBAN;
		}
		if (type.equals(JiraBoardType.NEXT_GENERATION.toString())) {
			return JiraBoardType.NEXT_GENERATION;
		}
		return JiraBoardType.UNKOWN;
	}
	
	@Override
	public String getNameOfFilterById(String filterId, RestConnectionParams params) throws IOException, HttpRequestException {
		String apiPath = "/rest/api/2/filter/"+filterId;
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		// This is called as the current user only, with no app-user attempt first.
		JSONObject responseObject = serviceCaller.getResultAsObject(apiPath,"GET", new HashMap<String, String>(), true);
		
		return responseObject.getString("name");
	}
	
	/**
	 * Get filter name using filter Id
	 * @param filterId
	 * @return
	 * @throws IOException 
	 * @throws HttpRequestException 
	 */
	public String getNameOfFilterById(Integer filterId, RestConnectionParams params) throws IOException, HttpRequestException {
		return getNameOfFilterById(String.valueOf(filterId),params);
	}
	
	public Integer getIdOfFilterByNameForJiraServer(String filterName, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String apiPath = "/rest/gadget/1.0/pickers/filters";
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("fieldName", "quickfind"); //$NON-NLS-1$
		parameters.put("query", filterName); //$NON-NLS-1$
		
		// This is called as the app user only. A request error propagates unchanged.
		JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", parameters, false);
		
		if (!responseObject.has("filters")) {
			log.error("Unable to obtain filter Id. No filter found: " + filterName);
			return null;
		}
		
		JSONArray filters = (JSONArray) responseObject.get("filters"); //$NON-NLS-1$
		
		for (int i=0; i< filters.length(); i++) {
			// The picker does a quick-find search, which can return partial matches. Only an
			// exact, case-sensitive name match is accepted, and the first one wins.
			if (	filters.getJSONObject(i).has("name") &&
					filters.getJSONObject(i).get("name").equals(filterName) && 
					filters.getJSONObject(i).has("id")
				) {
				// The id is read as a string and parsed, so a non-numeric id throws
				// NumberFormatException.
				return Integer.valueOf(filters.getJSONObject(i).getString("id"));
			}
		}
		log.error("Filter Id not found. Returning null for filter: " + filterName);
		return null;
	}
	
	@Override
	public JiraFieldBean getFieldById(String fieldId, RestConnectionParams params)
	        throws IOException, HttpRequestException {

	    String apiPath = "/rest/api/3/field/search";

	    HashMap<String, String> parameters = new HashMap<>();
	    parameters.put("id", fieldId);

	    JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

	    List<JSONArray> listOfArrays = serviceCaller.readPaginatedResponse(
	            apiPath,
	            "GET",
	            "values",
	            parameters,
	            true
	    );

	    for (JSONArray responseDataArray : listOfArrays) {
	        for (int i = 0; i < responseDataArray.length(); i++) {

	            JSONObject obj = responseDataArray.getJSONObject(i);

	            // The search can return fields other than the requested one, so only an exact id
	            // match is used. Entries without an id are skipped.
	            if (!fieldId.equals(obj.optString("id", null))) {
	                continue;
	            }

	            // Top-level name is the real field name
	            String name = obj.getString("name");

	            // Type and custom key are read from the schema object when present
	            String type = null;
	            String schemaCustom = null;
	            // Both a missing and a JSON-null schema leave type and schemaCustom as null.
	            if (obj.has("schema") && !obj.isNull("schema")) {
	                JSONObject schema = obj.getJSONObject("schema");
	                type = schema.optString("type", null);
	                schemaCustom = schema.optString("custom", null);
	            }

	            boolean custom = obj.optBoolean("custom", false);

	            return new JiraFieldBean(
	                    obj.getString("id"),
	                    name,
	                    type,
	                    schemaCustom,
	                    custom
	            );
	        }
	    }

	    // Null means no returned field had this id.
	    return null;
	}
	
	private Integer getIdOfFilterByNameForJiraCloud(String filterName, RestConnectionParams params) throws IOException, HttpRequestException {
		
		
		String apiPath = "/rest/api/3/filter/search";
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("filterName", filterName); //$NON-NLS-1$
		
		List<JSONArray> listOfArrays = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, true);
		for (JSONArray responseDataArray : listOfArrays) {
			for (int i = 0; i < responseDataArray.length(); i++) {
				
				JiraCloudFilterBean filterBean = new JiraCloudFilterBean(responseDataArray.getJSONObject(i));
				
				// The name-filtered search may match partially, so an exact name comparison picks
				// the first identical filter across all pages.
				if (	filterBean.getName() != null &&
						filterBean.getName().equals(filterName) && 
						filterBean.getId() != null
					) {
					return Integer.valueOf(filterBean.getId());
				}
			}
		}
		log.error("Filter Id not found. Returning null for filter: " + filterName);
		return null;
	}
	
	@Override
	public ArrayList<Integer> getIdOfDoneStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		ArrayList<Integer> listDoneStatuses = new ArrayList<Integer>();
		for (JiraStatusBean status: getAllStatuses(params)) {
			// Null statuses are skipped. A status with a null category would still throw here, and
			// ids must be numeric strings for Integer.valueOf.
			if (status == null || !status.getCategory().equals(JiraStatusCategory.DONE.toString())) {
				continue;
			}
			listDoneStatuses.add(Integer.valueOf(status.getId()));
		}
		
		return listDoneStatuses;
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params, boolean syncWithBoard) throws IOException, HttpRequestException {
		// syncWithBoard has no effect: the result always comes from system-wide status categories,
		// never from the board.
		return getIdOfInProgressStatusesFromSystem(dataSourceInfoBean, params);
	}
	
	@Override
	public ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSourceInfoBean, RestConnectionParams params) throws IOException, HttpRequestException {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// The result depends only on status category, so the dataSourceInfoBean argument is
		// unused.
		for (JiraStatusBean status: getAllStatuses(params)) {
			if (status == null || !status.getCategory().equals(JiraStatusCategory.IN_PROGRESS.toString())) {
				continue;
			}
			result.add(Integer.valueOf(status.getId()));
		}
		
		return result;
	}
	
	@Override
	public String getIdEpicLink(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Epic Link", params);
	}
	
	@Override
	public String getIdParentLink(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Parent Link", params);
	}
	
	@Override
	public String getIdEpicName(RestConnectionParams params) throws IOException, HttpRequestException {
		return getCustomFieldIdByName("Epic Name", params);
	}

	@Override
	public boolean isFilterAccessible(RestConnectionParams params, String filterName) throws IOException {
		// created > now() matches nothing, so only the filter's access check is made; any HTTP
		// error, including a missing filter, is read as not accessible, while IOException still
		// goes up.
		String jql = "filter='" + filterName + "' AND created > now()";
		try {
			// One result per page and a callback that returns false, so at most one page is read.
			searchForIssues(jql, "id,key", false, true, 1, (issues, jsonIssue) -> 
				false, params);
			return true;
		} catch (HttpRequestException ex) {
			return false;
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserTimezone(RestConnectionParams params) throws IOException, HttpRequestException {

		String apiPath = "/rest/api/latest/myself";

		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		JSONObject resultObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), true);
		if (resultObject.has("timeZone") && !resultObject.isNull("timeZone")) {
			return resultObject.getString("timeZone");
		}

		// An empty string, not null, is returned when the user has no time zone set.
		return "";
		
	}

	@Override
	public String getFilterJql(Integer idFilter, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String apiPath = "/rest/api/2/filter/" + idFilter;

		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		HashMap<String,String> parameters = new HashMap<>();
		parameters.put("expand", "jql");
		JSONObject resultObject = serviceCaller.getResultAsObject(apiPath, "GET", parameters, true);
		if (resultObject.has("jql") && !resultObject.isNull("jql")) {
			return resultObject.getString("jql");
		}
	
		// Unchecked, so callers that only handle IOException or HttpRequestException will not
		// catch this.
		throw new RuntimeException("Could not determine the jql filter for the specified id");
	}
	
	/**
	 * Creates the service caller used to call the Jira REST API. Can be overridden, e.g. in tests.
	 * 
	 * @return - a service caller that will allow us to call the Jira rest API
	 */
	protected JiraRestServiceProvider getRestServiceProvider(RestConnectionParams restConnectionParams) {
		return restServiceProviderFactory.createRestServiceProvider(restConnectionParams);
	}
	
	public void setRestServiceProviderFactory(JiraRestServiceProviderFactory restServiceProviderFactory) {
		this.restServiceProviderFactory = restServiceProviderFactory;
	}

	@Override
	public List<JSONObject> getChangeLogForIssue(String issueKey, RestConnectionParams params) throws IOException, HttpRequestException {

		List<JSONObject> result = new ArrayList<>();
		String apiPath = "/rest/api/2/issue/" + issueKey + "/changelog";

		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		HashMap<String,String> parameters = new HashMap<>();

		// The changelog endpoint is read page by page and every page's values are joined in order.
		serviceCaller.setMaxResultsPerRead(Constants.ISSUE_SEARCH_ITEMS_PER_PAGE);
		final List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET", "values", parameters, false);

		responseDataArray.forEach((response) -> {
			for (int i = 0; i < response.length(); i++) {
				result.add(response.getJSONObject(i));
			}
		}); 

		return result;
	}

	@Override
	public Map<String, List<JSONObject>> bulkFetchIssueChangelogs(List<String> issueIdsOrKeys, String fieldIds, RestConnectionParams params)
			throws IOException, HttpRequestException {

		HashMap<String, List<JSONObject>> result = new HashMap<>();
		
		// A null or empty list returns an empty map without any request.
		if (issueIdsOrKeys == null || issueIdsOrKeys.isEmpty()) {
			return result;
		}
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
		String apiPath = "/rest/api/3/changelog/bulkfetch";
		
		// Bulk fetch changelogs in batches (max 1000 issues per request)
		int maxIssuesPerRequest = 1000;

		HashMap<String, List<JSONObject>> issueChangelogsMap = new HashMap<>();
		
		// Each pass sends at most 1000 issues, e.g. 2500 issues give batches 0-999, 1000-1999 and
		// 2000-2499; subList is a view of the caller's list, so that list must not change while
		// this runs.
		for (int batchStart = 0; batchStart < issueIdsOrKeys.size(); batchStart += maxIssuesPerRequest) {
			int batchEnd = Math.min(batchStart + maxIssuesPerRequest, issueIdsOrKeys.size());
			List<String> batchIssues = issueIdsOrKeys.subList(batchStart, batchEnd);
			
			String nextPageToken = null;
			int pageCount = 0;
			
			do {
				// Build request body
				// fieldIds parameter already contains comma-separated field IDs
				List<String> listFieldIds = Arrays.asList(fieldIds.split(","));

				BulkFetchChangelogsRequestDTO requestDTO = new BulkFetchChangelogsRequestDTO(
						batchIssues,
						// field ids are only sent when there are at most 10 of them
						listFieldIds.size() > Constants.MAX_FILTERED_CHANGELOG_FIELDS ? null : listFieldIds, 
						maxIssuesPerRequest,
						nextPageToken);
				
				String requestBody = MAPPER.writeValueAsString(requestDTO);
				
				// Call POST endpoint
				String responseStr = serviceCaller.callApiSendData(
						apiPath,
						"POST",
						Collections.emptyMap(),
						requestBody,
						false);
				
				// Deserialize response using DTO
				BulkFetchChangelogsResponseDTO responseDTO = MAPPER.readValue(responseStr, BulkFetchChangelogsResponseDTO.class);
				
				// Process changelogs and maintain compatible map structure
				if (responseDTO.getIssueChangelogs() != null) {
					for (IssueChangelogBean issueChangelog : responseDTO.getIssueChangelogs()) {
						String issueId = issueChangelog.getIssueId();
						List<ChangeHistoryBean> changeHistories = issueChangelog.getChangeHistories();

                        if (issueId != null && changeHistories != null) {
							// Get or create list for this issue in the map
							List<JSONObject> changelogArray = issueChangelogsMap.computeIfAbsent(issueId, 
									k -> new ArrayList<>());
							
							// Convert ChangeHistoryBean to JSONObject for compatibility
							for (ChangeHistoryBean changeHistory : changeHistories) {

								// Histories without items are dropped, so an issue whose histories
								// are all empty still gets an empty list in the map because
								// computeIfAbsent ran first.
								if (changeHistory.getItems() == null || changeHistory.getItems().isEmpty()) {
									continue; // Skip if no items
								}


                                JSONObject filteredEntry = new JSONObject();
                                filteredEntry.put("id", changeHistory.getId());
                                
                                // Convert items (JsonNode) to JSONArray for compatibility
                                org.json.JSONArray itemsArray = new org.json.JSONArray();
                                for (JsonNode item : changeHistory.getItems()) {
                                    itemsArray.put(new JSONObject(item.toString()));
                                }
                                filteredEntry.put("items", itemsArray);
                                Object createdValue = changeHistory.getCreated();
                                // created must come back as a JSON number of epoch milliseconds; a
                                // string or null here fails with a ClassCastException or
                                // NullPointerException.
                                long timestamp = ((Number) createdValue).longValue();
                                
                                // The timestamp is shown in the remote server's zone so the string
                                // matches the created values of the per-issue changelog endpoint,
                                // e.g. 2024-01-02T10:00:00.000+0100.
                                DateTime dt = new DateTime(timestamp)
                                        .withZone(getRemoteServerTimeZone(params));

                                String createdString = dt.toString(
                                        DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                );
                                
                                // Set created as string in format similar to Jira API
                                filteredEntry.put("created", createdString);
                                
                                changelogArray.add(filteredEntry);
							}
							
							// Update map with the accumulated changelog array
							issueChangelogsMap.put(issueId, changelogArray);
						}
					}
				}
				
				// Check for next page
				nextPageToken = responseDTO.getNextPageToken();

				// Continue pagination if nextPageToken is present, up to 200 pages
			} while (nextPageToken != null && ++pageCount < 200);
			
			// pageCount keeps its value after the loop, so 200 here means the last batch was cut
			// off with pages still left, and those changelogs are dropped from the result.
			if(pageCount==200){
				log.warn("Bulk fetch issue changelogs: reached 200 pages, skipping remaining issues");
			}
		}
		
		return issueChangelogsMap;
	}

	/**
	 * @param resourcesService - system libraries that we need.
	 */
	public void setResourcesService(SystemResourcesService resourcesService) {
		this.resourcesService = resourcesService;
	}
	
	@Override
	public JiraDeploymentType getJiraDeploymentType(RestConnectionParams params) throws IOException, HttpRequestException {

		switch (getRestServiceProvider(params).getJiraDeploymentType()) {
			case CLOUD: 
				return JiraDeploymentType.CLOUD;
			case SERVER: 
				return JiraDeploymentType.SERVER;
			// Any provider value other than CLOUD or SERVER maps to UNKNOWN.
			default:
				return JiraDeploymentType.UNKNOWN;
		}
	}

	@Override
	public List<Integer> getIssueIDsFromFilter(String baseJQL, boolean isCloudEnvironment, 
			RestConnectionParams params) throws IOException, HttpRequestException {
		
		// Sorting by ID keeps paging stable, so issues are not skipped or repeated between pages;
		// baseJQL must not have its own ORDER BY.
		String jql = baseJQL + " ORDER BY ID ASC";
		// Page size is 5000 on cloud and 1000 on server.
		return searchForIssues(jql, "id", false, true, isCloudEnvironment ? Constants.ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_CLOUD : Constants.ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_SERVER, 
			(jsonIssue) -> Integer.parseInt(jsonIssue.getString("id")), params);
	}

	@Override
	public List<String> getIssueKeysFromFilter(String baseJQL, boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
		
		String jql = baseJQL + " ORDER BY ID ASC";
		return searchForIssues(jql, "key", false, true, isCloudEnvironment ? 5000 : 1000, 
			(JSONObject jsonIssue) -> jsonIssue.getString("key"), params);
	}
	
	@Override
	public List<Integer> getIssueIDsFromFilterIncludingSubTasks(String baseJQL, boolean isCloudEnvironment, List<String> listParentKeys, RestConnectionParams params) throws IOException, HttpRequestException {
		
		List<Integer> list = new ArrayList<>();
		int itemsPerPage = isCloudEnvironment ? 5000 : 1000;
		
		// First run a query to obtain all the parents of the subtasks to include
		searchForIssues(baseJQL, "id,key", false, true, Integer.valueOf(itemsPerPage), (results, jsonIssues) -> {
			for (int i = 0; i < jsonIssues.length(); i++) {
				JSONObject jsonIssue = jsonIssues.getJSONObject(i);
				list.add(Integer.parseInt(jsonIssue.getString("id")));
				listParentKeys.add(jsonIssue.getString("key"));
			}
			return true;
		}, params);
		
		// Look up the subtasks in chunks of 50 parent keys
		for (int currentChunk = 0; currentChunk <= (listParentKeys.size() / 50); currentChunk++) {
			List<String> chunkOfParentKeys = new ArrayList<>();
			for (int i = currentChunk * 50; i < listParentKeys.size() && i < (currentChunk + 1) * 50; i++) {
				chunkOfParentKeys.add(listParentKeys.get(i));
			}
			
			if (!chunkOfParentKeys.isEmpty()) {
				String jql = "parent IN (" + Util.getListElementsSeparatedByComma(chunkOfParentKeys) + ")";
				jql += " AND issuetype IN subtaskIssueTypes()";
				for (Integer subTaskId : getIssueIDsFromFilter(jql, isCloudEnvironment, params)) {
					// Subtasks already matched by the base query are not added twice;
					// list.contains makes this quadratic for large results.
					if (!list.contains(subTaskId)) {
						list.add(subTaskId);
					}
				}
			}
		}
		
		return list;
	}
	
	@Override
	public List<Integer> getIssueIDsFromSprint(int sprintId, int boardFilterId, String sprintCustomFieldId,
			boolean includeSubTasks, boolean isCloudEnvironment, List<String> listKeysOfNextGenParentTasksFromSprint, RestConnectionParams params) throws IOException, HttpRequestException {

		String jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + "=" + sprintId + " AND filter=" + boardFilterId;
		jql += " AND issuetype IN standardIssueTypes() ORDER BY ID ASC";

		ArrayList<Integer> list = new ArrayList<>();
		// Keys of the parent issues found in the sprint, used to look up next-gen subtasks
		HashMap<Integer, String> mapParentsWithIDAndKey = new HashMap<>();
		ArrayList<String> listProjectKeys = new ArrayList<>();
		
		// The key is only asked for when subtasks are needed, since only then is it read.
		searchForIssues(jql, "id" + (includeSubTasks ? ",key" : ""), false, true, isCloudEnvironment ? 5000 : 1000, (results, jsonIssues) -> {
			for (int i = 0; i < jsonIssues.length(); i++) {
				JSONObject jsonIssue = jsonIssues.getJSONObject(i);
				Integer id = Integer.parseInt(jsonIssue.getString("id"));
				list.add(id);
				if (includeSubTasks) {
					String key = jsonIssue.getString("key");
					mapParentsWithIDAndKey.put(id, key);
					// Only on cloud are project keys gathered, to find next-gen projects whose
					// subtasks are not in the sprint.
					if (isCloudEnvironment) {
						String projectKey = JiraUtil.extractProjectKeyFromIssueKey(key);
						if (!listProjectKeys.contains(projectKey)) {
							listProjectKeys.add(projectKey);
						}
					}
				}
			}
			return true;
		}, params);
		
		if (includeSubTasks) {
			// Run a query to look for subtasks in the sprint
			jql = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId) + "=" + sprintId + " AND filter=" + boardFilterId;
			jql += " AND issuetype IN subTaskIssueTypes() ORDER BY ID ASC";
			
			searchForIssues(jql, "id, key", false, true, isCloudEnvironment ? 5000 : 1000, (results, jsonIssues) -> {
				for (int i = 0; i < jsonIssues.length(); i++) {
					JSONObject jsonIssue = jsonIssues.getJSONObject(i);
					list.add(Integer.parseInt(jsonIssue.getString("id")));
					if (isCloudEnvironment) {
						String key = jsonIssue.getString("key");
						String projectKey = JiraUtil.extractProjectKeyFromIssueKey(key);
						// A project that has a subtask in the sprint is taken off the list, so
						// only projects without one are looked up by parent.
						listProjectKeys.remove(projectKey);
					}
				}
				return true;
			}, params);
			
			if (isCloudEnvironment) {
				// Projects still in listProjectKeys had no subtask found in the sprint; for the
				// next-gen ones, look up the subtasks by their parent issues
				List<Project> projects = getProjectsByKeys(listProjectKeys, params, isCloudEnvironment);
				// Walked backwards so removing by index does not shift entries still to be
				// checked; this assumes projects come back in the same order and number as
				// listProjectKeys.
				for (int i = projects.size() - 1; i >= 0; i--) {
					if (!projects.get(i).isNextGen()) {
						listProjectKeys.remove(i);
					}
				}

				List<String> parentKeys = new ArrayList<>();
				for (String parentKey : mapParentsWithIDAndKey.values()) {
					if (listProjectKeys.contains(JiraUtil.extractProjectKeyFromIssueKey(parentKey))) {
						parentKeys.add(parentKey);
						// Keys of next-gen parents are also handed back to the caller through this
						// list.
						listKeysOfNextGenParentTasksFromSprint.add(parentKey);
					}
				}
				
				for (Integer issueId : getNextGenSubTasksIdsByParentList(parentKeys, params)) {
					if (!list.contains(issueId)) {
						list.add(issueId);
					}
				}
			}	
		}
		
		return list;
	}

	@Override
	public long getIssueCountForJQL(String baseJQL, RestConnectionParams params) throws IOException, HttpRequestException {
		
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

		return serviceCaller.countIssues(baseJQL, true);
	}

	@Override
	public boolean doesIssueExist(Integer issueId, RestConnectionParams params) {
		try {
			log.debug("Checking if issue with id " + issueId + " exists");
			String apiPath = "/rest/api/2/issue/" + issueId + "?fields=id";
			JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
			JSONObject resultObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), true);
			// The id is compared as a number; getInt on a string id works only when it parses.
			if (resultObject.has("id") && resultObject.getInt("id") == issueId) {
				log.debug("Found that issue with id " + issueId + " exists");
				return true;
			} else {
				return false;
			}
		}
		catch(Exception e){
		    log.debug(
					"Found that issue with id " + issueId + " does NOT exists in Jira. Exception was: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isNextGenProject(String projectKey, RestConnectionParams params) throws IOException, HttpRequestException {
	
		if (projectKey != null && !projectKey.isEmpty()) {
			
			String apiPath = "/rest/api/2/project/" + projectKey;
	
			JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
			JSONObject responseObject = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap<>(), false);
	
			// Only a style of exactly next-gen counts; an empty or null key returns false without
			// a request.
			if (responseObject != null && responseObject.has("style") && responseObject.getString("style").equals("next-gen")) {
				return true; 
			}

			return false;
		} 

		return false;
	}

	@Override
	public List<Integer> getIssueIDsFromInterval(String baseJQL, DateTime startDate, DateTime endDate, 
			boolean isCloudEnvironment, RestConnectionParams params) throws IOException, HttpRequestException {
		
		// Convert the dates to the time zone of the remote server before building the query
		startDate = updateDateToRemoteServerTimeZone(startDate, params);
		endDate = updateDateToRemoteServerTimeZone(endDate, params);	
		String jql = baseJQL;
		// The interval keeps issues updated after the start and created before the end, i.e. any
		// issue that was alive during the interval.
		jql += " AND updatedDate > \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate);
		jql += "\" AND createdDate < \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\"";
		return searchForIssues(jql, "id", false, true, isCloudEnvironment ? Constants.ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_CLOUD : Constants.ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_SERVER, 
				jsonIssue -> Integer.parseInt(jsonIssue.getString("id")), params);
	}

	@Override
	public List<BacklogItemBean> getBacklog(DataSourceInfoBean dataSourceInfoBean, List<Integer> listDoneStatuses, CalculationFieldBean calculationFieldInfo, RestConnectionParams params) throws IOException, HttpRequestException {
	
		String jql = "";
		String filterJql = getFilterJql(Integer.valueOf(dataSourceInfoBean.getFilterId()), params);
		String epicNameId = getIdEpicName(params);
		if (filterJql != null && !filterJql.isEmpty()) {

			// The filter exists
			if (!dataSourceInfoBean.getIncludeSubTasks()) {
				jql = "issuetype IN standardIssueTypes() AND ";
			}
			if (listDoneStatuses != null && !listDoneStatuses.isEmpty()) {
				// deepToString gives e.g. [3, 10001]; removing the brackets leaves 3, 10001 for
				// the IN clause.
				String statusIDs = Arrays.deepToString(listDoneStatuses.toArray());
				statusIDs = StringUtils.remove(statusIDs, "]");
				statusIDs = StringUtils.remove(statusIDs, "[");
				jql += " status NOT IN (" + statusIDs + ") AND ";
			} else {
				jql += " statusCategory !=" + JiraStatusCategory.DONE + " AND ";
			}

			// The whole filter JQL is lowercased, which also changes the case of quoted values in
			// it.
			filterJql = filterJql.toLowerCase();
			int index = filterJql.lastIndexOf(" order by ");
			// When the filter has an ORDER BY after position 0, its conditions are put in
			// parentheses so the AND prefix above applies to all of them and the sort stays last.
			if (index>0) {
				filterJql = "(" + filterJql;
				filterJql = filterJql.replace(" order by ",")  order by ");
			}

			// Without an ORDER BY the filter is appended without parentheses, so an OR inside it
			// binds looser than the prepended conditions.
			jql += filterJql;
		} else {
			
			// No filter jql found, build the query from the data source
			jql = dataSourceInfoBean.buildBaseJQL(this, params);
			if (listDoneStatuses != null && !listDoneStatuses.isEmpty()) {
				String statusIDs = Arrays.deepToString(listDoneStatuses.toArray());
				statusIDs = StringUtils.remove(statusIDs, "]");
				statusIDs = StringUtils.remove(statusIDs, "[");
				jql += " AND status NOT IN (" + statusIDs + ")";
			} else {
				jql += " AND statusCategory !=" + JiraStatusCategory.DONE;
			}	
		}

		String calculationFieldId = "";
		// The calculation field is fetched only when the value is not a plain issue count.
		if (calculationFieldInfo != null && !calculationFieldInfo.getCalculationFieldType().equals(CalculationFieldType.ISSUE_COUNT)) {
			calculationFieldId = "," + calculationFieldInfo.getCalculationFieldId();
		}
		// Backlog search passes no page size, leaving it to the search method.
		return searchForIssues(jql, "id,key,issuetype,status" + 
				(epicNameId != null ? "," + epicNameId : "") + calculationFieldId, false, false, null, (results, jsonIssues) -> {
					
			for (int i =0; i < jsonIssues.length(); i++) {
				BacklogItemBean item = new BacklogItemBean(jsonIssues.getJSONObject(i), epicNameId, calculationFieldInfo);
				// Epics are left out of the backlog.
				if (!item.isEpic()) {
					// Items in the backlog are marked as not resolved
					item.setResolved(false);
					results.add(item);
				}
			}

			return true;

		}, params);	
	}

	@Override
	public List<BacklogItemBean> getBacklogItemsResolvedDuringDates(DataSourceInfoBean dataSourceInfoBean, DateTime startDate, DateTime endDate, 
			List<Integer> listDoneStatuses, CalculationFieldBean calculationFieldInfo, RestConnectionParams params) throws IOException, HttpRequestException {

		// Items are keyed by issue key so that no duplicates are returned across the chunked queries
		Map<String,BacklogItemBean> mapItems = new HashMap<>();
		
		// Run the query in chunks of at most 50 done statuses
		for (int currentChunk = 0; currentChunk <= (listDoneStatuses.size() / 50); currentChunk++) {
			List<Integer> chunkOfStatuses = new ArrayList<>();
			for (int i = currentChunk * 50; i < listDoneStatuses.size() && i < (currentChunk + 1) * 50; i++) {
				chunkOfStatuses.add(listDoneStatuses.get(i));
			}
			for (BacklogItemBean item : getBacklogItemsResolvedDuringDatesRaw(dataSourceInfoBean, startDate, endDate, chunkOfStatuses, calculationFieldInfo, params)) {
				// A later chunk's item replaces an earlier one with the same key.
				mapItems.put(item.getKey(), item);
			}
		}

		// Order of the result follows the HashMap, not the query order.
		return new ArrayList<>(mapItems.values());
	}

  protected abstract static class AdditionalPropertyConverterToJSON {
    public abstract void convert(JsonGenerator gen, String fieldName, Object value) throws IOException;
  }

  private List<BacklogItemBean> getBacklogItemsResolvedDuringDatesRaw(
          final DataSourceInfoBean dataSourceInfoBean, DateTime startDate, DateTime endDate, List<Integer> listDoneStatuses,
          final CalculationFieldBean calculationFieldInfo, final RestConnectionParams params) throws IOException, HttpRequestException {
    // Both dates are shifted to the remote server's time zone before they are formatted into JQL.
    // Without this the DURING range would be offset by the zone difference.
    startDate = updateDateToRemoteServerTimeZone(startDate, params);
    endDate = updateDateToRemoteServerTimeZone(endDate, params);

    String jql = "";
    String filterJql = getFilterJql(Integer.valueOf(dataSourceInfoBean.getFilterId()), params);
    final String epicNameId = getIdEpicName(params);

    if (filterJql != null && !filterJql.isEmpty()) {
      if (!dataSourceInfoBean.getIncludeSubTasks()) {
        jql = "issuetype IN standardIssueTypes() AND ";
      }
      if (listDoneStatuses != null && !listDoneStatuses.isEmpty()) {
        // deepToString gives text such as "[10001, 10002]". Stripping the brackets leaves "10001,
        // 10002", which is what the JQL IN (...) list expects.
        String statusIDs = Arrays.deepToString(listDoneStatuses.toArray());
        statusIDs = StringUtils.remove(statusIDs, "]");
        statusIDs = StringUtils.remove(statusIDs, "[");
        // The prefix ends with "AND " so that the filter JQL appended below joins onto it. An item
        // counts only if it is in a done status now and also moved into one of those statuses
        // within the date range.
        jql += " status IN (" + statusIDs + ") AND (status CHANGED TO (" + statusIDs + ") DURING (\"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(
                startDate) + "\", \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) + "\")) AND ";
      }

      // The filter JQL is lowercased so that " order by " can be matched whatever its case. Quoted
      // values in the filter are lowercased as well.
      filterJql = filterJql.toLowerCase();
      final int index = filterJql.lastIndexOf(" order by ");
      // An index of 0 would mean the string starts with " order by ", which leaves no filter body
      // to wrap, so only index > 0 is handled.
      if (index > 0) {
        filterJql = "(" + filterJql;
        // Wraps the filter's own clauses in parentheses so the prefixed "AND" conditions apply to
        // the whole filter and not just its last term. Only the first " order by " gets the
        // closing parenthesis, since String.replace replaces every match and the ORDER BY clause
        // normally appears once.
        filterJql = filterJql.replace(" order by ", ")  order by ");
      }

      jql += filterJql;
    }
    else {
      // project JQL
      jql = dataSourceInfoBean.buildBaseJQL(this, params);
      if (listDoneStatuses != null && !listDoneStatuses.isEmpty()) {
        String statusIDs = Arrays.deepToString(listDoneStatuses.toArray());
        statusIDs = StringUtils.remove(statusIDs, "]");
        statusIDs = StringUtils.remove(statusIDs, "[");
        // Project JQL has no trailing connector, so these conditions start with " AND " and end
        // without one.
        jql += " AND status IN (" + statusIDs + ") AND (status CHANGED TO (" + statusIDs + ") DURING (\"" +
                JiraUtil.getDateAsStringSupportedByJiraInJQL(startDate) + "\", \"" + JiraUtil.getDateAsStringSupportedByJiraInJQL(endDate) +
                "\"))";
      }
    }

    String calculationFieldId = "";
    // An issue-count calculation needs no extra field, so the field list gets a calculation field
    // id only for other calculation types.
    if (calculationFieldInfo != null && !calculationFieldInfo.getCalculationFieldType().equals(CalculationFieldType.ISSUE_COUNT)) {
      calculationFieldId = "," + calculationFieldInfo.getCalculationFieldId();
    }
    return searchForIssues(jql, "id,key,issuetype,status" + (epicNameId != null ? "," + epicNameId : "") + calculationFieldId, false, false,
            null, (results, jsonIssues) -> {
              for (int i = 0; i < jsonIssues.length(); i++) {
                BacklogItemBean item = new BacklogItemBean(jsonIssues.getJSONObject(i), epicNameId, calculationFieldInfo);
                // Epics are dropped from the result. Every item that is kept is marked resolved,
                // because the JQL already limited the search to done statuses.
                if (!item.isEpic()) {
                  item.setResolved(true);
                  results.add(item);
                }
              }
              return true;
            }, params);
  }

  @Override
  public List<String> getInitiativeIssueTypesFromJiraPortfolioHierarchy(RestConnectionParams params) throws IOException, HttpRequestException {
    final List<String> result = new ArrayList<>();
    final String apiPath = "/rest/jpo-api/1.0/hierarchy";
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
    JSONArray responseDataArray = null;
    try {
      responseDataArray = serviceCaller.getResultAsArray(apiPath, "GET", new HashMap<>());
    } catch (Exception e) {
      log.debug("Unable to get the initiative issue types from Jira: " + e.getMessage());
    }
    // A failed or empty hierarchy call gives an empty list instead of an exception, because the
    // error above is only logged at debug level.
    if (responseDataArray == null)
      return result;
    for (int i = 0; i < responseDataArray.length(); i++) {
      JSONObject obj = (JSONObject) responseDataArray.get(i);
      if (obj == null || !obj.has("id") || obj.isNull("id"))
        continue;
      Integer id = obj.getInt("id");
      // only hierarchy levels with id > 2 are collected
      if (id <= 2 || !obj.has("issueTypeIds") || obj.isNull("issueTypeIds"))
        continue;
      JSONArray arrayIssueTypeIds = obj.getJSONArray("issueTypeIds");
      for (int j = 0; j < arrayIssueTypeIds.length(); j++) {
        result.add(arrayIssueTypeIds.getString(j));
      }
    }
    return result;
  }

  /*
    This method is used to return boards for Jira Cloud only.
   */
  @Override
  public SearchAgileBoardBeanResult getBoardsForJiraCloud(RestConnectionParams params, String searchTerm, Integer pageNumber)
          throws HttpRequestException, IOException {
    String apiPath = "/rest/agile/1.0/board";
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

    HashMap<String, String> parameters = new HashMap<>();
    // Pages hold a fixed 20 boards, and pageNumber is zero-based: page 2 starts at 40. A null
    // pageNumber throws on unboxing.
    parameters.put("startAt", Integer.toString(pageNumber * Constants.BOARD_SEARCH_ITEMS_PER_PAGE));
    parameters.put("maxResults", Integer.toString(Constants.BOARD_SEARCH_ITEMS_PER_PAGE));
    if (StringUtils.isNotBlank(searchTerm))
      parameters.put("name", searchTerm);

    JSONObject apiResult = serviceCaller.getResultAsObject(apiPath, "GET", parameters, true);
    ArrayList<AgileBoardBean> boards = new ArrayList<>();
    JSONArray values = apiResult.getJSONArray("values");
    for(int i = 0; i < values.length(); i++) {
      AgileBoardBean boardBean = new AgileBoardBean(values.getJSONObject(i));
      boards.add(boardBean);
    }
    // "isLast" tells the caller whether more pages exist. A response without it throws.
    return new SearchAgileBoardBeanResult(boards, apiResult.getBoolean("isLast"));
  }

  @Override
  public String getNameOfBoardById(Integer boardId, RestConnectionParams params) throws HttpRequestException, IOException {
    String apiPath = "/rest/agile/1.0/board/" + boardId;
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

    JSONObject jsonResponse = null;
    // The board is first requested without the provided user. If that gives an HTTP error, it is
    // requested again with the provided user.
    try {
      jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), false);
    }
    catch (HttpRequestException e) {
      log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath +
          " as app user. Trying as current user. Error was: " + e.getMessage());
    }

    if (jsonResponse == null) {
      log.warn("Trying as current user...");
      jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), true);
    }

    // If the retry returns null, this line throws a NullPointerException rather than a descriptive
    // error.
    return jsonResponse.getString("name");
  }

  @Override
  public String getTypeOfBoardById(Integer boardId, RestConnectionParams params) throws HttpRequestException, IOException {
    final String apiPath = "/rest/agile/1.0/board/" + boardId;
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);

    JSONObject jsonResponse = null;
    try {
      jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), false);
    }
    catch (HttpRequestException e) {
      log.warn("Received error " + e.getErrorCode() + " response code when calling " + apiPath +
          " as app user. Trying as current user. Error was: " + e.getMessage());
    }

    if (jsonResponse == null) {
      log.warn("Trying as current user...");
      jsonResponse = serviceCaller.getResultAsObject(apiPath, "GET", new HashMap(), true);
    }

    if (jsonResponse == null)
      throw new RuntimeException("The board with id " + boardId + " does not exist or has been deleted. " +
              "Please update the gadget configuration to use an existing board. [board-not-found-404]");

    // A board response without "type" is reported as an HTTP 400 failure instead of returning
    // null.
    if (!jsonResponse.has("type")) {
      log.error("Unable to get the board type. Type field is missing in settings object of board " + boardId +
              ". This is mostly likely due to the fact that the board filter is not shared.");
      throw new HttpRequestException(HttpURLConnection.HTTP_BAD_REQUEST, "Unable to get the board type",
          "Unable to get the board type. The type field is missing in settings object of board. This is mostly likely due to the " +
          "fact that the board filter is not shared.");
    }
    return jsonResponse.getString("type");
  }

  @Override
  public int getIssueCountForJQLWithJiraExpression(final String baseJQL, String jiraExpression, RestConnectionParams restConnectionParams)
          throws IOException, HttpRequestException {
    int result = 0;

    // The page size comes from a leading number in the expression. For example, "200: issue.x"
    // gives 200, and the text after the first ':' becomes the filter expression. A missing value
    // or one outside 1..1000 falls back to 500.
    Integer pageSize = Util.extractLeadingNumberFromStringSeparatedBySpace(jiraExpression);
    if (pageSize == null || pageSize <= 0 || pageSize > 1000) {
      pageSize = 500;
    }

    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
    // This caps the number of pages so that roughly 100000 issues are scanned at most. With 500
    // per page that allows 200 iterations. The counter only goes down when a response arrives, and
    // a null response ends the loop instead.
    int safeLoopCount = 100000 / pageSize;
    int indexSeparator = jiraExpression.indexOf(":");
    if (indexSeparator >= 0) {
      jiraExpression = jiraExpression.substring(indexSeparator + 1);
    }

    Gson gson = new Gson();
    String nextPageToken = null;

    JSONObject query = new JSONObject();
    query.put("query", baseJQL);
    query.put("maxResults", pageSize);

    do {
      if (nextPageToken != null)
        query.put("nextPageToken", nextPageToken);
      // The expression text is spliced into a JSON string literal without escaping, so a double
      // quote or backslash in it would break the request body.
      final String data = "{" +
          "\"expression\":" + "\"issues.filter(issue => (" + jiraExpression + ")).length\"," +
          "\"context\":{\"issues\":{\"jql\":" + query + "}}" +
          "}";

      String apiCallResult;
      apiCallResult = serviceCaller.callApiSendData("/rest/api/latest/expression/evaluate", "POST", Collections.emptyMap(), data, true);
      if (apiCallResult != null) {
        JSONResponseJiraExpressionIntValue response = gson.fromJson(apiCallResult, JSONResponseJiraExpressionIntValue.class);
        result += response.value;
        nextPageToken = response.meta.issues.jql.nextPageToken;
        safeLoopCount--;
      }
      else {
        nextPageToken = null;
      }
    } while (safeLoopCount > 0 && nextPageToken != null);

    return result;
  }

  // Shared method with retry logic for expressions that are too complex to evaluate
  private JiraExpressionResult callExpressionEvaluateWithRetry(
          final String jql, final String jiraExpression, final int batchSize,
          final String nextPageToken, final boolean runAsProvidedUser, final boolean useJiraV2ApiWhenSearchingForIssues,
          final RestConnectionParams params) throws HttpRequestException, IOException {

    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(params);
    String apiCallResult = null;
    int loopCount = 0;
    int currentBatchSize = batchSize;
    final String apiPath = useJiraV2ApiWhenSearchingForIssues ?
            "/rest/api/2/expression/evaluate" : "/rest/api/3/expression/evaluate";
    HttpRequestException lastException;

    do {
      lastException = null;

      // Build the request
      final JiraExpressionEvaluateRequestDTO.Jql jqlContext = new JiraExpressionEvaluateRequestDTO.Jql(jql, currentBatchSize, nextPageToken);
      final JiraExpressionEvaluateRequestDTO.Issues issuesContext = new JiraExpressionEvaluateRequestDTO.Issues(jqlContext);
      final JiraExpressionEvaluateRequestDTO.Context context = new JiraExpressionEvaluateRequestDTO.Context(issuesContext);
      final JiraExpressionEvaluateRequestDTO requestPayload = new JiraExpressionEvaluateRequestDTO(jiraExpression, context);
      final String data = MAPPER.writeValueAsString(requestPayload);

      try {
        apiCallResult = serviceCaller.callApiSendData(apiPath, "POST", Collections.emptyMap(), data, runAsProvidedUser);

      } catch (HttpRequestException e) {
        // Catch the complexity errors specifically
        if (e.getErrorCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
          String serverResponse = e.getServerResponse();
          // Only HTTP 400 responses whose text reports too many steps or an oversized response are
          // retried. Every other failure is rethrown at once.
          if (serverResponse.contains("too many steps to compute") ||
                  serverResponse.contains("response exceeded")) {
            lastException = e;
            // A complexity failure halves the batch, for example 100, 50, 25, 12, 6. At most five
            // attempts are made, and then the last complexity exception is rethrown.
            currentBatchSize = currentBatchSize / 2;  // Halve the batch size to reduce complexity
            log.warn("Expression evaluate failed due to complexity. Reducing batch size to: {}", currentBatchSize);
            // Loop will retry with smaller batch size
          } else {
            throw e; // Not the error we can handle, rethrow
          }
        } else {
          throw e; // Not a 400 error, rethrow
        }
      }

      // Will exit loop on success or after 5 attempts
    } while (lastException != null && ++loopCount < 5);

    if (lastException != null) {
      throw lastException; // Failed after 5 attempts
    }

    // The reduced batch size is returned so that callers keep paging with it instead of failing
    // again at the larger size.
    return new JiraExpressionResult(apiCallResult, currentBatchSize);
  }

  // Overload without additional property converters
  protected List<IssueInfoBean> getAllIssuesFromJqlUsingExpressionEvaluate(
          final String jql, final String changeLogFields, final List<String> listExtraFieldIDs,
          final String jiraExpression, final JsonIssueConverter<IssueInfoBean> converter, final int batchSize,
          final boolean runAsProvidedUser, final RestConnectionParams restConnectionParams)
          throws HttpRequestException, IOException {
    return getAllIssuesFromJqlUsingExpressionEvaluate(jql, changeLogFields, listExtraFieldIDs, jiraExpression,
            converter, batchSize, runAsProvidedUser, restConnectionParams, Map.of());
  }

  protected List<IssueInfoBean> getAllIssuesFromJqlUsingExpressionEvaluate(
          final String jql, final String changeLogFields, final List<String> listExtraFieldIDs,
          final String jiraExpression, final JsonIssueConverter<IssueInfoBean> converter, final int batchSize,
          final boolean runAsProvidedUser, final RestConnectionParams restConnectionParams,
          final Map<String, AdditionalPropertyConverterToJSON> additionalPropertyConverterToJSONMap)
          throws HttpRequestException, IOException {

    final HashMap<String, IssueInfoBean> allIssues = new HashMap<>();
    final ArrayList<String> issuesIds = new ArrayList<>();
    String nextPageToken = null;
    int safeLoopCount = 100;
    int currentBatchSize = batchSize;

    do {
      JiraExpressionResult evalResult = callExpressionEvaluateWithRetry(jql, jiraExpression, currentBatchSize, nextPageToken, runAsProvidedUser,
              false, restConnectionParams);
      // The smaller batch size from a retry is kept for all later pages.
      currentBatchSize = evalResult.batchSize;
      final String apiCallResult = evalResult.response;
      if (apiCallResult == null)
        break;

      final JiraExpressionEvaluateResponseDTO response = MAPPER.readValue(apiCallResult, JiraExpressionEvaluateResponseDTO.class);

      final JiraExpressionEvaluateResponseDTO.Value value = response.getValue();
      if (value != null && value.getIds() != null) {
        final List<String> ids = value.getIds();

        JsonFactory factory = new JsonFactory(MAPPER);
        StringWriter writer = new StringWriter();

        for (int i = 0; i < ids.size(); i++) {
          // A new generator is opened over the shared writer for each issue. Closing it flushes
          // the JSON into the writer, so toString below sees the complete object.
          try (JsonGenerator gen = factory.createGenerator(writer)) {
            computeIssueFromParallelArrays(value, i, additionalPropertyConverterToJSONMap, gen);
          }

          String issueJSON = writer.toString();
          // The buffer is cleared so the next issue's JSON does not get appended to this one.
          writer.getBuffer().setLength(0); // reset StringWriter for the next iteration
          final IssueInfoBean issueBean = converter.convert(new JSONObject(issueJSON));

          // The map is keyed by issue id, so a repeated id keeps only the latest bean. The id
          // list, by contrast, keeps every occurrence for the changelog request.
          allIssues.put(issueBean.getId(), issueBean);
          issuesIds.add(issueBean.getId());
        }
      }

      nextPageToken = response.getNextPageToken();
    } while (--safeLoopCount > 0 && nextPageToken != null);

    // Reaching the page cap while a page token remains means the result is truncated. That is only
    // logged, not raised.
    if (safeLoopCount <= 0 && nextPageToken != null) {
      log.warn("Reached safe loop limit while paginating through issues. There may be more issues available.");
    }

    // we are done with JIRA Expression JQL - now let's get changelogs
    if (changeLogFields != null && !changeLogFields.isEmpty() && !issuesIds.isEmpty()) {
      // A changelog failure is logged and swallowed, so the issues come back without changelog
      // data rather than the whole call failing.
      try {
        getChangelogsForIssues(issuesIds, allIssues, changeLogFields, listExtraFieldIDs, null, restConnectionParams);
      } catch (Exception e) {
        log.error("Failed to fetch or populate changelogs: {}", e.getMessage(), e);
      }
    }

    return new ArrayList<>(allIssues.values());
  }

  /**
   * Fetches complete worklog data for the given issues using JIRA Expression API.
   *
   * @param issueKeys List of issue keys (e.g., ["PROJ-1", "PROJ-2"])
   * @return Map of issue key to list of worklogs
   */
  private Map<String, List<WorklogEntryBean>> fetchCompleteWorklogsForIssues(
          final List<String> issueKeys,
          final boolean useJiraV2ApiWhenSearchingForIssues,
          RestConnectionParams params) throws HttpRequestException, IOException {
    if (issueKeys == null || issueKeys.isEmpty()) {
      return Collections.emptyMap();
    }

    final HashMap<String, List<WorklogEntryBean>> result = new HashMap<>();

    // Process issues in batches of 50
    final int maxKeysPerBatch = 50;

    // Keys are sent 50 at a time to keep the "issue IN (...)" JQL short. subList gives views over
    // the caller's list, and the last batch may be smaller.
    for (int i = 0; i < issueKeys.size(); i += maxKeysPerBatch) {
      final List<String> batch = issueKeys.subList(i, Math.min(i + maxKeysPerBatch, issueKeys.size()));

      // Build JQL with specific issue keys
      final String keysInClause = String.join(", ", batch);
      final String jql = "issue IN (" + keysInClause + ")";
      final String jiraExpression = "issues.map(i => ({id: i.id, key: i.key, worklogs: i.worklogs}))";

      String nextPageToken = null;
      int safeLoopCount = 100;
      int currentBatchSize = 100;

      do {
        JiraExpressionResult evalResult = callExpressionEvaluateWithRetry(jql, jiraExpression, currentBatchSize, nextPageToken, true,
                useJiraV2ApiWhenSearchingForIssues, params);
        currentBatchSize = evalResult.batchSize;
        final String apiCallResult = evalResult.response;
        if (apiCallResult == null)
          break;

        final WorklogExpressionResponseDTO response = MAPPER.readValue(apiCallResult, WorklogExpressionResponseDTO.class);

        if (response.getValue() != null) {
          for (WorklogExpressionResponseDTO.IssueWorklogData issueData : response.getValue()) {
            if (issueData.getWorklogs() != null) {
              // Issues with null worklogs are left out of the map. If a key appears again, the
              // later worklogs replace the earlier ones.
              result.put(issueData.getKey(), issueData.getWorklogs());
            }
          }
        }

        nextPageToken = response.getNextPageToken();
      } while (--safeLoopCount > 0 && nextPageToken != null);

      if (safeLoopCount <= 0 && nextPageToken != null) {
        log.warn("Reached safe loop limit while paginating through worklogs. There may be more data available.");
      }
    }

    return result;
  }

  @Override
  public String getIssuesSummaryInfo(String listIDs, String nextPageToken, RestConnectionParams restConnectionParams)
          throws HttpRequestException, IOException {
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
    // Short property names keep the response payload small. The caller has to read them under
    // these exact names.
    final String expression = "issues.map(i => ({" +
        "    k: i.key," +
        "    s: i.summary," +
        "    a: i.assignee ? i.assignee.displayName : ''," +
        "    av: i.assignee ? i.assignee.avatarUrls['16x16'] : ''," +
        "    sn: i.status.name," +
        "    sc: i.status.category.key," +
        "    pk: i.parent ? i.parent.key : ''," +
        "    is: i.issueType," +
        "    iu: i.issueType.iconUrl" +
        "  }))";
    final JSONObject jqlObject = new JSONObject();
    jqlObject.put("query", "key IN (" + listIDs + ")");
    // Up to 1000 keys are evaluated per page. The caller passes the returned page token back in to
    // get the next page.
    jqlObject.put("maxResults", 1000);
    if (StringUtils.isNotBlank(nextPageToken)) {
      jqlObject.put("nextPageToken", nextPageToken);
    }
    final JSONObject issuesObject = new JSONObject();
    issuesObject.put("jql", jqlObject);
    final JSONObject contextObject = new JSONObject();
    contextObject.put("issues", issuesObject);
    final JSONObject body = new JSONObject();
    body.put("expression", expression);
    body.put("context", contextObject);
    final String data = body.toString();
    return serviceCaller.callApiSendData("/rest/api/latest/expression/evaluate", "POST", Collections.emptyMap(), data, true);
  }

  @Override
  public String getIssueSummaryInfo(String issueIDorKey, String fields, RestConnectionParams restConnectionParams)
          throws HttpRequestException, IOException {
    final JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
    // The fields parameter goes to Jira unchanged, so it limits which fields the issue response
    // contains.
    return serviceCaller.callApiSendData("/rest/api/latest/issue/" + issueIDorKey, "GET", Map.of("fields", fields), null, true);
  }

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
        return JiraUtil.getStatusesByName(statusName, allStatuses);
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

	@Override
	public void downloadFieldValueForItemsAndApplyFunction(RestConnectionParams restConnectionParams, String baseJQL, String calculationField, boolean isSatisfactionField, PaginatedReadListener paginatedReadListener, JiraRestService.IFieldValuesResultsProcessor processor, FormulaType formula, boolean isCloudEnvironment) throws IOException, HttpRequestException {
		JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);
		serviceCaller.setMaxResultsPerRead(Constants.ISSUE_SEARCH_ITEMS_PER_PAGE);

		// The adapter reads the calculation field from each issue and passes it to processor while
		// Gson parses each page. Satisfaction fields need separate cloud and server adapters.
		final JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter issuesCollectionAdapter = isSatisfactionField ?
				(isCloudEnvironment ?
						new JSONResponseSearchForIssuesUtil.IssuesCollectionWithSatisfactionFieldAdapter(calculationField, processor) :
						new JSONResponseSearchForIssuesUtil.ServerIssuesCollectionWithSatisfactionFieldAdapter(calculationField, processor)) :
				new JSONResponseSearchForIssuesUtil.IssuesCollectionAdapter(calculationField, processor);
		final Gson gson = new GsonBuilder().registerTypeAdapter(JSONResponseSearchForIssuesUtil.IssuesCollection.class, issuesCollectionAdapter).create();

		final String customFieldInFormatSupportedByJiraInJQL = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(calculationField);

		String jql;

		switch (formula) {
			case SUM:
				// Aggregate fields get no extra filter. Other fields drop issues where the value
				// is empty or 0, because these add nothing to a sum and leave fewer issues to
				// download.
				jql = baseJQL + (customFieldInFormatSupportedByJiraInJQL.startsWith("aggregate") ? "" :
						" AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY AND " + customFieldInFormatSupportedByJiraInJQL + " != 0");
				break;
			case MIN:
			case MAX:
				// MIN and MAX skip issues with an empty value, so that a missing value never wins
				// the comparison.
				jql = baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			case AVERAGE:
				// For AVERAGE, empty values of ordinary fields are kept so they count in the
				// divisor. For satisfaction fields, issues without a rating are left out.
				jql = !isSatisfactionField ? baseJQL : baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			default:
				throw new InvalidParameterException("Invalid formula: " + formula);
		}

		serviceCaller.searchForIssues(jql, calculationField, new JiraRestServiceProvider.SearchForIssuesPagesProcessor<Object>() {
			@Override
			public JiraRestServiceProvider.ResponsePageInfoNewApi processPageNewApi(String jsonPageResponse) {
				final JSONResponseSearchForIssuesFieldValueNewApi result = gson.fromJson(jsonPageResponse, JSONResponseSearchForIssuesFieldValueNewApi.class);
				// Each page is consumed during parsing by the adapter, so only the paging info is
				// returned and getIssues gives null.
				return new JiraRestServiceProvider.ResponsePageInfoNewApi(result.nextPageToken, result.issues.length);
			}

			@Override
			public JiraRestServiceProvider.ResponsePageInfo processPageOldApi(String jsonPageResponse) {
				final JSONResponseSearchForIssuesFieldValue result = gson.fromJson(jsonPageResponse, JSONResponseSearchForIssuesFieldValue.class);
				result.setCount(result.issues.length);
				return result;
			}

			@Override
			public List<Object> getIssues() {
				return null;
			}

			@Override
			public PaginatedReadListener getPaginatedReadListener() {
				return paginatedReadListener;
			}
		}, true);

	}

	@Override
	public ComputationResult aggregateUsingJiraExpressions(RestConnectionParams restConnectionParameters, String baseJQL, String calculationField, boolean isSatisfactionField, String formula, PaginatedReadListener paginatedReadListener)
			throws HttpRequestException, IOException {
		Double result = null;
		long count = 0;

		final FormulaType formulaType = FormulaType.fromKey(formula);


		final String customFieldInFormatSupportedByJiraInJQL = JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(calculationField);

		if (isSatisfactionField) {
			// Satisfaction fields are read through their rating, with optional chaining so issues
			// without a rating give null instead of failing. The time fields are renamed to the
			// property names used by Jira expressions. Other fields are used as they are.
			calculationField = calculationField + "?.rating";
		} else {
			switch (calculationField) {
				case "timeoriginalestimate":
					calculationField = "originalEstimate";
					break;
				case "timeestimate":
					calculationField = "remainingEstimate";
					break;
				case "timespent":
					calculationField = "timeSpent";
					break;
			}
		}

		String jql;

		switch (formulaType) {
			case SUM:
				result = 0.0;
				jql = baseJQL + (customFieldInFormatSupportedByJiraInJQL.startsWith("aggregate") ? "" :
						" AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY AND " + customFieldInFormatSupportedByJiraInJQL + " != 0");
				break;
			case MIN:
			case MAX:
				jql = baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			case AVERAGE:
				jql = !isSatisfactionField ? baseJQL : baseJQL + " AND " + customFieldInFormatSupportedByJiraInJQL + " IS NOT EMPTY";
				break;
			default:
				throw new InvalidParameterException("Invalid formula: " + formulaType);
		}

		final JSONObject query = new JSONObject();
		query.put("query", jql);
		query.put("maxResults", 1000);

		// The expression is pasted into the body as an already-quoted JSON string, so
		// calculationField must not contain quotes or backslashes.
		final String dataPrefix = "{\"expression\":" + getAggregationExpression(calculationField, formulaType) + ",\"context\":{\"issues\":{\"jql\":";

		final JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParameters);

		CompletableFuture<Long> promisedCount = null;

		if (paginatedReadListener != null) {
			try {
				// The total is counted in parallel only so progress can be reported. If starting
				// the count fails, it is logged and paging goes on with no estimate.
				promisedCount = serviceCaller.countIssuesAsync(jql, true);
			} catch (IOException e) {
				log.error("Failed to start counting issues", e);
			}
		}

		Long estimatedCount = null;
		boolean alreadyCheckedPromisedCount = false;

		final Gson gson = new Gson();
		String nextPageToken = null;
		int safeLoopCount;
		// With the 1000 results per page set above, the cap allows at most 10000 pages. If it is
		// reached, the result is returned from the pages read so far without any error.
		for (safeLoopCount = 0; safeLoopCount < 10000; safeLoopCount++) {
			if (nextPageToken != null) {
				query.put("nextPageToken", nextPageToken);
			}

			// The JSON body is built by hand: the expression prefix, the query object, then the
			// three braces that close "jql", "issues" and the root object. The prefix and this
			// suffix must stay balanced.
			final String data = dataPrefix + query + "}}}";

			final String apiCallResult = serviceCaller.callApiSendData("/rest/api/latest/expression/evaluate", "POST", Collections.emptyMap(), data, true);

			final JSONResponseJiraExpressionDoubleValue response = gson.fromJson(apiCallResult, JSONResponseJiraExpressionDoubleValue.class);

			count += response.value.length;


			if (paginatedReadListener != null) {
				// The async count is polled without blocking. Its value is fetched once, when it
				// first reports done, and is reused for every later progress report. Until then
				// the estimate passed to the listener is null.
				if (!alreadyCheckedPromisedCount && promisedCount != null) {
					alreadyCheckedPromisedCount = promisedCount.isDone();

					if (alreadyCheckedPromisedCount) {
						try {
							estimatedCount = promisedCount.get();
						} catch (InterruptedException|ExecutionException e) {
							log.error("Exception while trying to get the count for current search", e);
						}
					}
				}
				paginatedReadListener.issuesRead((int) count, estimatedCount != null ? Integer.valueOf(estimatedCount.intValue()) : null);
			}

			switch (formulaType) {
				case SUM:
				case AVERAGE:
					// The first non-null page value seeds the running result. For SUM the result
					// starts at 0.0, so this branch only applies to AVERAGE, MIN and MAX.
					if (result == null) {
						result = response.value.result;
					} else {
						// Pages with no matching values yield a null result, which is skipped so
						// that a null page never resets or breaks the running total.
						if (response.value.result != null) {
							result += response.value.result;
						}
					}
					break;
				case MIN:
					if (result == null) {
						result = response.value.result;
					} else {
						if (response.value.result != null && response.value.result < result) {
							result = response.value.result;
						}
					}
					break;
				case MAX:
					if (result == null) {
						result = response.value.result;
					} else {
						if (response.value.result != null && response.value.result > result) {
							result = response.value.result;
						}
					}
					break;
			}

			// The loop ends when the response carries no next page token. The 10000 cap in the for
			// header stops a server that keeps returning tokens from looping forever.
			if (response.meta.issues.jql.nextPageToken == null) {
				break;
			}

			nextPageToken = response.meta.issues.jql.nextPageToken;
		}


		final boolean isAverage = formulaType.equals(FormulaType.AVERAGE);
		// A result is valid only when some page gave a non-null value, and for AVERAGE only when
		// at least one issue was read. Otherwise the caller gets 0.0 flagged as invalid, so an
		// empty search is never reported as a real zero.
		final boolean isValid = result != null && (!isAverage || count > 0);

		if (isValid && isAverage) {
			// Divides the summed page totals by the number of issues read, e.g. pages of 500 and
			// 200 issues summing to 3500 give 3500 / 700 = 5.0. Fields missing on an issue were
			// counted as 0 by the expression, so they still add to the divisor.
			result = result / count;
		}

		return new ComputationResult(isValid ? result.doubleValue() : 0.0, isValid);
	}

	private static String getAggregationExpression(String calculationField, FormulaType formulaType) {
		final String aggregationExpression;
		switch (formulaType) {
			case SUM:
			case AVERAGE:
				// Issues where the field is missing count as 0 in the sum, while length still
				// counts every issue on the page.
				aggregationExpression = "\"{ length: issues.length, result: issues.reduce((p, i) => p + (i." + calculationField + " ?? 0), 0) }\"";
				break;
			case MIN:
				// The reduce is seeded with the first issue's value. On an empty page the result
				// is null, which the caller's merge ignores.
				aggregationExpression = "\"{ length: issues.length, result: issues.length > 0 ? issues.reduce((p, i) => i." + calculationField +
						" < p ? i." + calculationField + " : p, issues[0]." +calculationField + ") : null }\"";
				break;
			case MAX:
				aggregationExpression = "\"{ length: issues.length, result: issues.length > 0 ? issues.reduce((p, i) => i." + calculationField +
						" > p ? i." + calculationField + " : p, issues[0]." +calculationField + ") : null }\"";
				break;

			default:
				throw new InvalidParameterException("Invalid formula: " + formulaType);
		}

		return aggregationExpression;
	}

	private String generateCalculationFieldMappingsForJiraExpression(CalculationFieldBean calculationFieldInfo) {
		final String calculationFieldId = calculationFieldInfo.getCalculationFieldId();

		final StringBuilder mappings = new StringBuilder();
		// Field ids are split on commas with no trimming. Each entry becomes "field:
		// issues.map(...)", and the output ends with a comma.
		final String[] fields = calculationFieldId.split(",");

		for (String field : fields) {
			mappings.append(field).append(": issues.map(i => i.").append(mapFieldForJiraExpression(field)).append("),");
		}

		return mappings.toString();
	}

	private String mapFieldForJiraExpression(String field) {
		// Field ids are matched case-insensitively. Ids with no mapping are returned unchanged, in
		// their original case.
		switch (field.toLowerCase(Locale.ROOT)) {
			case "issuetype":
				return "issueType";

			case "issuelinks":
				return "issueLinks";

			case "timeoriginalestimate":
				return "originalEstimate";

			case "timeestimate":
				return "remainingEstimate";

			case "timespent":
				return "timeSpent";

			case "aggregatetimeoriginalestimate":
				return "aggregateOriginalEstimate";

			case "aggregatetimeestimate":
				return "aggregateRemainingEstimate";

			case "aggregatetimespent":
				return "aggregateTimeSpent";

		}

		return field;
	}

	private String convertFieldIdsToJiraExpression(String fieldIdsCsv) {
		if (StringUtils.isBlank(fieldIdsCsv)) {
			return "";
		}

		// Unlike the mapping builder above, ids here are trimmed, blanks are dropped and
		// duplicates are removed, and no trailing comma is added. Blank input gives an empty
		// string.
		return Arrays.stream(fieldIdsCsv.split(","))
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.distinct()
				.map(field -> field + ": issues.map(i => i." + mapFieldForJiraExpression(field) + ")")
				.collect(Collectors.joining(","));
	}

	protected static class DefaultAdditionalPropertyConverterToJSON  extends AdditionalPropertyConverterToJSON {
		public static final DefaultAdditionalPropertyConverterToJSON INSTANCE = new DefaultAdditionalPropertyConverterToJSON();

		@Override
		public void convert(final JsonGenerator gen, final String fieldName, final Object fieldValue) throws IOException {
			// Only LinkedHashMap values are written flat as a JSON object. Numbers become doubles,
			// and nested values are written as their toString text. Any other value goes through
			// the generator's normal object writing.
			if (fieldValue instanceof LinkedHashMap) {
				final LinkedHashMap<?,?> map = (LinkedHashMap) fieldValue;
				gen.writeObjectFieldStart(fieldName);

				// Iterate with entrySet
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					final String key = String.valueOf(entry.getKey());
					final Object value = entry.getValue();

					if (value == null) {
						gen.writeNullField(key);
					} else if (value instanceof String) {
						gen.writeStringField(key, (String) value);
					} else if (value instanceof Number) {
						gen.writeNumberField(key, ((Number) value).doubleValue());
					} else if (value instanceof Boolean) {
						gen.writeBooleanField(key, (Boolean) value);
					} else {
						// Fallback for nested objects, maps, or lists
						gen.writeStringField(key, value.toString());
					}
				}
				gen.writeEndObject();
			} else {
				gen.writeObjectField(fieldName, fieldValue);
			}
		}
	}

	/**
	 * Every list in queryResult is parallel and indexed per issue, so index must be valid for each
	 * list that is not null. The id, key and created lists are read with no null check.
	 */
	private static void computeIssueFromParallelArrays(
			JiraExpressionEvaluateResponseDTO.Value queryResult,
			int index,
			Map<String, AdditionalPropertyConverterToJSON> converters,
			JsonGenerator gen) throws IOException {

		gen.writeStartObject();

		// Core Fields
		gen.writeStringField("id", queryResult.getIds().get(index));
		gen.writeStringField("key", queryResult.getKeys().get(index));
		gen.writeStringField("created", queryResult.getCreated().get(index));

		// Parent
		if (queryResult.getParentKeys() != null && queryResult.getParentKeys().get(index) != null) {
			gen.writeObjectFieldStart("parent");
			gen.writeStringField("key", queryResult.getParentKeys().get(index));
			gen.writeEndObject();
		}

		// Issue Type
		if (queryResult.getIssueTypeNames() != null) {
			gen.writeObjectFieldStart("issuetype");
			gen.writeStringField("name", queryResult.getIssueTypeNames().get(index));
			// An issue is marked as a subtask when its hierarchy level is -1.
			gen.writeBooleanField("subtask", queryResult.getHierarchyLevels() != null && queryResult.getHierarchyLevels().get(index) == -1);
			if (queryResult.getIssueTypeIds() != null) {
				gen.writeStringField("id", queryResult.getIssueTypeIds().get(index));
			}
			gen.writeEndObject();
		}

		// Status
		if (queryResult.getStatusIds() != null) {
			gen.writeObjectFieldStart("status");
			gen.writeStringField("id", queryResult.getStatusIds().get(index));
			gen.writeEndObject();
		}

		// Additional Dynamic Fields
		// Each additional field holds a parallel list; take the value for the current 'index'
		for (Map.Entry<String, Object> entry : queryResult.getAdditionalProperties().entrySet()) {
			String fieldName = entry.getKey();
			@SuppressWarnings("unchecked")
			List<Object> fieldValues = (List<Object>) entry.getValue();
			// Each additional property must hold a List as long as the id list. A non-list value
			// causes a ClassCastException.
			Object fieldValue = fieldValues.get(index);

			converters.getOrDefault(fieldName, DefaultAdditionalPropertyConverterToJSON.INSTANCE).convert(gen, fieldName, fieldValue);
		}

		gen.writeEndObject();
	}

}
