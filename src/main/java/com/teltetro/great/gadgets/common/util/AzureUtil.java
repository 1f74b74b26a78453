/*
 * Static helpers that translate between Azure DevOps work-item data and the Jira-style shapes the
 * gadgets use. They split "project/team/board" identifiers and map field names, field types and
 * status categories in both directions. They also move trailing clauses to the end of WIQL text
 * and pull display values out of issue beans, nested maps and JSON-like strings. There is no
 * mutable state: the shared data are the read-only tables KNOWN_JSON_FIELD_LOOKUP_KEYS and
 * CATEGORY_ALIASES and the final blocked-name strings. determineTheSprintIdToBeUsed is the only
 * method that calls out, through the given service cast to AzureRestServiceImpl.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.AzureRestServiceImpl;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.AzureStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureUtil {

    /**
     * Value holder for a slash-separated identifier; boardId is null when only a project and a
     * team are given.
     */
    public static class AzureComputedId {

        public final String projectId;
        public final String teamId;
        public final String boardId;

        public AzureComputedId(String projectId, String teamId, String boardId) {
            this.projectId = projectId;
            this.teamId = teamId;
            this.boardId = boardId;
        }

        /**
         * Splits on "/" and accepts only two or three segments: "p/t" gives a null board, and
         * "p/t/b" fills all three fields. Null, a value without "/", or one with four or more
         * segments returns null. String.split drops trailing empty strings, so "p/t/" counts as
         * two segments.
         */
        public static AzureComputedId constructFromString(String value) {
            if (value != null && value.contains("/")) {
                int countOfPaths = value.split("/").length;
                if (countOfPaths == 2) {
                    return new AzureComputedId(value.split("/")[0], value.split("/")[1], null);
                } else if (countOfPaths == 3) {
                    return new AzureComputedId(value.split("/")[0], value.split("/")[1], value.split("/")[2]);
                }
            }
            return null;
        }
    }

    public static class IdAndProjectId {

        public final String id;
        public final String projectId;

        public IdAndProjectId(String id, String projectId) {
            this.id = id;
            this.projectId = projectId;
        }

    }

    /**
     * Splits at the first "/" only, so "proj/a/b" yields projectId "proj" and id "a/b". Without a
     * slash the whole value becomes the id and projectId is null.
     */
    public static IdAndProjectId extractIdAndProjectId(String value) {
        if (value.contains("/")) {
            String[] split = value.split("/", 2);
            return new IdAndProjectId(split[1], split[0]);
        } else {
            return new IdAndProjectId(value, null);
        }
    }

    /**
     * Takes the part before the first "/" and unwraps it through extractProjectId, so
     * "Name<p1>/team" yields "p1". A value without "/" is returned as is, without that unwrapping.
     */
    public static String extractProjectFromString(String value) {
        if (value.contains("/")) {
            String[] split = value.split("/", 2);
            return extractProjectId(split[0]);
        } else {
            return value;
        }
    }

    /**
     * Returns the text between the first opening and the first closing angle bracket, else the
     * value itself. The URL-encoded form (%3C...%3E) is checked before the literal one, so
     * "Name%3Cp1%3E" and "Name<p1>" both give "p1"; an empty input gives null.
     */
    public static String extractProjectId(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else if (value.contains("%3C")) {
            return value.substring(value.indexOf("%3C") + 3, value.indexOf("%3E"));
        } else if (value.contains("<")) {
            return value.substring(value.indexOf("<") + 1, value.indexOf(">"));
        } else {
            return value;
        }
    }

    /**
     * Maps Jira-style field names back to their Azure reference names; unknown names are returned unchanged.
     */
    public static String rollbackField(String fieldName) {
        if (fieldName == null)
            return null;
        // Lower-casing with the root locale makes the match case-insensitive, so "Story Points",
        // "STORY_POINTS" and "story points" all map to the story-point reference name.
        switch (fieldName.toLowerCase(Locale.ROOT)) {
            case "story points":
            case "story_points":
                return "Microsoft.VSTS.Scheduling.StoryPoints";
            case "sprint":
                return "System.IterationId";
            case "status":
                return "System.State";
            case "timeoriginalestimate":
                return "Microsoft.VSTS.Scheduling.OriginalEstimate";
            case "timeestimate":
                return "Microsoft.VSTS.Scheduling.RemainingWork";
            case "timespent":
                return "Microsoft.VSTS.Scheduling.CompletedWork";
            default:
                return fieldName;
        }
    }
    /**
     * Returns null if fieldName contains a space or is blocked, fieldName otherwise
     */
    public static String availableField(String fieldName) {
        if (fieldName == null)
            return null;
        if(fieldName.contains(" "))
            return null;
        // This is a substring search in the comma-joined list text, so a name counts as blocked
        // when it appears anywhere in that text.
        if(Blocked_FIELDS.contains(fieldName))
            return null;
        return fieldName;
    }

    /**
     * Maps some (not all) Azure field names to their Jira counterparts; returns null for the others
     */
    public static String renameField(String fieldName) {
        if (fieldName == null)
            return null;
        // Matching here is exact and case-sensitive, unlike in rollbackField. Every name returned
        // here except "Parent" maps back through rollbackField to the same reference name;
        // "Parent" comes back unchanged.
        switch (fieldName){
            case "Microsoft.VSTS.Scheduling.StoryPoints":
                return "Story Points";
            case "System.IterationId":
                return "Sprint";            
            case "System.State":
                return "status";
            case "Microsoft.VSTS.Scheduling.OriginalEstimate":
                return "timeoriginalestimate";
            case "Microsoft.VSTS.Scheduling.RemainingWork":
                return "timeestimate";
            case "Microsoft.VSTS.Scheduling.CompletedWork":
                return "timespent";
            case "System.Parent":
                return "Parent";
            default:
                return null;
        }
    }

    /**
     * Maps an Azure status category value to the matching AzureStatusCategory name;
     * other values are returned unchanged.
     */
    public static String renameStatus(String value) {
        if (value == null)
            return null;
        // The three finished categories ("Completed", "Resolved", "Removed") all collapse into
        // DONE. extractAzureGroupValue applies this after it looks up a status's category.
        switch (value){
            case "Proposed":
                return AzureStatusCategory.NEW.toString();
            case "InProgress":
                return AzureStatusCategory.IN_PROGRESS.toString();
            case "Completed":
            case "Resolved":
            case "Removed":
                return AzureStatusCategory.DONE.toString();
            default:
                return value;
        }

    }

    /**
     * Maps Azure field types to generic types;
     * returns the type as is if it is not one of the known ones.
     */
    public static String renameFieldType(String fieldType) {
        if (fieldType == null)
            return null;
        // Several unrelated types (html, boolean, treePath, history) all collapse to "any", and
        // both integer and double become "number".
        switch (fieldType) {
            case "html":
                return "any";
            case "integer":
                return "number";
            case "double":
                return "number";
            case "plainText":
                return "string";
            case "dateTime":
                return "datetime";
            case "boolean":
                return "any";
            case "treePath":
                return "any";
            case "history":
                return "any";
            default:
                return fieldType;
        }
    }

    public static String getDateAsStringSupportedByAzureInWIQL(DateTime dateTime) {
        // Joins year, month and day with no zero padding: day 5 of month 3 in year Y becomes
        // "Y/3/5".
        return dateTime.getYear() + "/" + dateTime.getMonthOfYear() + "/" + dateTime.getDayOfMonth();
    }

    /**
     * Moves the ORDER BY, ASOF and MODE clauses to the end of the query (in that order),
     * drops a dangling logical operator, and prefixes bare field names after WHERE with
     * "Source." when the query references link fields.
     *
     * @param wiql Original WIQL query
     * @return normalized WIQL query
     */
    public static String normalizeWIQLString(String wiql) {
        if (wiql == null || wiql.isEmpty()) {
            return wiql;
        }

        String result = wiql;

        
        // Each clause is cut out right after it is read, so the later patterns run on text that no
        // longer holds it. At the end the clauses are re-appended in a different order: ORDER BY,
        // then ASOF, then MODE.
        String asofClause = extractClause(result, AzureConstants.ASOF_PATTERN);
        result = removeClause(result, AzureConstants.ASOF_PATTERN);
        String modeClause = extractClause(result, AzureConstants.MODE_PATTERN);
        result = removeClause(result, AzureConstants.MODE_PATTERN);
        String orderByClause = extractClause(result, AzureConstants.ORDER_BY_PATTERN);
        result = removeClause(result, AzureConstants.ORDER_BY_PATTERN);

        // Runs only after all three clauses are removed, so the pattern sees the condition text as
        // it will stand before the clauses are re-appended.
        result = stripDanglingLogicalOperator(result);

        // Queries that reference [Source.X] / [Target.X] get bare field names
        // after WHERE prefixed with Source; explicit [Target.X] names are kept.
        if (result.toLowerCase().contains("source.") || result.toLowerCase().contains("target.")) {
            java.util.regex.Matcher whereMatcher = AzureConstants.WHERE_PATTERN.matcher(result);
            if (whereMatcher.find()) {
                // Only the text after the first WHERE match is rewritten; the select list and the
                // FROM part before it keep their field names as written.
                int whereClauseStart = whereMatcher.end();
                String beforeWhere = result.substring(0, whereClauseStart);
                String afterWhereRaw = result.substring(whereClauseStart);

                // Each BARE_FIELD_PATTERN match is replaced by "Source." followed by the match's
                // first capture group.
                String afterWhereFixed = AzureConstants.BARE_FIELD_PATTERN
                        .matcher(afterWhereRaw)
                        .replaceAll("Source.$1");

                result = beforeWhere + afterWhereFixed;
            }
        }

        // extractClause returns each found clause with one leading space, and "" when the clause
        // is absent. The pieces therefore join with single spaces, and missing clauses add
        // nothing.
        return result.trim() + orderByClause + asofClause + modeClause;
    }

    /**
     * Extract clause from WIQL using the provided pattern
     */
    private static String extractClause(String wiql, java.util.regex.Pattern pattern) {
        java.util.regex.Matcher matcher = pattern.matcher(wiql);
        if (matcher.find()) {
            // The leading space lets the caller append the clause directly to the trimmed query.
            return " " + matcher.group().trim();
        }
        return "";
    }

    /**
     * Remove clause from WIQL using the provided pattern
     */
    private static String removeClause(String wiql, java.util.regex.Pattern pattern) {
        java.util.regex.Matcher matcher = pattern.matcher(wiql);
        if (matcher.find()) {
            // Only the first match is removed, in line with extractClause, which also reads only
            // the first match.
            return wiql.substring(0, matcher.start()) + wiql.substring(matcher.end());
        }
        return wiql;
    }
    private static String stripDanglingLogicalOperator(String source) {
        // Trimming first puts any trailing operator at the very end of the string before the
        // pattern runs; the second trim clears whitespace the removal leaves behind.
        return AzureConstants.DANGLING_LOGICAL_OPERATOR_PATTERN
                .matcher(source.trim())
                .replaceAll("")
                .trim();
    }
    /**
     * Null and any unlisted type become "string", and all three picklist kinds become "option".
     */
    public static String mapType(String fieldType) {
        if (fieldType == null) return "string";

        switch (fieldType) {
            case "string":
                return "string";
            case "integer":
            case "double":
                return "number";
            case "dateTime":
                return "datetime";
            case "identity":
                return "user";
            case "picklistString":
            case "picklistInteger":
            case "picklistDouble":
                return "option";
            case "boolean":
                return "boolean";
            default:
                return "string";
        }
    }
    public static boolean isNumericFieldSupportedInAzure(String fieldReferenceName) {
        if (fieldReferenceName == null) return false;
        // Uses the same substring test against the comma-joined text as availableField; a null
        // name counts as unsupported.
        return !Blocked_NUMERIC_FIELDS.contains(fieldReferenceName);
    }
    public static boolean isPivotFieldSupportedInAzure(String fieldReferenceName) {
        if (fieldReferenceName == null) return false;
        // Blocked when the name appears anywhere in the joined pivot list, for example any
        // numbered attendee, area level or iteration level name.
        return !BLOCKED_PIVOT_FIELDS.contains(fieldReferenceName);
    }
    /**
     * Maps Jira custom schema types to frontend-compatible types; unknown types become "string".
     */

    public static String mapSchemaCustom(String jiraCustomType) {
       if (jiraCustomType == null) return "string";
       switch (jiraCustomType) {
           case "number":
               return "number";
           case "datetime":
               return "datetime";
           case "user":
               return "user";
           case "option":
               return "option";
           default:
               return "string";
       }
    }

    /**
     * Each blocked list is kept as one comma-joined string, so the contains checks that read it
     * match substrings of the joined text rather than whole entries.
     */
    private static final String Blocked_FIELDS = String.join(",", new String[]{
            "Issue Count"
    });
    private static final String Blocked_NUMERIC_FIELDS = String.join(",", new String[]{
            "Area ID",
            "ID",
            "Iteration ID",
            "PersonID",
            "ProjectID",
            "Test Suite Type Id",
            "Work Item FormID",
            "Link Type",
            "State Code",
            "Associated Context Code",
            "Closed Status Code","Parent", "State Code", "Watermark", "Size", "InAdminOnlyTreeFlag", "InDeletedTreeFlag", "Stack Rank"
    });
    private static final String BLOCKED_PIVOT_FIELDS = String.join(",", new String[]{
        "Actual Attendee 1",
        "Actual Attendee 2",
        "Actual Attendee 3",
        "Actual Attendee 4",
        "Actual Attendee 5",
        "Actual Attendee 6",
        "Actual Attendee 7",
        "Actual Attendee 8",
        "Optional Attendee 1",
        "Optional Attendee 2",
        "Optional Attendee 3",
        "Optional Attendee 4",
        "Optional Attendee 5",
        "Optional Attendee 6",
        "Optional Attendee 7",
        "Optional Attendee 8",
        "Required Attendee 1",
        "Required Attendee 2",
        "Required Attendee 3",
        "Required Attendee 4",
        "Required Attendee 5",
        "Required Attendee 6",
        "Required Attendee 7",
        "Required Attendee 8",
        "Area Level 1",
        "Area Level 2",
        "Area Level 3",
        "Area Level 4",
        "Area Level 5",
        "Area Level 6",
        "Area Level 7",
        "Iteration Level 1",
        "Iteration Level 2",
        "Iteration Level 3",
        "Iteration Level 4",
        "Iteration Level 5",
        "Iteration Level 6",
        "Iteration Level 7",
        "Issue",
        "Iteration ID"
    });

    /**
     * For identity fields, lists the nested keys that resolveObjectStructure tries in order when a
     * value is a map. The insertion-ordered map is wrapped read-only once the static block
     * finishes.
     */
    public static final Map<String, List<String>> KNOWN_JSON_FIELD_LOOKUP_KEYS;

    static {
        Map<String, List<String>> lookupKeys = new LinkedHashMap<>();
        lookupKeys.put(
                "System.AssignedTo",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "System.CreatedBy",
                Collections.singletonList("displayName")
        );
        lookupKeys.put(
                "System.ChangedBy",
                Collections.singletonList("displayName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.Common.ClosedBy",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.Common.ActivatedBy",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.CodeReview.AcceptedBy",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.CMMI.CalledBy",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.Common.ResolvedBy",
                Arrays.asList("displayName", "uniqueName")
        );
        lookupKeys.put(
                "Microsoft.VSTS.Common.ReviewedBy",
                Arrays.asList("displayName", "uniqueName")
        );
        KNOWN_JSON_FIELD_LOOKUP_KEYS = Collections.unmodifiableMap(lookupKeys);
    }

    /**
     * Extracts group value by fieldId from Azure DevOps IssueInfoBean
     * Handles both standard and custom fields, including the status category, looked up in statuses
     */
    public static String extractAzureGroupValue(IssueInfoBean issue, String fieldId, List<JiraStatusBean> statuses) {
        // A null issue or field id gives an empty label; every branch below also returns a
        // non-null string.
        if (issue == null || fieldId == null) return "";
        // Only this id is compared ignoring case; the switch below needs the exact reference
        // names.
        if ("statusCategory".equalsIgnoreCase(fieldId)) {
            // Category is the one of the status named as the current state; a state with no known
            // status comes back unchanged.
            String status = issue.getExtraFieldCurrent(null);
            // Example: current state "Active" with a status named "Active" whose category is
            // "InProgress" passes "InProgress" to renameStatus, giving the IN_PROGRESS name. With
            // statuses null, the state text itself goes to renameStatus.
            String category = statuses == null ? status : statuses.stream().filter(s -> s.getName().equals(status))
                    .map(JiraStatusBean::getCategory).findFirst().orElse(status);
            String mapped = AzureUtil.renameStatus(category);
            return mapped != null ? mapped : "";
        }

        switch (fieldId) {
            case "System.AssignedTo":
                return nz(issue.getAssigneeDisplayName());
            case "System.CreatedBy":
                return nz(issue.getReporterDisplayName());
            case "System.TeamProject":
            case "project":
                // Any throwable from the project-name lookup yields an empty label instead of
                // failing the grouping.
                try {
                    return nz(issue.getProjectName());
                } catch (Throwable ignore) {
                    return "";
                }
            case "System.BoardColumn":
                return nz(issue.getLaneIdentifier());
            case "System.WorkItemType":
            case "issuetype":
                return nz(issue.getIssueTypeName());
            case "System.State":
                return nz(issue.getExtraFieldCurrent(null));
            case "Microsoft.VSTS.Common.Priority":
                // getPriorityName may be null, null-safe fallback
                return issue.getPriorityName() != null ? issue.getPriorityName() : nz(issue.getPriorityId());
            case "Microsoft.VSTS.Scheduling.StoryPoints":
                // Numeric values go through toStr, so whole numbers lose their ".0" and null
                // becomes "".
                return toStr(issue.getStoryPointsCurrent());
            case "Microsoft.VSTS.Scheduling.OriginalEstimate":
                return toStr(issue.getOriginalTimeEstimateCurrent());
            case "Microsoft.VSTS.Scheduling.RemainingWork":
                return toStr(issue.getRemainingTimeEstimateCurrent());
            case "Microsoft.VSTS.Scheduling.CompletedWork":
                return toStr(issue.getTimeSpentCurrent());
            default:
                // Custom fields lookup (keys as Azure fields)
                try {
                    // Any other id is used as a key in the custom-field map. A null map, a missing
                    // key or any thrown error gives "".
                    Map<String, Object> custom = issue.getCustomFields();
                    if (custom == null) return "";
                    Object v = custom.get(fieldId);
                    return v == null ? "" : String.valueOf(v);
                } catch (Throwable t) {
                    return "";
                }
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String toStr(Double d) {
        // d % 1 == 0 detects whole numbers: 3.0 becomes "3" via longValue, while 2.5 stays "2.5".
        return d == null ? "" : (d % 1 == 0 ? String.valueOf(d.longValue()) : String.valueOf(d));
    }

    /**
     * Returns the SprintInfoBean whose id matches sprintOption in the list of the team's sprints, or null.
     * If sprintOption is "-2" it returns, starting from the first sprint, the sprint with the latest end date
     * among those already started, or null if there are no sprints.
     * @param projId "project/team" identifier
     * @param sprintOption "-2" for the last sprint, or a sprint id
     */
    public static SprintInfoBean determineTheSprintIdToBeUsed(
            String projId, String sprintOption, RestConnectionParams restConnectionParams, JiraRestService jiraRestService)
            throws IOException, HttpRequestException {

        // projId must contain a "/". The first segment is the project, the second is the team, and
        // any further segments are ignored.
        String projectId = projId.split("/")[0];
        String teamId = projId.split("/")[1];


        // The service is cast to AzureRestServiceImpl to reach its team sprint search, which is
        // called with an empty third argument.
        List<SprintInfoBean> availableSprints = ((AzureRestServiceImpl) jiraRestService)
            .getSearchSprintsByTeam(projectId, teamId,"", restConnectionParams);
        SprintInfoBean result = null;

        // If sprint is set to last
        if (sprintOption.equals(String.valueOf(Constants.LATEST_SPRINT_KEY))) {
            if (availableSprints != null && !availableSprints.isEmpty()) {
                DateTime dateOfLatestSprint = null;

                for (SprintInfoBean sprintInfoBean : availableSprints) {
                    // Both dates are read as month/day/year text, so each sprint must supply them
                    // in that form to be parsed.
                    DateTimeFormatter format = DateTimeFormat.forPattern("MM/dd/yyyy");

                    DateTime endDate = format.parseDateTime(sprintInfoBean.getEndDate());
                    DateTime startDate = format.parseDateTime(sprintInfoBean.getStartDate());

                    // The first sprint is always taken. A later one replaces the current pick only
                    // if it ends later and has already started. Example: A ends day 10; B ends day
                    // 20 and has started; C ends day 30 and starts tomorrow. The result is B. An
                    // unstarted first sprint stays the result if no started sprint ends after it.
                    if (dateOfLatestSprint == null || (dateOfLatestSprint.isBefore(endDate) && startDate.isBefore(new DateTime()))) {
                        dateOfLatestSprint = endDate;
                        result = sprintInfoBean;
                    }
                }
            }
        } else {
            // Compares each sprint's id text exactly; the first match wins, and the result stays
            // null if none matches.
            for (SprintInfoBean sprintInfoBean : availableSprints) {
                if (sprintInfoBean.getIdString().equals(sprintOption)) {
                    result = sprintInfoBean;
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Object resolveObjectStructure(Object opt, String fieldReferenceName, String fallback) {
        // keys is null for fields not listed in KNOWN_JSON_FIELD_LOOKUP_KEYS, so a map input for
        // such a field goes straight to its first value.
        List<String> keys = AzureUtil.KNOWN_JSON_FIELD_LOOKUP_KEYS.get(fieldReferenceName);

            if (opt instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) opt;
                if (keys != null) {
                    for (String key : keys) {
                        // The first listed key with a non-null value wins, so for
                        // System.AssignedTo displayName is preferred over uniqueName.
                        Object jsonVal = map.get(key);
                        if (jsonVal != null) {
                            return jsonVal;
                        }
                    }
                }
                // Fallback: first value
                return map.values().iterator().next();
            }
        // A null input gives fallback; a value that is not a Map is returned unchanged.
        return opt != null ? opt : fallback; // Fallback to the default value to avoid nulls

    }

    /**
     * Attempts to extract a human‑friendly identity/display string from an arbitrary JSON‑ish object.
     *
     * Heuristics:
     * 1. If the input looks like a JSON object ("{" ... "}") we search it (textually) for the given priority keys,
     *    returning the first string value found (or fallback if that value is empty).
     * 2. If no key is found, returns the string representation with quotes, commas, semicolons and colons
     *    replaced by spaces, cut to 128 characters.
     * 3. If the string does not look like an object, returns it unchanged.
     *
     * @param opt Object that may contain identity data (Map/POJO/toString JSON)
     * @param priorityKeys Optional list of preferred keys
     * @param fallback Value returned when raw extraction fails
     */
    public static String resolveIdentityValue(
            Object opt,
            List<String> priorityKeys,
            String fallback) {
        if (opt == null) return fallback;
        String raw = opt.toString();
        if (raw == null) return fallback;
        String trimmed = raw.trim();
        // Only text that starts with "{" and ends with "}" after trimming is searched; anything
        // else comes back untrimmed.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return raw; // Not JSON-like
        }
        if (priorityKeys != null) {
            for (String key : priorityKeys) {
                if (key == null || key.isEmpty()) continue;
                // The key is regex-quoted, and only a quoted string value is captured. With keys
                // [displayName], the text {"displayName":"X","id":7} yields "X". A number or a
                // nested object under a key does not match, so the next key is tried.
                String pattern = "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"";
                String val = matchJsonString(trimmed, pattern);
                if (val != null) {
                    // An empty string found under a key ends the search with fallback rather than
                    // trying the next key.
                    return val.isEmpty() ? fallback : val;
                }
            }
        }

        // Without a key match, quotes and separators on the untrimmed text become spaces and the
        // result is capped at 128 characters; the braces remain.
        String alt = raw.replace("\"", " ")
                .replace(",", " ")
                .replace(";", " ")
                .replace(":", " ");
        return alt.length() > 128 ? alt.substring(0, 128) : alt;
    }

    private static String matchJsonString(String json, String pattern) {
        // The pattern is compiled on every call because a new one is built for each key.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(json);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Decodes JSON backslash escapes in one left-to-right pass: a, backslash, n, b becomes a,
     * newline, b. An unknown escape keeps only the character after the backslash, and a lone
     * trailing backslash is kept as is.
     */
    private static String unescapeJsonString(String input) {
        if (input.indexOf('\\') < 0) return input; // fast path
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i + 1 >= input.length()) { // trailing backslash
                out.append('\\');
                break;
            }
            char n = input.charAt(++i);
            switch (n) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 < input.length()) {
                        String hex = input.substring(i + 1, i + 5);
                        try {
                            out.append((char) Integer.parseInt(hex, 16));
                            i += 4;
                        } catch (NumberFormatException e) {
                            out.append("\\u").append(hex);
                            i += 4;
                        }
                    } else {
                        out.append("\\u");
                    }
                }
                default -> out.append(n);
            }
        }
        return out.toString();
    }

    /**
     * Each Azure category accepts both its own name and the matching Jira category name, so
     * statuses categorized in either vocabulary fall into the same group.
     */
    public static final Map<AzureStatusCategory, Set<String>> CATEGORY_ALIASES = Map.of(
            AzureStatusCategory.NEW,
            Set.of(JiraStatusCategory.NEW.toString(), AzureStatusCategory.NEW.toString()),
            AzureStatusCategory.IN_PROGRESS,
            Set.of(JiraStatusCategory.IN_PROGRESS.toString(), AzureStatusCategory.IN_PROGRESS.toString()),
            AzureStatusCategory.DONE,
            Set.of(JiraStatusCategory.DONE.toString(), AzureStatusCategory.DONE.toString())
    );


    public static List<JiraStatusBean> getStatusesByCategory(
            AzureStatusCategory category,
            List<JiraStatusBean> allStatuses) {
        // The result keeps the order of allStatuses; statuses whose category is not among the
        // aliases are dropped.
        Set<String> aliases = CATEGORY_ALIASES.get(category);
        List<JiraStatusBean> filtered = new ArrayList<>();

        for (JiraStatusBean status : allStatuses) {
            if (aliases.contains(status.getCategory())) {
                filtered.add(status);
            }
        }
        return filtered;
    }


    public static String mapJiraToAzureStatus(String state) {
        // Converts each Jira category name into the matching Azure one; any other value, including
        // null, passes through unchanged.
        if(JiraStatusCategory.NEW.toString().equals(state))
            return AzureStatusCategory.NEW.toString();
        else if(JiraStatusCategory.IN_PROGRESS.toString().equals(state))
            return AzureStatusCategory.IN_PROGRESS.toString();
        else if(JiraStatusCategory.DONE.toString().equals(state))
            return AzureStatusCategory.DONE.toString();
        else
            return state;
    }

    /**
     * Replaces status changes labeled "unknownState&lt;currentState&gt;" with the last known state
     * seen before them ("unknown" if there is none), for both the from and to values.
     */
    public static List<JSONObject> prepareChangeHistory(List<JSONObject> items) {
       // The JSON objects are changed in place and the same list is returned. lastKnownState
       // carries across entries in list order, so a placeholder takes the latest real status seen
       // so far, even one from an earlier entry.
       String lastKnownState = "unknown";
        for (JSONObject item : items) {
            JSONArray changeItems = (JSONArray) item.get("items");
            for (int itemCounter = 0; itemCounter < changeItems.length(); itemCounter++) {
                JSONObject changeItem = changeItems.getJSONObject(itemCounter);
                String field = changeItem.getString("field");
                if("status".equals(field)) {
                    String nextValue = changeItem.getString("toString");
                    // Placeholders never update lastKnownState, so a run of them all receive the same
                    // earlier state.
                    if(nextValue.equals("unknownState<currentState>")) {
                            String stateId = null;
                            if (lastKnownState != null) {
                                nextValue = lastKnownState;
                                // Example: after a change to "Active", a placeholder gets "Active"
                                // as both toString and fromString; before any real change both
                                // become "unknown". The ids come from running that name through
                                // the Util conversions.
                                stateId =  Util.safelyObjectToString(Util.convertStringToInt(lastKnownState));
                            }
                            // from and to receive the same state, so a resolved placeholder
                            // records no visible transition.
                            changeItem.put("toString", nextValue)
                                    .put("to", stateId)
                                    .put("fromString", nextValue)
                                    .put("from", stateId);
                    } else {
                        // Only real status values move the tracker; changes to other fields are
                        // skipped entirely.
                        lastKnownState = changeItem.getString("toString");
                    }
                }
            }
        }
        return items;
    }

    public static String getEmptyValueStringForIssueField(String fld) {
        if(fld == null)
            return "N/A";
        // The identity reference names match the keys of KNOWN_JSON_FIELD_LOOKUP_KEYS, plus
        // "assignee". These get "Unassigned"; every other field, and null, gets "N/A".
        switch (fld) {
            case "assignee", "System.AssignedTo",
                 "System.CreatedBy", "System.ChangedBy", "Microsoft.VSTS.Common.ClosedBy",
                 "Microsoft.VSTS.Common.ActivatedBy", "Microsoft.VSTS.CodeReview.AcceptedBy",
                 "Microsoft.VSTS.CMMI.CalledBy", "Microsoft.VSTS.Common.ResolvedBy",
                 "Microsoft.VSTS.Common.ReviewedBy" -> {
                return "Unassigned";
            }
            default -> {
                // For other fields, return a generic placeholder
                return "N/A";
            }
        }
    }
}
