package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.JiraRestServiceProviderFactory;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedSettings;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedStatuses;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

    public static interface JsonIssueConverter<T> {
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
    private final ConcurrentMap<String, DateTimeZone> mapWithJiraInstancesTimeZone = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JiraInstanceCachedStatuses> mapWithJiraInstancesCachedStatuses = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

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
     * Writes a list of ids as an array of {"id": value} objects, e.g. [3, 7] becomes
     * [{"id":3},{"id":7}]. The value must be a List or the cast fails.
     */
    protected static class SprintIdAdditionalPropertyConverterToJSON extends AdditionalPropertyConverterToJSON {
        public static final SprintIdAdditionalPropertyConverterToJSON INSTANCE = new SprintIdAdditionalPropertyConverterToJSON();

        @Override
        public void convert(JsonGenerator gen, String fieldName, Object fieldValue) throws IOException {
            gen.writeArrayFieldStart(fieldName);

            for (Object val : (List)fieldValue) {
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

}
