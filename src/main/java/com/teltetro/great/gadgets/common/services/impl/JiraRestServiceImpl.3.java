package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.core.JsonGenerator;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraRestServiceImpl implements JiraRestService{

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
			boolean withEpicLinkAsParent, boolean withReporter, boolean runAsCurrenUser, boolean isCloudEnvironment, RestConnectionParams params)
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

		List<JSONArray> responseDataArray = serviceCaller.readPaginatedResponse(apiPath, "GET", "issues", parameters, runAsCurrenUser);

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

}
