package com.teltetro.great.gadgets.common.services.impl;

import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudSearchFiltersResult;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraInstanceCachedSettings;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.RemoteLinkWbsBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {
  private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);
  private final ConcurrentMap<String, JiraInstanceCachedSettings> mapWithJiraInstancesCachedSettings = new ConcurrentHashMap<>();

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
    parameters.put("startAt", Integer.toString(pageNumber*20));
    parameters.put("maxResults", Integer.toString(20));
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

}
