package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.beans.IssueCycleTimeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the Jira operations and tasks: JQL fragments, status look-ups, sprint
 * field parsing, number formatting and data-table entries.
 */
public final class JiraUtil {

	private static final String CUSTOM_FIELD_PREFIX = "customfield_";

	/**
	 * One sprint inside the text that Jira Server / Data Center returns for the sprint field, e.g.
	 * "com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint 1,startDate=...]".
	 */
	private static final Pattern DATA_CENTER_SPRINT_PATTERN = Pattern.compile("\\[(id=\\d+,.*?)\\](?=\\s*\"?\\s*(,|\\]|$))");
	/**
	 * Anchored to the start or a comma, so only the key id matches and not a longer key ending in
	 * id=.
	 */
	private static final Pattern DATA_CENTER_SPRINT_ID_PATTERN = Pattern.compile("(?:^|,)id=(\\d+)");
	/**
	 * The name runs to the next ",key=" (letters only) or the end, so commas in a name are kept.
	 * For example, "name=A, B,startDate=x" gives "A, B".
	 */
	private static final Pattern DATA_CENTER_SPRINT_NAME_PATTERN = Pattern.compile("(?:^|,)name=(.*?)(?=,[A-Za-z]+=|$)");

	/**
	 * Case-insensitive, with at most three non-digits between "rating" and the number: "rating=4"
	 * and "Rating: 4" both give 4.
	 */
	private static final Pattern SATISFACTION_RATING_PATTERN = Pattern.compile("(?i)rating\\D{0,3}(\\d+)");

	private JiraUtil() {
	}

	/**
	 * JQL date literal, e.g. 2024/03/05 14:30, in the zone the DateTime carries (callers move it to
	 * the Jira server zone first).
	 */
	public static String getDateAsStringSupportedByJiraInJQL(DateTime dateTime) {
		// HH is the 24-hour clock.
		return dateTime.toString(DateTimeFormat.forPattern("yyyy/MM/dd HH:mm"));
	}

	/**
	 * The day part only, e.g. 2024-03-05.
	 */
	public static String getOnlyDateAsString(DateTime dateTime) {
		return dateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
	}

	/**
	 * A custom field id as JQL names it: customfield_10010 becomes cf[10010]. Other field ids are
	 * returned as they are.
	 */
	public static String getCustomfieldInFormatSupportedByJiraInJQL(String fieldId) {
		if (isCustomField(fieldId)) {
			return "cf[" + fieldId.substring(CUSTOM_FIELD_PREFIX.length()) + "]";
		}
		return fieldId;
	}

	public static boolean isCustomField(String fieldId) {
		return fieldId != null && fieldId.startsWith(CUSTOM_FIELD_PREFIX);
	}

	/**
	 * Joins the quick filter clauses and the query of the caller with AND. A single clause is
	 * returned as it is; with several, each is put in parentheses so an OR inside one of them stays
	 * inside it. Blank clauses are skipped; no clauses give "".
	 */
	public static String prepareQueryBasedOnQuickFilters(List<String> listJQLs) {
		List<String> clauses = new ArrayList<>();
		// listJQLs must not be null.
		for (String jql : listJQLs) {
			if (StringUtils.isNotBlank(jql)) {
				clauses.add(jql.trim());
			}
		}

		// For example, ["a OR b", " ", "c"] gives "(a OR b) AND (c)", while ["a OR b"] alone gives
		// "a OR b".
		if (clauses.size() == 1) {
			return clauses.get(0);
		}

		StringBuilder result = new StringBuilder();
		for (String clause : clauses) {
			if (result.length() > 0) {
				result.append(" AND ");
			}
			result.append("(").append(clause).append(")");
		}
		return result.toString();
	}

	/**
	 * The extra field ids as a suffix of a comma-separated field list: ",a,b", or "" when there are
	 * none.
	 */
	public static String prepareFieldsPartForRetrieval(List<String> listFieldIDs) {
		StringBuilder result = new StringBuilder();
		if (listFieldIDs != null) {
			for (String fieldId : listFieldIDs) {
				if (StringUtils.isNotBlank(fieldId)) {
					result.append(",").append(fieldId);
				}
			}
		}
		return result.toString();
	}

