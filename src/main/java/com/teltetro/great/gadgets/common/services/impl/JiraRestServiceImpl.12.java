package com.teltetro.great.gadgets.common.services.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseJiraExpressionIntValue;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;
import com.teltetro.great.gadgets.common.ws.beans.BacklogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateRequestDTO;
import com.teltetro.great.gadgets.common.ws.beans.JiraExpressionEvaluateResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;
import com.teltetro.great.gadgets.common.ws.beans.WorklogEntryBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogExpressionResponseDTO;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {
  private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

  private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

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

      String orderByIdentifier = " order by ";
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
    parameters.put("startAt", Integer.toString(pageNumber * 20));
    parameters.put("maxResults", Integer.toString(20));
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
      throw new HttpRequestException(400, "Unable to get the board type",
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

  public interface JsonIssueConverter<T> {
    T convert(JSONObject jsonIssue);
  }

  interface JsonIssuesConverter<T> {
    boolean convert(List<T> results, JSONArray jsonIssues);
  }

  // Inner class to hold JIRA Expression result with batch size
  private static class JiraExpressionResult {
    final String response;
    final int batchSize;

    JiraExpressionResult(final String response, final int batchSize) {
      this.response = response;
      this.batchSize = batchSize;
    }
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
}
