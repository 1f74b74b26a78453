package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.JiraRestServiceProviderFactory;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.BacklogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.BulkFetchChangelogsRequestDTO;
import com.teltetro.great.gadgets.common.ws.beans.BulkFetchChangelogsResponseDTO;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.ChangeHistoryBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangelogBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

	private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);

	private SystemResourcesService resourcesService;
	private JiraRestServiceProviderFactory restServiceProviderFactory;
	
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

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
						listFieldIds.size() > 10 ? null : listFieldIds, 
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
		return searchForIssues(jql, "id", false, true, isCloudEnvironment ? 5000 : 1000, 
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
		return searchForIssues(jql, "id", false, true, isCloudEnvironment ? 5000 : 1000, 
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

			String orderByIdentifier = " order by ";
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
	
}