	/**
	 * JQL for a link into the issue navigator: line breaks and runs of blanks become one space,
	 * and the ends are trimmed.
	 */
	public static String cleanJQL(String jql) {
		if (jql == null) {
			return null;
		}
		return jql.replaceAll("\\s+", " ").trim();
	}

	/**
	 * A cache key without blanks, quotes or backslashes (each run becomes "_").
	 */
	public static String makeResultKeySafe(String key) {
		// For example, "My key's" gives "My_key_s". key must not be null.
		return key.replaceAll("[\\s'\"`\\\\]+", "_");
	}

	/**
	 * The text shown for an empty field value: "Unassigned" for the assignee, "N/A" otherwise.
	 */
	public static String getEmptyValueStringForIssueField(String fieldId) {
		if ("assignee".equals(fieldId)) {
			return "Unassigned";
		}
		return "N/A";
	}

	/**
	 * The project key of an issue key: ABC-123 gives ABC.
	 */
	public static String extractProjectKeyFromIssueKey(String issueKey) {
		int indexOfDash = issueKey.lastIndexOf('-');
		// The last dash is used, so "MY-PROJ-12" gives "MY-PROJ". A key without a dash, or with
		// only a leading one, is returned whole; a null key throws.
		return indexOfDash > 0 ? issueKey.substring(0, indexOfDash) : issueKey;
	}

	// ---- statuses -------------------------------------------------------------------------------

	/**
	 * The status with this id, or null when the list has none.
	 */
	public static JiraStatusBean getStatusById(int statusId, List<JiraStatusBean> listStatuses) {
		if (listStatuses == null) {
			return null;
		}
		for (JiraStatusBean status : listStatuses) {
			// Null entries in the list are skipped.
			if (status != null && status.getId() == statusId) {
				return status;
			}
		}
		return null;
	}

	public static boolean isStatusIdInTheList(int statusId, List<JiraStatusBean> listStatuses) {
		return getStatusById(statusId, listStatuses) != null;
	}

	public static List<JiraStatusBean> getStatusesByName(String statusName, List<JiraStatusBean> listStatuses) {
		List<JiraStatusBean> result = new ArrayList<>();
		if (listStatuses != null) {
			for (JiraStatusBean status : listStatuses) {
				// An exact, case-sensitive match. Several statuses may share a name, hence a list.
				if (status != null && status.getName() != null && status.getName().equals(statusName)) {
					result.add(status);
				}
			}
		}
		return result;
	}

	/**
	 * The statuses of a category. A status category is either its key ("new", "indeterminate",
	 * "done") or, for statuses read from the cloud statuses call, its name ("TODO", "IN_PROGRESS",
	 * "DONE").
	 */
	public static List<JiraStatusBean> getStatusesByCategory(JiraStatusCategory category, List<JiraStatusBean> listStatuses) {
		List<JiraStatusBean> result = new ArrayList<>();
		if (listStatuses != null) {
			for (JiraStatusBean status : listStatuses) {
				if (status != null && isStatusOfCategory(status, category)) {
					result.add(status);
				}
			}
		}
		return result;
	}

	public static List<Integer> getIdOfStatusesByCategory(JiraStatusCategory category, List<JiraStatusBean> listStatuses) {
		return getListOfStatusIDsFromListOfStatusBean(getStatusesByCategory(category, listStatuses));
	}

	public static List<Integer> getListOfStatusIDsFromListOfStatusBean(List<JiraStatusBean> listStatuses) {
		List<Integer> result = new ArrayList<>();
		// Unlike the look-ups above, this list must not be null.
		for (JiraStatusBean status : listStatuses) {
			result.add(status.getId());
		}
		return result;
	}

	private static boolean isStatusOfCategory(JiraStatusBean status, JiraStatusCategory category) {
		String statusCategory = status.getCategory();
		if (statusCategory == null) {
			return false;
		}
		// A status holding category.toString() matches directly; otherwise the cloud names below
		// are tried.
		if (statusCategory.equals(category.toString())) {
			return true;
		}
		switch (category) {
			case NEW:
				return statusCategory.equals("TODO");
			case IN_PROGRESS:
				return statusCategory.equals("IN_PROGRESS");
			case DONE:
				return statusCategory.equals("DONE");
			default:
				return false;
		}
	}

