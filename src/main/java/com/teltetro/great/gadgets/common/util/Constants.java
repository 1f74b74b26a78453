/*
 * Holds the constant values that the rest of the program reads. These include identifier keys,
 * request attribute names, page, chunk and size limits, timeouts, field names and ids, short JSON
 * property names, the field types each gadget accepts, label maps and date patterns. It has no
 * methods: every member is static and read directly. The String and int fields set from literals
 * or other constants are compile-time constants, so javac copies their values into the classes
 * that use them, and changing one means recompiling those classes too.
 */
package com.teltetro.great.gadgets.common.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Constants {
	public static final String GREAT_GADGETS_ADDON_KEY = "com.teltetro.great.gadgets.plugin";
	/**
	 * Equals GREAT_GADGETS_ADDON_KEY plus ".staging"; the Confluence and connector staging keys
	 * follow the same pattern, so renaming a production key means renaming its staging key as
	 * well.
	 */
	public static final String GREAT_GADGETS_ADDON_KEY_STAGING = "com.teltetro.great.gadgets.plugin.staging";
	public static final String GREAT_GADGETS_CONFLUENCE_ADDON_KEY = "com.teltetro.great.gadgets.confluence.plugin";
	public static final String GREAT_GADGETS_CONFLUENCE_STAGING_ADDON_KEY = "com.teltetro.great.gadgets.confluence.plugin.staging";

	public static final String GREAT_GADGETS_CONNECTOR_FOR_JIRA_ADDON_KEY = "com.teltetro.connector.jira.plugin";
	public static final String GREAT_GADGETS_CONNECTOR_FOR_JIRA_STAGING_ADDON_KEY = "com.teltetro.connector.jira.plugin.staging";
	public static final String GREAT_GADGETS_SERVER_ADDON_KEY = "com.teltetro.great.gadgets.server";

	public static final String ADDON_KEY_VELOCITY_GADGET = "com.teltetro.great.gadgets.velocity.gadget.plugin";

	/*AC configurables*/
	public static final String KEY_ERROR_MESSAGE = "errorMessage";
	public static final String KEY_END_OF_BETA_MESSAGE = "endOfBetaMessage";
	public static final String KEY_DEVELOPMENT_ENVIRONMENT = "developmentEnvironment";


	public static final String KEY_STAGING_ENVIRONMENT = "com.teltetro.isStagingEnvironment";
	public static final String KEY_OAUTH_CLIENT_ID = "oauthClientId";
	public static final String KEY_BASE_URL = "baseURL";
	public static final String KEY_JIRA_BASE_URL = "jiraBaseURL";
	public static final String KEY_CONFLUENCE_BASE_URL = "confluenceBaseURL";
	public static final String KEY_SHARED_SECRET = "sharedSecret";
	public static final String KEY_JIRA_SERVER_USER_KEY = "jiraServerUserKey";

	public static final int LATEST_SPRINT_KEY = -2;
	public static final int PREVIOUS_SPRINT_KEY = -3;

	public static final String KEY_MACRO_WBS_GADGET = "comTeltetroGreatGadgetsConfluencePluginWbsGadgetMacro";
	public static final String KEY_MACRO_CLOCK_GADGET = "comTeltetroGreatGadgetsConfluencePluginClockGadgetMacro";
	public static final String KEY_MACRO_TEAM_VELOCITY_GADGET = "comTeltetroGreatGadgetsConfluencePluginTeamVelocityGadgetMacro";
	public static final String KEY_MACRO_CONTROL_CHART_GADGET = "comTeltetroGreatGadgetsConfluencePluginControlChartGadgetMacro";
	public static final String KEY_MACRO_WIP_AGING_CHART_GADGET = "comTeltetroGreatGadgetsConfluencePluginWipAgingChartGadgetMacro";
	public static final String KEY_MACRO_HISTOGRAM_GADGET = "comTeltetroGreatGadgetsConfluencePluginHistogramGadgetMacro";
	public static final String KEY_MACRO_CYCLE_TIME_TREND_GADGET = "comTeltetroGreatGadgetsConfluencePluginCycleTimeTrendGadgetMacro";
	public static final String KEY_MACRO_KANBAN_VELOCITY_GADGET = "comTeltetroGreatGadgetsConfluencePluginKanbanVelocityGadgetMacro";
	public static final String KEY_MACRO_TEAM_WALLBOARD_GADGET = "comTeltetroGreatGadgetsConfluencePluginTeamWallboardGadgetMacro";
	public static final String KEY_MACRO_CUMULATIVE_FLOW_DIAGRAM_GADGET = "comTeltetroGreatGadgetsConfluencePluginCumulativeFlowDiagramGadgetMacro";
	public static final String KEY_MACRO_RELEASE_BURNUP_BURNDOWN_GADGET = "comTeltetroGreatGadgetsConfluencePluginReleaseBurnupBurndownGadgetMacro";
	public static final String KEY_MACRO_WIP_RUN_CHART_GADGET = "comTeltetroGreatGadgetsConfluencePluginWipRunChartGadgetMacro";
	public static final String KEY_MACRO_COUNTDOWN_GADGET = "comTeltetroGreatGadgetsConfluencePluginCountdownGadgetMacro";
	public static final String KEY_MACRO_PIVOT_TABLE_GADGET = "comTeltetroGreatGadgetsConfluencePluginPivotTableGadgetMacro";
	public static final String KEY_MACRO_WORKLOG_STATISTICS_GADGET = "comTeltetroGreatGadgetsConfluencePluginWorklogStatisticsGadgetMacro";
	public static final String KEY_MACRO_ADVANCED_ISSUE_FILTER_FORMULA_GADGET = "comTeltetroGreatGadgetsConfluencePluginAdvancedIssueFilterFormulaGadgetMacro";
	public static final String KEY_MACRO_ISSUE_FILTER_FORMULA_GADGET = "comTeltetroGreatGadgetsConfluencePluginIssueFilterFormulaGadgetMacro";
	public static final String KEY_MACRO_SPRINT_BURNUP_BURNDOWN_GADGET = "comTeltetroGreatGadgetsConfluencePluginSprintBurnupBurndownGadgetMacro";
	public static final String KEY_MACRO_TIME_IN_STATUS = "comTeltetroGreatGadgetsConfluenceTimeInStatusGadgetMacro";

	/**
	 * 45 * 1000 = 45000, which is 45 seconds if the caller reads it as milliseconds; the three
	 * timeouts are separate fields, so each can be changed alone.
	 */
	public static final int CONNECTION_TIMEOUT = 45 * 1000;
	public static final int READ_TIMEOUT = 45 * 1000;
	public static final int WRITE_TIMEOUT = 45 * 1000;

	public static final String CALCULATION_FIELD_STORY_POINTS = "fieldStoryPoints";
	public static final String CALCULATION_FIELD_STORY_POINT_ESTIMATE_NEXT_GEN = "fieldStoryPointEstimateNextGen";
	public static final String CALCULATION_FIELD_ORIGINAL_TIME_ESTIMATE = "fieldOriginalTimeEstimate";
	public static final String CALCULATION_FIELD_REMAINING_TIME_ESTIMATE = "fieldRemainingTimeEstimate";
	public static final String CALCULATION_FIELD_ISSUE_COUNT = "fieldIssueCount";
	public static final String CALCULATION_FIELD_ALL_TIME_FIELDS = "allTimeFields";
	public static final String CALCULATION_FIELD_NONE = "none";
	public static final String ID_FIELD_ORIGINAL_TIME_ESTIMATE = "timeoriginalestimate";
	public static final String ID_FIELD_REMAINING_TIME_ESTIMATE = "timeestimate";
	public static final String ID_FIELD_TIME_SPENT = "timespent";
	/**
	 * Joined at compile time into "timeoriginalestimate,timeestimate,timespent", in the order
	 * original, remaining, spent; changing any of the three ids above changes this value as well.
	 */
	public static final String ID_ALL_TIME_FIELDS = ID_FIELD_ORIGINAL_TIME_ESTIMATE + ","
		                                                + ID_FIELD_REMAINING_TIME_ESTIMATE + "," + ID_FIELD_TIME_SPENT;

	/**
	 * The following represents parts of the data table formatting
	 */
	public static final String jsonDataTableFieldKey = "k";
	/**
	 * These short keys are all distinct (k, pk, tn, ist, b, s, idn, isp, st, stc, rb, ad), and
	 * they must stay distinct if they are written into the same JSON object.
	 */
	public static final String jsonDataTableFieldParentKey = "pk";
	public static final String jsonDataTableFieldIssueTypeName = "tn";
	public static final String jsonDataTableFieldIsSubTask = "ist";
	public static final String jsonDataTableFieldContributionToBurned = "b";
	public static final String jsonDataTableFieldContributionToScope = "s";
	public static final String jsonDataTableFieldIsDone = "idn";
	public static final String jsonDataTableFieldIsInSprint = "isp";
	public static final String jsonDataTableFieldCurrentStatus = "st";
	public static final String jsonDataTableFieldCurrentStatusCategory = "stc";
	public static final String jsonDataTableFieldWasResolvedBeforeSprintStart = "rb"; // issue was resolved before sprint start
	public static final String jsonDataTableFieldWasAddedDuringSprint = "ad"; // issue was added after sprint has started

	public static final String jsonDataTableArrayIssues = "issues";

	public static final String KEY_TELTETRO_TOKEN_TYPE = "key-teltetro-token-type";
	public static final String TELTETRO_TOKEN_TYPE_VALUE = "teltetro-token-type-value";

	public static final String CONFLUENCE_ADDON_KEY = "confluenceAddonKey";
	public static final String KEY_JIRA_CONNECTOR_ADDON_KEY = "jiraConnectorAddonKey";

	public static final int FILTER_SEARCH_ITEMS_PER_PAGE = 20;
	public static final int BOARD_SEARCH_ITEMS_PER_PAGE = 20;
	public static final int MAX_EPICS_TO_RETRIEVE = 50;
	public static final int PROJECT_SEARCH_ITEMS_PER_PAGE = 50;
	/**
	 * Integer.getInteger reads the system property teltetro.max.results.per.page once, when the
	 * class initialises, and falls back to 300 if the property is absent or not a valid integer.
	 * This is not a constant expression, so it is not inlined into other classes, and setting the
	 * property after class load has no effect.
	 */
	public static final int ISSUE_SEARCH_ITEMS_PER_PAGE = Integer.getInteger("teltetro.max.results.per.page",
		300);
	public static final int CHANGELOGS_PAGE_SIZE = 1000;
	public static final int ISSUES_PAGE_SIZE = 1000;
	public static final int JIRA_EXPRESSION_EVALUATE_RESULT_LIMIT = 10000;
	public static final int AVERAGE_SPRINTS_PER_ISSUE = 5;
	public static final int MAX_FILTERED_CHANGELOG_FIELDS = 10;

	public static final int ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_CLOUD = 5000;
	public static final int ISSUE_SEARCH_WITH_ID_FIELD_ONLY_ITEMS_PER_PAGE_SERVER = 1000;

	public static final int CHUNK_SIZE_50 = 50;
	public static final int CHUNK_SIZE_100 = 100;

	public static final String FIELD_NAME_SPRINT = "Sprint";
	public static final String FIELD_NAME_STORY_POINTS = "Story Points";
	public static final String FIELD_NAME_STORY_POINT_ESTIMATE = "Story point estimate";
	public static final String FIELD_NAME_EPIC_NAME = "Epic Name";
	public static final String FIELD_NAME_EPIC_LINK = "Epic Link";
	public static final String FIELD_NAME_PARENT_LINK = "Parent Link";

	/**
	 * Same string as the second entry of supportedFieldCustomSchemaInInTimeInStatusGadget, which
	 * writes it out as a literal, so a change here does not reach that list.
	 */
	public static final String SCHEMA_CUSTOM_STORY_POINT_ESTIMATE = "com.pyxis.greenhopper.jira:jsw-story-points";

	/**
	 * Compiled once and shared; a compiled Pattern can be used from many threads. It matches one
	 * character outside ASCII letters and digits, so replaceAll with "" turns "Story Points" into
	 * "StoryPoints" and also drops letters such as é.
	 */
	public static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
	public static final String SATISFACTION_FIELD_SUFFIX = "_satisfaction";
	public static final String EXECUTION_ENVIRONMENT_ATTRIBUTE = "teltetro_execution_environment";
	public static final String IS_FORGE_REQUEST_ATTRIBUTE = "is-forge-request";
	public static final String IS_AZURE_REQUEST_ATTRIBUTE = "is-azure-request";
	public static final String FORGE_REST_CONNECTION_PARAMS = "forge-rest-connection-params";
	public static final String AZURE_REST_CONNECTION_PARAMS = "azure-rest-connection-params";
	/**
	 * Ordinals follow declaration order, so NotSet is 0; reordering changes ordinal() and
	 * compareTo, and renaming changes what name() returns and valueOf accepts.
	 */
	public enum ExecutionEnvironment {
		NotSet,
		Server,
		Cloud
	}

	public static final int MAX_LENGTH_JQL_USER_INPUT = 1792;

	public static final String ERROR_MESSAGE_BOARD_SETTINGS_NO_TYPE = "Unable to get the board type. The type field is missing in settings object of board. This is mostly likely due to the fact that the board filter is not shared.";
	public static final String ERROR_MESSAGE_BOARD_DOES_NOT_SUPPORT_SPRINTS = "The selected board does not support sprints. Kanban boards do not have sprints.";

	/**
	 * Interval length -28 (minus 4 weeks) that marks intervals of one calendar month. The value is negative.
	 */
	public static final int VALUE_INTERVAL_1_CALENDAR_MONTH = -4 * 7;
	/**
	 * -2 * 7 = -14, negative like the month value above, so neither can equal a positive day
	 * count, and the two differ from each other (-14 against -28).
	 */
	public static final int VALUE_INTERVAL_SPRINT = -2 * 7;

	public static final int FILTER_MAX_NUMBER_OF_ISSUES_IN_WALLBOARD_GADGET = 1000;

	public static final int FILTER_MAX_NUMBER_OF_ISSUES_IN_WBS_LINKED_VIEW = 5000;

	/**
	 * Arrays.asList gives a fixed-size list: set works, but add or remove throws
	 * UnsupportedOperationException. contains compares with equals, so it is case-sensitive and
	 * "Date" would not match "date".
	 */
	public static final List<String> supportedFieldTypesInPivotTableGadget = Arrays.asList
		("string", "datetime", "date", "issuetype", "number", "project", "priority", "resolution", "user", "status", "option",
		 "option-with-child", "sd-feedback", "sd-customerrequesttype", "sd-approvals", "team", "array", "any");

	/**
	 * Leaves out string, datetime, date, number, status, option-with-child,
	 * sd-customerrequesttype, sd-approvals and array from the pivot table list.
	 */
	public static final List<String> supportedFieldTypesInTimeInStatusGadget = Arrays.asList
		("issuetype", "project", "priority", "resolution", "user", "option", "sd-feedback", "team", "any");

	public static final List<String> supportedFieldCustomSchemaInInTimeInStatusGadget = Arrays.asList
		("com.atlassian.servicedesk.sentiment:sd-sentiment","com.pyxis.greenhopper.jira:jsw-story-points");

	public static final List<String> supportedFieldTypesInCFDGadget = Arrays.asList
		("priority", "resolution", "user", "option");

	public static final List<String> supportedFieldCustomSchemaInCFDGadget = Arrays.asList
		("com.atlassian.servicedesk.sentiment:sd-sentiment");

	/**
	 * Holds the pivot table entries except sd-approvals; number comes before issuetype and any
	 * before array, which matters only to code that relies on position.
	 */
	public static final List<String> supportedFieldTypesInWorklogStatisticsGadget = Arrays.asList
		("string", "datetime", "date", "number", "issuetype", "project", "priority", "resolution", "user", "status", "option",
		 "option-with-child", "sd-feedback", "sd-customerrequesttype", "team", "any", "array");

	/*Maximum number of characters for issue summary field*/
	public static final int MAX_ISSUE_SUMMARY_LENGTH = 64;

	public static final String keyParentOfEpic = "parent_of_epic";
	public static final String keyParentOfEpicType = "parent_of_epic_type";
	public static final String keyParentOfEpicDueDate = "parent_of_epic_due_date";
	/**
	 * Its value is the same as the literal "parent_epic_due_date" that the pivot table map below
	 * writes out directly.
	 */
	public static final String keyParentEpicDueDate = "parent_epic_due_date";
	public static final String keyParentL3 = "parent_l3";
	public static final String keyParentL3Type = "parent_l3_type";
	public static final String keyParentL3DueDate = "parent_l3_due_date";
	public static final String keyKeyWithSummary = "keyWithSummary";
	public static final String statusCategory = "statusCategory";
	public static final String keyApprovalStatus = "approval_status";
	public static final String keyApprovalsApproved = "approvals_approved";
	public static final String keyApprovalsDeclined = "approvals_declined";
	public static final String keyApprovalsPending = "approvals_pending";

	public static final String fieldNameApprovalStatus = "Approval Status";
	public static final String fieldNameApprovalsApproved = "Approvals - Approved";
	public static final String fieldNameApprovalsDeclined = "Approvals - Declined";
	public static final String fieldNameApprovalsPending = "Approvals - Pending";

	/**
	 * The double-brace initialiser creates an anonymous HashMap subclass, which is Serializable
	 * with no serialVersionUID, hence the suppression. Its instance block runs the puts once, at
	 * class initialisation. The map stays mutable and shared, so a put from any caller is seen by
	 * all.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, String> supportedFieldIdsInPivotTableGadget = new HashMap<String, String>() {
		{
			put(statusCategory, "Status Category");
			put("parent", "Parent");
			// Written as a literal equal to keyParentEpicDueDate rather than through that
			// constant, so changing the constant would not change this key.
			put("parent_epic_due_date", "Parent Epic - Due date");
			put(keyParentOfEpic, "Parent of Epic");
			put(keyParentOfEpicType, "Parent of Epic - Type");
			put(keyParentOfEpicDueDate, "Parent of Epic - Due date");
			put(keyParentL3, "Parent L3");
			put(keyParentL3Type, "Parent L3 - Type");
			put(keyParentL3DueDate, "Parent L3 - Due date");
			put("key", "Key");
			put(keyKeyWithSummary, "Key: Summary");
			put("summary", "Summary");
		}
	};

	/*maps current IANA time zone names to their legacy names*/
	@SuppressWarnings("serial")
	public static final Map<String, String> mapOldAndNewTimeZoneIANANames = new HashMap<String, String>(){
		{
			put("Europe/Kyiv", "Europe/Kiev");
			put("Asia/Kolkata", "Asia/Calcutta");
			put("America/Nuuk", "America/Godthab");
			put("Africa/Asmara", "Africa/Asmera");
			put("Pacific/Honolulu", "Pacific/Johnston");
		}
	};

	public static final String REST_PARAM_ID_TOKEN_NAME = "idToken";

	/**
	 * Values match the standard HTTP status codes of the same names.
	 */
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_NOT_IMPLEMENTED = 501;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_INTERNAL_SERVER_ERROR = 500;
	public static final int SC_SERVICE_UNAVAILABLE = 503;

	/**
	 * new ArrayList copies the fixed-size Arrays.asList result, so unlike the lists above this one
	 * allows add and remove, and since it is a shared static, any change is seen wherever it is
	 * read. contains matches only exact strings, so a trailing slash would not match.
	 */
	public static final List<String> listWhitelistedURLsForAnonymousAccess = new ArrayList<String>(Arrays.asList("https://tenant-a.example",
		"https://tenant-b.example",
		"https://vendor-cloud.example",
		"https://tenant-c.example"
	));

	/**
	 * Neither "~" nor "_" is special in a regular expression, so this can be passed to
	 * String.split as it is.
	 */
	public static final String separatorForValuesOfMultiValueField = "~_~";

	/**
	 * Contains no comma, so using it in place of commas keeps a CSV cell from splitting into extra
	 * columns.
	 */
	public static final String commaEscapeForCSV = "=cm=";

	/**
	 * A leading space, then a single non-ASCII character written as a Unicode escape, inside
	 * square brackets.
	 */
	public static final String suffixMultiValueFields = " [\u2263]";

	public static final String suffixParentEpicField = " Epic";

	public static final String separatorForAssetField = "_as";

	/**
	 * Delimiter for prefix removal
	 */
	public static final String prefixRemovalDelimiter = "=sb=";

	/**
	 * Prefix marker for team field values
	 */
	public static final String prefixTeamField = "=tm=";

	public static final int ORIGINAL_INTERVAL_EXCEEDING_TIMES_FOR_SCOPE_PREDICTION = 3;

	public static final String ADVANCED_EDITION_CAPABILITY_SET = "capabilityAdvanced";

	public static final List<String> listWhitelistedURLsForWorklogsGadget = new ArrayList<String>(
		Arrays.asList("https://tenant-d.example",
			"https://vendor-cloud.example",
			"https://vendor-demo.example",
			"https://tenant-e.example",
			"https://tenant-f.example",
			"https://tenant-g.example",
			"https://tenant-h.example"
		));


	/**
	 * Built the same way as listWhitelistedURLsForAnonymousAccess, so it can also grow; one entry
	 * carries a port, and an exact string match has to include it.
	 */
	public static final List<String> listWhitelistedURLsForWbsWebLinks = new ArrayList<String>(
		Arrays.asList(
			"https://tenant-i.example",
			"http://localhost:8180"
			));

	public static final int HOW_MANY_DAYS_TO_SHOW_TRIAL_LICENSE_WARNING = 5;

	/**
	 * Duration.ofDays(5) is exactly 5 × 24 hours = 432000 seconds; it does not follow calendar
	 * days, so a daylight-saving change inside the period does not stretch or shrink it.
	 */
	public static final Duration AZURE_SUBSCRIPTION_GRACE_PERIOD_DAYS_DURATION = Duration.ofDays(5);

	public static final int MAX_USERS_FOR_FREE_AZURE_VERSION = 5;

	public static final String LICENSE_TYPE_FOR_FREE_AZURE_VERSION = "Free version";

	public static final String WBS_DATE_FORMAT = "dd/MM/yy";

	/**
	 * hh is the 1 to 12 hour and a is the AM/PM marker, so 14:05 prints as "02:05 PM" in an
	 * English locale; both SimpleDateFormat and DateTimeFormatter read these letters the same way.
	 */
	public static final String WBS_DATETIME_FORMAT = "dd/MM/yy hh:mm a";

	/**
	 * name() and valueOf use these constant names exactly as written, so renaming one changes
	 * every string converted to or from it.
	 */
	public enum azureLicenseStates {
		Exceeded,
		Valid,
		Expired,
		Canceled
	}

}