	/**
	 * Whether the first column of a board configuration (/rest/agile/1.0/board/{id}/configuration)
	 * is the backlog column a kanban board shows when its backlog is enabled.
	 */
	public static boolean isFirstColumnOfBoardTheKanbanBacklogColumn(JSONObject boardConfiguration) {
		// A missing type reads as "" and so counts as not kanban.
		if (!"kanban".equalsIgnoreCase(boardConfiguration.optString("type"))) {
			return false;
		}
		JSONObject columnConfig = boardConfiguration.optJSONObject("columnConfig");
		JSONArray columns = columnConfig != null ? columnConfig.optJSONArray("columns") : null;
		if (columns == null || columns.isEmpty()) {
			return false;
		}
		JSONObject firstColumn = columns.optJSONObject(0);
		// Case-insensitive, so a first column named "backlog" also counts.
		return firstColumn != null && "Backlog".equalsIgnoreCase(firstColumn.optString("name"));
	}

	// ---- sprints --------------------------------------------------------------------------------

	/**
	 * The sprint a chart uses. A positive id is used as it is. -2 stands for the latest sprint of
	 * the board (the most recently started among the active and closed ones), -3 for the one before
	 * it, -4 for the one before that, and so on. -1 means no such sprint (no board, a board without
	 * sprints, or not enough sprints).
	 */
	public static int determineTheSprintIdToBeUsed(Integer boardId, Integer sprintId, RestConnectionParams restConnectionParams,
			JiraRestService jiraRestService) throws IOException, HttpRequestException {

		if (sprintId == null) {
			return -1;
		}
		if (sprintId > 0) {
			return sprintId;
		}
		// Non-positive ids greater than LATEST_SPRINT_KEY are not relative picks and give -1, as
		// does a missing board.
		if (sprintId > Constants.LATEST_SPRINT_KEY || boardId == null) {
			return -1;
		}

		List<SprintInfoBean> sprints = jiraRestService.getClosedSprintsForBoard(boardId, true, restConnectionParams);
		if (sprints == null || sprints.isEmpty()) {
			return -1;
		}

		List<SprintInfoBean> startedSprints = new ArrayList<>();
		for (SprintInfoBean sprint : sprints) {
			// Sprints without a start date are left out and never count toward the offset.
			if (sprint.getStartDate() != null) {
				startedSprints.add(sprint);
			}
		}
		// Most recently started first; sprints that started at the same time by id, highest first.
		startedSprints.sort(Comparator.comparing((SprintInfoBean sprint) -> new DateTime(sprint.getStartDate()))
				.thenComparingInt(SprintInfoBean::getId).reversed());

		// -2 gives index 0 and -3 gives index 1. -5 gives index 3 and needs at least four started
		// sprints, or the result is -1.
		int index = -sprintId - 2;
		return index < startedSprints.size() ? startedSprints.get(index).getId() : -1;
	}

	/**
	 * The sprint ids of a sprint changelog value: "5, 7" gives [5, 7]. Null or blank gives an empty
	 * list.
	 */
	public static List<String> getSprintIDsAsStringArray(String sprintIds) {
		List<String> result = new ArrayList<>();
		if (StringUtils.isBlank(sprintIds)) {
			return result;
		}
		// Brackets are stripped first, so "[5, 7]" gives ["5", "7"]. The ids are not checked to be
		// numeric.
		for (String sprintId : sprintIds.replaceAll("[\\[\\]]", "").split(",")) {
			if (StringUtils.isNotBlank(sprintId)) {
				result.add(sprintId.trim());
			}
		}
		return result;
	}

	/**
	 * On cloud the sprint field holds an array of sprint objects; the one with the highest id is
	 * the most recent. Null for an empty array.
	 */
	public static Object extractSprintWithHighestIdFromSprintValueSpecificToCloud(JSONArray sprints) {
		JSONObject result = null;
		for (int i = 0; i < sprints.length(); i++) {
			JSONObject sprint = sprints.optJSONObject(i);
			// A missing id reads as 0. Non-object entries are skipped, and on equal ids the first
			// one is kept.
			if (sprint != null && (result == null || sprint.optLong("id") > result.optLong("id"))) {
				result = sprint;
			}
		}
		return result;
	}

	/**
	 * On Server / Data Center the sprint field holds texts such as
	 * "com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint 1,startDate=...]"
	 * (one per sprint, possibly inside a JSON array). Gives the name of the sprint with the highest
	 * id, or null when the text holds no sprint.
	 */
	public static String extractSprintNameFromSprintFieldValueSpecificToDataCenter(String sprintFieldValue) {
		if (sprintFieldValue == null) {
			return null;
		}
		String result = null;
		// Starting at MIN_VALUE lets the first sprint found always win. On equal ids the first one
		// is kept.
		long highestId = Long.MIN_VALUE;
		Matcher sprintMatcher = DATA_CENTER_SPRINT_PATTERN.matcher(sprintFieldValue);
		while (sprintMatcher.find()) {
			String sprintProperties = sprintMatcher.group(1);
			Matcher idMatcher = DATA_CENTER_SPRINT_ID_PATTERN.matcher(sprintProperties);
			Matcher nameMatcher = DATA_CENTER_SPRINT_NAME_PATTERN.matcher(sprintProperties);
			// A fragment lacking an id or a name is skipped.
			if (idMatcher.find() && nameMatcher.find()) {
				// Throws NumberFormatException for an id too large for a long.
				long id = Long.parseLong(idMatcher.group(1));
				if (id > highestId) {
					highestId = id;
					result = nameMatcher.group(1);
				}
			}
		}
		return result;
	}

	// ---- field values ---------------------------------------------------------------------------

	/**
	 * The rating in the text Jira Server gives for a satisfaction field, e.g. "rating=4" or "4";
	 * null when there is none.
	 */
	public static Integer determineValueOfSatisfactionFieldOnServerPlatform(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		String trimmed = value.trim();
		// isNumeric rejects signs and decimal points. A digit run beyond the int range makes
		// Integer.valueOf throw.
		if (StringUtils.isNumeric(trimmed)) {
			return Integer.valueOf(trimmed);
		}
		Matcher matcher = SATISFACTION_RATING_PATTERN.matcher(trimmed);
		return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
	}

	/**
	 * The name of a team field value: "title" on Server, "name" on cloud, each falling back to the
	 * other and then to the id.
	 */
	public static String extractTeamField(JSONObject team, boolean isCloudEnvironment) {
		String first = isCloudEnvironment ? "name" : "title";
		String second = isCloudEnvironment ? "title" : "name";
		// A missing or blank value falls through to the next key. The result is "" when neither
		// key nor id is present.
		if (StringUtils.isNotBlank(team.optString(first, null))) {
			return team.optString(first);
		}
		if (StringUtils.isNotBlank(team.optString(second, null))) {
			return team.optString(second);
		}
		return team.optString("id", "");
	}

	/**
	 * An ISO date, e.g. 2024-12-24; a longer ISO date-time text is cut to its date part.
	 */
	public static LocalDate parseLocalDate(String date) {
		String trimmed = date.trim();
		// For example, "2024-12-24T10:00:00+01:00" is cut to "2024-12-24". A null date throws, and
		// malformed text makes LocalDate.parse throw.
		return LocalDate.parse(trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed);
	}

	// ---- numbers --------------------------------------------------------------------------------

	public static double parseDoubleAndReturnZeroIfInvalid(String value) {
		// A blank or unparsable value gives 0, which cannot be told apart from a real 0. Texts
		// such as "NaN" and "Infinity" parse and pass through.
		if (StringUtils.isBlank(value)) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Two decimals with a dot, e.g. 2.5 gives "2.50"; a value a hair below zero gives "0.00".
	 */
	public static String formatDoubleWithTwoDecimals(double value) {
		// Locale.US keeps the dot whatever the default locale is. For example, -0.001 formats as
		// "-0.00" and is shown as "0.00".
		String formatted = String.format(Locale.US, "%.2f", value);
		return formatted.equals("-0.00") ? "0.00" : formatted;
	}

	/**
	 * A whole number without decimals ("12"), anything else with at most two decimals ("2.5").
	 */
	public static String getFormatedDouble(double value) {
		// The infinity check keeps the long cast from turning infinity into a huge number. NaN
		// fails the equality test and takes the decimal path.
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return String.valueOf((long) value);
		}
		// For example, 2.456 gives "2.46", and 2.5 gives "2.5" without a trailing zero.
		return String.valueOf(transformToDoubleWithTwoDecimals(value));
	}

	/**
	 * The value rounded to a whole number, e.g. 12.0 gives "12".
	 */
	public static String getDoubleAsInteger(double value) {
		// Math.round rounds halves up: 2.5 gives "3" and -2.5 gives "-2".
		return String.valueOf(Math.round(value));
	}

	public static double transformToDoubleWithTwoDecimals(double value) {
		// For example, 2.456 gives 2.46. The rounding goes through a long.
		return Math.round(value * 100.0) / 100.0;
	}

	public static double transformToDoubleWithOneDecimal(double value) {
		return Math.round(value * 10.0) / 10.0;
	}

	/**
	 * Seconds as hours with two decimals, e.g. 5400 gives "1.50".
	 */
	public static String transformSecondsInHoursAsString(double seconds) {
		return formatDoubleWithTwoDecimals(seconds / 3600.0);
	}

	/**
	 * Seconds in minutes, hours or days; any other unit gives 0.
	 */
	public static double transformFromSecondsToUnitMeasure(double seconds, UnitMeasure unitMeasure) {
		// unitMeasure must not be null, since a switch on null throws NullPointerException.
		switch (unitMeasure) {
			case MINUTES:
				return seconds / 60.0;
			case HOURS:
				return seconds / 3600.0;
			case DAYS:
				return seconds / 86400.0;
			default:
				return 0;
		}
	}

	/**
	 * The unit label of a calculation field: hours for the time fields, SPs for story points, issues
	 * for the issue count and none for custom fields.
	 */
	public static String determineUnitMeasureByCalculationField(String calculationField) {
		// Needed because a switch on a null String throws NullPointerException.
		if (calculationField == null) {
			return UnitMeasure.NONE.toString();
		}
		switch (calculationField) {
			case "fieldOriginalTimeEstimate":
			case "fieldRemainingTimeEstimate":
			case "allTimeFields":
				return UnitMeasure.HOURS.toString();
			case "fieldStoryPoints":
			case "fieldStoryPointEstimateNextGen":
				return UnitMeasure.STORY_POINTS.toString();
			case "fieldIssueCount":
				return UnitMeasure.ISSUES.toString();
			default:
				return UnitMeasure.NONE.toString();
		}
	}

	// ---- data tables ----------------------------------------------------------------------------

	/**
	 * One row of a cycle time table: k issue key, t issue type, s/ft start and finish time, ss/fs
	 * start and finish status names, ds duration in seconds.
	 */
	public static JSONObject prepareCycleTimeDataTableEntry(IssueCycleTimeBean cycleTime, boolean excludeWeekends) {
		JSONObject dataTableEntry = new JSONObject();
		dataTableEntry.put("k", cycleTime.getIssueKey());
		dataTableEntry.put("t", cycleTime.getTypeName());
		// JSONObject.put with a null value drops the key, so "" keeps s, ft, ss and fs in every
		// row.
		dataTableEntry.put("s", cycleTime.getStartTime() != null ? cycleTime.getStartTime().toString() : "");
		dataTableEntry.put("ft", cycleTime.getFinishTime() != null ? cycleTime.getFinishTime().toString() : "");
		dataTableEntry.put("ss", cycleTime.getStartStatus() != null ? cycleTime.getStartStatus().getName() : "");
		dataTableEntry.put("fs", cycleTime.getFinishStatus() != null ? cycleTime.getFinishStatus().getName() : "");
		// The duration depends on excludeWeekends, so the same issue can give different rows.
		dataTableEntry.put("ds", cycleTime.getCycleTimeDurationInSeconds(excludeWeekends));
		return dataTableEntry;
	}

	/**
	 * One row of the WIP age table: the cycle time row plus b band name, n number of stays of the
	 * issue, l whether this is the latest stay, td total seconds of all the stays of the issue.
	 */
	public static JSONObject prepareStatusAgeDataTableEntry(IssueCycleTimeBean cycleTime, String bandName, int numberOfStays,
			boolean isLatestStay, long totalSecondsOfIssue, boolean excludeWeekends) {
		// The WIP age keys are added to the cycle time row's keys, so b, n, l and td must not
		// clash with them.
		JSONObject dataTableEntry = prepareCycleTimeDataTableEntry(cycleTime, excludeWeekends);
		dataTableEntry.put("b", bandName);
		dataTableEntry.put("n", numberOfStays);
		dataTableEntry.put("l", isLatestStay);
		dataTableEntry.put("td", totalSecondsOfIssue);
		return dataTableEntry;
	}
}
