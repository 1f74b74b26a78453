/*
 * Turns one Jira issue in JSON into its current values, a time-ordered list of changelog events
 * and the values it had at creation. Each parsing constructor stores the configuration first
 * (calculation field, sprint field id, extra field ids and name, sprint fallback flag) and then
 * calls readIssue, because the reading and the changelog matching both depend on that
 * configuration. readIssue reads the current values, buildChangeLogEvents sorts the histories and
 * turns matching items into IssueChangeInfoBean events, and calculateValuesAtCreation walks those
 * events from the newest to the oldest. When a search result held only part of the changelog,
 * recalculateBasedOnCompleteChangeLog rebuilds the events and the creation values from the full
 * histories. The sprint and fix version recalculations then rework that event list in place.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Jira issue as the charts use it: its current values, the values it had when it was created
 * and its changelog as a time-ordered list of IssueChangeInfoBean events.
 *
 * The values at creation are found by undoing the changelog from the current values: the events
 * are walked from the newest to the oldest and every event puts back its old value. A value with no
 * event keeps its current value, except the sprint: without sprint events the sprint at creation is
 * the current sprint only for issues read as members of a sprint (see
 * ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint), otherwise 0.
 */
public class IssueInfoBean {

    /**
     * Used only by parseDate, to report changelog dates it cannot read.
     */
    private static final Logger log = LoggerFactory.getLogger(IssueInfoBean.class);

    /**
     * Matches "id=" only directly after "[" or ",", so keys that merely end in "id=" are skipped:
     * in "[id=5,rapidViewId=1" only group 1 = "5" is found, because "rapidViewId=" follows ","
     * with other letters before "id=".
     */
    private static final Pattern SERVER_SPRINT_ID_PATTERN = Pattern.compile("[\\[,]id=(\\d+)");

    /**
     * When this id is among the extra field ids, fix versions are tracked by name, both in the
     * current value and in the changelog events.
     */
    private static final String FIX_VERSIONS_FIELD_ID = "fixVersions";
    /**
     * The field name the changelog items use for fix versions; isExtraField compares it ignoring
     * case.
     */
    private static final String FIX_VERSIONS_CHANGELOG_FIELD = "Fix Version";

    private String id;
    private String key;
    private String summary;
    /**
     * Kept as Jira's raw text. It is also the starting value of dateWhenCurrentParentWasSet.
     */
    private String createdDate;
    private String projectName;

    private String issueTypeName;
    private String issueTypeIconUrl;
    private boolean subtask;
    /**
     * Read from the issue type. When the issue type gives no level, it is -1 for sub-tasks and 0
     * for everything else.
     */
    private int hierarchyLevel;

    private String parentKey;
    /**
     * Set by buildChangeLogEvents to the time of the last parent change, or to createdDate when
     * there is none.
     */
    private String dateWhenCurrentParentWasSet;

    private String priorityId;
    private String priorityName;

    /**
     * Holds an account id or a user key, depending on the environment (see getUserId).
     */
    private String assigneeAccountId;
    private String assigneeDisplayName;
    private String assigneeIconUrl;
    private String reporterAccountId;
    private String reporterDisplayName;

    /**
     * laneIdentifier, revisions and customFields are not filled while reading; only their setters
     * set them.
     */
    private String laneIdentifier;
    private int revisions;
    private Map<String, Object> customFields;

    /**
     * -1 means the status or type could not be read. toInt gives the same -1 for unreadable
     * changelog values.
     */
    private int statusCurrent = -1;
    private int statusAtCreation = -1;
    private int typeCurrent = -1;
    private int typeAtCreation = -1;
    /**
     * 0 when no sprint field id was given or the issue is in no sprint.
     */
    private int sprintCurrent;
    private int sprintAtCreation;

    /**
     * Null means no value. storyPoints holds whatever the configured calculation field holds.
     */
    private Double storyPointsCurrent;
    private Double storyPointsAtCreation;
    private Double originalTimeEstimateCurrent;
    private Double originalTimeEstimateAtCreation;
    private Double remainingTimeEstimateCurrent;
    private Double remainingTimeEstimateAtCreation;
    private Double timeSpentCurrent;
    private Double timeSpentAtCreation;

    /**
     * Raw values joined by ", ", or "" when there are none. The getters turn "" into the field's
     * empty value marker.
     */
    private String extraFieldCurrent;
    private String extraFieldCurrentStringValue;
    private String extraFieldAtCreation;

    /**
     * Without sprint events in the changelog the sprint at creation cannot be read from it. When
     * this is set (issues read as members of a sprint) the current sprint is taken; otherwise
     * (sub-tasks read through their parents, issues that left the sprint) it stays 0.
     */
    private boolean ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint;

    /**
     * Stays false when the issue JSON has no changelog. It becomes true once the histories reach
     * the total, or after recalculateBasedOnCompleteChangeLog.
     */
    private boolean allChangeLogReadWithIssueData;
    /**
     * Counts history entries, not items; one history can hold several items.
     */
    private int noOfChangeLogItems;

    /**
     * Configuration read during parsing; the recalculations read it again.
     */
    private CalculationFieldBean calculationFieldInfo;
    private String sprintCustomFieldId;
    private List<String> listExtraFieldIDs;
    private String extraFieldName;

    /**
     * Oldest first. buildChangeLogEvents replaces the whole list, so events that callers added are
     * lost on a rebuild.
     */
    private ArrayList<IssueChangeInfoBean> changeLogEvents = new ArrayList<>();
    private ArrayList<IssueStateBean> issueStates = new ArrayList<>();

    /**
     * Leaves every value to the setters: status and type stay -1, the lists stay empty and nothing
     * is computed.
     */
    public IssueInfoBean() {
    }

    /**
     * A Server issue of a search result, read with one extra field (the ids it may stand under and
     * its name, as the changelog names it).
     */
    public IssueInfoBean(JSONObject jsonIssue, CalculationFieldBean calculationFieldInfo, List<String> listExtraFieldIDs, String extraFieldName) {
        // Delegates as Server. No sprint field id is given, so sprintCurrent stays 0, and the flag
        // is false, so sprintAtCreation is 0 unless sprint events are found.
        this(jsonIssue, false, calculationFieldInfo, listExtraFieldIDs, extraFieldName);
    }

    public IssueInfoBean(JSONObject jsonIssue, boolean isCloudEnvironment, CalculationFieldBean calculationFieldInfo, List<String> listExtraFieldIDs, String extraFieldName) {
        // These must be stored before readIssue, which reads them while matching fields and
        // changelog items.
        this.calculationFieldInfo = calculationFieldInfo;
        this.listExtraFieldIDs = listExtraFieldIDs;
        this.extraFieldName = extraFieldName;
        readIssue(jsonIssue, isCloudEnvironment, null);
    }

    /**
     * A Server issue read with its sprint field. idEpicLink names the epic link field, whose value
     * is the parent key of an issue without a parent.
     */
    public IssueInfoBean(JSONObject jsonIssue, CalculationFieldBean calculationFieldInfo, String sprintCustomFieldId, String idEpicLink,
                         boolean ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint) {
        // Delegates as Server, with no extra field ids, so extraFieldCurrent stays "".
        this(jsonIssue, false, calculationFieldInfo, sprintCustomFieldId, idEpicLink, ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint);
    }

    public IssueInfoBean(JSONObject jsonIssue, boolean isCloudEnvironment, CalculationFieldBean calculationFieldInfo, String sprintCustomFieldId,
                         String idEpicLink, boolean ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint) {
        // Stored before readIssue, because getChangeType and calculateValuesAtCreation use them.
        this.calculationFieldInfo = calculationFieldInfo;
        this.sprintCustomFieldId = sprintCustomFieldId;
        this.ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint = ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint;
        readIssue(jsonIssue, isCloudEnvironment, idEpicLink);
    }

    /**
     * Reads a search result entry ({id, key, fields: {...}, changelog: {total, histories}}) or the
     * flat object built from a Jira expression result (the fields next to id and key).
     */
    private void readIssue(JSONObject jsonIssue, boolean isCloudEnvironment, String idEpicLink) {
        // A flat object has no "fields" entry; its own keys are then read as the fields.
        JSONObject fields = jsonIssue.optJSONObject("fields");
        if (fields == null) {
            fields = jsonIssue;
        }

        // optString with a null default gives null both for a missing key and for a JSON null.
        id = jsonIssue.optString("id", null);
        key = jsonIssue.optString("key", null);
        summary = fields.optString("summary", null);
        createdDate = fields.optString("created", null);

        JSONObject project = fields.optJSONObject("project");
        if (project != null) {
            projectName = project.optString("name", null);
        }

        JSONObject status = fields.optJSONObject("status");
        if (status != null) {
            // Jira can send the id as text such as "3" or as a number; toInt reads both and gives
            // -1 for anything else.
            statusCurrent = toInt(status.opt("id"), -1);
        }

        JSONObject issueType = fields.optJSONObject("issuetype");
        if (issueType != null) {
            typeCurrent = toInt(issueType.opt("id"), -1);
            issueTypeName = issueType.optString("name", null);
            issueTypeIconUrl = issueType.optString("iconUrl", null);
            subtask = issueType.optBoolean("subtask", false);
            // Reads subtask from the line above, so these two lines must stay in this order.
            hierarchyLevel = issueType.optInt("hierarchyLevel", subtask ? -1 : 0);
        }

        // The epic link is read only when there is no parent object and its value is a string; a
        // blank value becomes null through trimToNull.
        JSONObject parent = fields.optJSONObject("parent");
        if (parent != null) {
            parentKey = parent.optString("key", null);
        } else if (StringUtils.isNotBlank(idEpicLink) && fields.opt(idEpicLink) instanceof String) {
            parentKey = StringUtils.trimToNull(fields.getString(idEpicLink));
        }

        JSONObject priority = fields.optJSONObject("priority");
        if (priority != null) {
            priorityId = priority.optString("id", null);
            priorityName = priority.optString("name", null);
        }

        JSONObject assignee = fields.optJSONObject("assignee");
        if (assignee != null) {
            assigneeAccountId = getUserId(assignee, isCloudEnvironment);
            assigneeDisplayName = assignee.optString("displayName", null);
            JSONObject avatarUrls = assignee.optJSONObject("avatarUrls");
            // Only the 48x48 avatar is kept; it is null when the user has no avatar map.
            assigneeIconUrl = avatarUrls != null ? avatarUrls.optString("48x48", null) : null;
        }

        JSONObject reporter = fields.optJSONObject("reporter");
        if (reporter != null) {
            reporterAccountId = getUserId(reporter, isCloudEnvironment);
            reporterDisplayName = reporter.optString("displayName", null);
        }

        originalTimeEstimateCurrent = toDouble(fields.opt("timeoriginalestimate"));
        remainingTimeEstimateCurrent = toDouble(fields.opt("timeestimate"));
        timeSpentCurrent = toDouble(fields.opt("timespent"));
        // The value of the calculation field, whatever that field is.
        storyPointsCurrent = readCalculationFieldValue(fields);

        // The sprint field is read only when its id was given; otherwise sprintCurrent keeps 0.
        if (StringUtils.isNotBlank(sprintCustomFieldId)) {
            sprintCurrent = getHighestSprintIdOfFieldValue(fields.opt(sprintCustomFieldId), isCloudEnvironment);
        }

        // Must run before the changelog is undone, because calculateValuesAtCreation starts the
        // extra field from extraFieldCurrent.
        readExtraFieldCurrentValue(fields);

        List<JSONObject> histories = new ArrayList<>();
        // Without a changelog there are no events, so the creation values equal the current ones,
        // except the sprint, which follows the fallback flag.
        JSONObject changelog = jsonIssue.optJSONObject("changelog");
        if (changelog != null) {
            // Example: a total of 120 with 100 histories leaves the flag false; a missing total
            // counts as complete.
            JSONArray jsonHistories = changelog.optJSONArray("histories");
            if (jsonHistories != null) {
                for (int i = 0; i < jsonHistories.length(); i++) {
                    histories.add(jsonHistories.getJSONObject(i));
                }
            }
            // Jira cuts the changelog of a search result at maxResults; the full one is then
            // read separately and given to recalculateBasedOnCompleteChangeLog.
            allChangeLogReadWithIssueData = histories.size() >= changelog.optInt("total", histories.size());
        }
        noOfChangeLogItems = histories.size();

        // Events must exist before the undo, which walks changeLogEvents from its end.
        buildChangeLogEvents(histories);
        calculateValuesAtCreation();
    }

    /**
     * Replaces the changelog with the complete one (the histories of /issue/{key}/changelog or of
     * the bulk changelog call, each {created, items: [{field, fieldId, from, fromString, to,
     * toString}]}) and computes the values at creation again. Null lists of extra field ids and
     * name keep the ones the issue was read with.
     */
    public void recalculateBasedOnCompleteChangeLog(List<JSONObject> histories, List<String> listExtraFieldIDs, String extraFieldName) {
        // Only null keeps the old configuration; an empty list replaces it and turns off the id
        // matching.
        if (listExtraFieldIDs != null) {
            this.listExtraFieldIDs = listExtraFieldIDs;
        }
        if (extraFieldName != null) {
            this.extraFieldName = extraFieldName;
        }

        // With no histories the events become empty and the creation values fall back to the
        // current ones, yet the flag below is still set to true.
        List<JSONObject> completeHistories = histories != null ? histories : new ArrayList<>();
        noOfChangeLogItems = completeHistories.size();
        buildChangeLogEvents(completeHistories);
        calculateValuesAtCreation();
        // Set after the recalculation, whatever the histories held.
        allChangeLogReadWithIssueData = true;
    }

    /**
     * Called once sprint events of the parent were added to a sub-task's changelog: orders the
     * events by time again and undoes the sprint events from the current sprint. Because the
     * changelog now holds the parent's sprint moves, a sub-task without sprint events was created
     * in its current sprint.
     */
    public void recalculateSprintInfoBasedOnCompleteChangeLog() {
        // Sorting is needed because the parent's events are added at the end of the list, while
        // the undo walks from the newest event backwards.
        sortChangeLogEventsByTime();

        // Unlike calculateValuesAtCreation there is no fallback to 0 here. Example: current sprint
        // 7, events e1 (old "3") and e2 (old "5"): the walk takes e2 to get 5, then e1 to get 3,
        // so 3 is the sprint at creation.
        int sprint = sprintCurrent;
        for (int i = changeLogEvents.size() - 1; i >= 0; i--) {
            IssueChangeInfoBean event = changeLogEvents.get(i);
            if (event.getChangeType() == IssueChangeType.SPRINT) {
                sprint = getHighestSprintId(event.getOldValue());
            }
        }
        sprintAtCreation = sprint;
    }

    /**
     * Jira logs each fix version added or removed as its own changelog item (a name in the new or
     * in the old value). This turns the fix version events into complete values: the names the
     * issue had before and after each event, joined by ", ", and sets the fix versions at creation
     * from the current ones by undoing the events.
     */
    public void recalculateFixVersionsChangesBasedOnCompleteChangeLog() {
        // Collects every EXTRA_FIELD event, in list order. Their values are names only when the
        // events were built in fix version mode.
        List<IssueChangeInfoBean> fixVersionEvents = new ArrayList<>();
        for (IssueChangeInfoBean event : changeLogEvents) {
            if (event.getChangeType() == IssueChangeType.EXTRA_FIELD) {
                fixVersionEvents.add(event);
            }
        }

        // A LinkedHashSet keeps the order of the names and merges duplicates.
        Set<String> versions = splitNames(extraFieldCurrent);
        // Undo, newest first. Example: current "1.0, 2.0", events e1 (new "1.0"), e2 (new "2.0"),
        // e3 (old "0.9"): e3 adds 0.9, e2 removes 2.0, e1 removes 1.0, so the set at creation is
        // "0.9".
        for (int i = fixVersionEvents.size() - 1; i >= 0; i--) {
            IssueChangeInfoBean event = fixVersionEvents.get(i);
            if (StringUtils.isNotBlank(event.getNewValue())) {
                versions.remove(event.getNewValue().trim());
            }
            if (StringUtils.isNotBlank(event.getOldValue())) {
                versions.add(event.getOldValue().trim());
            }
        }
        // Overwrites the value set by calculateValuesAtCreation, so this method must run after any
        // rebuild of the events.
        extraFieldAtCreation = String.join(", ", versions);

        // Replays the events forward. In the example e1 becomes "0.9" to "0.9, 1.0", e2 becomes to
        // "0.9, 1.0, 2.0", and e3 becomes to "1.0, 2.0". Each event's values are overwritten with
        // the full joined lists.
        for (IssueChangeInfoBean event : fixVersionEvents) {
            String versionsBefore = String.join(", ", versions);
            if (StringUtils.isNotBlank(event.getOldValue())) {
                versions.remove(event.getOldValue().trim());
            }
            if (StringUtils.isNotBlank(event.getNewValue())) {
                versions.add(event.getNewValue().trim());
            }
            event.setOldValue(versionsBefore);
            event.setNewValue(String.join(", ", versions));
        }
    }

    // ---- changelog ------------------------------------------------------------------------------

    private void buildChangeLogEvents(List<JSONObject> histories) {
        // Sorts a copy, so the caller's list keeps its order. The sort is stable, and histories
        // with a missing or unreadable date go last.
        List<JSONObject> sortedHistories = new ArrayList<>(histories);
        sortedHistories.sort(Comparator.comparing((JSONObject history) -> parseDate(history.optString("created", null)),
                Comparator.nullsLast(Comparator.naturalOrder())));

        // A new list each time, so a rebuild drops any events added from outside.
        changeLogEvents = new ArrayList<>();
        // Reset to creation; each parent change below then overwrites it in time order, so the
        // last change wins.
        dateWhenCurrentParentWasSet = createdDate;

        for (JSONObject history : sortedHistories) {
            String created = history.optString("created", null);
            JSONArray items = history.optJSONArray("items");
            if (items == null) {
                continue;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Defaults to "", so the name comparisons below never meet null.
                String field = item.optString("field", "");
                String fieldId = item.optString("fieldId", "");
                // The raw value first, the text when the raw value is blank; see getItemValue.
                String oldValue = getItemValue(item, "from", "fromString");
                String newValue = getItemValue(item, "to", "toString");

                // Checked on its own, apart from the event type, so a parent change also updates
                // the date.
                if (isParentField(field, fieldId)) {
                    dateWhenCurrentParentWasSet = created;
                }

                // One item can give two events, a typed one and an EXTRA_FIELD one, when the extra
                // field is also a field that charts follow.
                IssueChangeType changeType = getChangeType(field, fieldId);
                if (changeType != null) {
                    changeLogEvents.add(new IssueChangeInfoBean(key, created, oldValue, newValue, changeType));
                }

                if (isExtraField(field, fieldId)) {
                    // In fix version mode the names are taken as they are, even when blank,
                    // instead of the ids.
                    if (isFixVersionsExtraField()) {
                        // versions are tracked by name, as the release charts name them
                        changeLogEvents.add(new IssueChangeInfoBean(key, created, item.optString("fromString", null),
                                item.optString("toString", null), IssueChangeType.EXTRA_FIELD));
                    } else {
                        changeLogEvents.add(new IssueChangeInfoBean(key, created, oldValue, newValue, IssueChangeType.EXTRA_FIELD));
                    }
                }
            }
        }
    }

    /**
     * Undoes the changelog, newest event first, starting from the current values.
     */
    private void calculateValuesAtCreation() {
        // Each value starts at its current value. Every event met replaces it with that event's
        // old value, so after the walk it holds the old value of the oldest event of its kind.
        int status = statusCurrent;
        int type = typeCurrent;
        Double storyPoints = storyPointsCurrent;
        Double originalTimeEstimate = originalTimeEstimateCurrent;
        Double remainingTimeEstimate = remainingTimeEstimateCurrent;
        Double timeSpent = timeSpentCurrent;
        String extraField = extraFieldCurrent;
        int sprint = sprintCurrent;
        boolean wasSprintChangeFound = false;

        for (int i = changeLogEvents.size() - 1; i >= 0; i--) {
            IssueChangeInfoBean event = changeLogEvents.get(i);
            String oldValue = event.getOldValue();
            switch (event.getChangeType()) {
                case STATUS:
                    // A status item's old value is the raw status id; unreadable text gives -1.
                    status = toInt(oldValue, -1);
                    break;
                case TYPE:
                    type = toInt(oldValue, -1);
                    break;
                case STORY_POINTS:
                case STORY_POINT_ESTIMATE:
                    // Both story point event kinds feed the single calculation field value.
                    storyPoints = toDouble(oldValue);
                    break;
                case ORIGINAL_TIME_ESTIMATE:
                    originalTimeEstimate = toDouble(oldValue);
                    break;
                case REMAINING_TIME_ESTIMATE:
                    remainingTimeEstimate = toDouble(oldValue);
                    break;
                case TIME_SPENT:
                    timeSpent = toDouble(oldValue);
                    break;
                case SPRINT:
                    // A sprint old value can list several sprints; the highest id is kept, and 0
                    // when there is none.
                    sprint = getHighestSprintId(oldValue);
                    wasSprintChangeFound = true;
                    break;
                case EXTRA_FIELD:
                    // A null old value becomes "", which getExtraFieldAtCreation turns into the
                    // empty value marker.
                    extraField = oldValue == null ? "" : oldValue;
                    break;
                default:
                    break;
            }
        }

        statusAtCreation = status;
        typeAtCreation = type;
        storyPointsAtCreation = storyPoints;
        originalTimeEstimateAtCreation = originalTimeEstimate;
        remainingTimeEstimateAtCreation = remainingTimeEstimate;
        timeSpentAtCreation = timeSpent;
        extraFieldAtCreation = extraField;
        // Example: current sprint 7 with no sprint events gives 7 when the flag is set and 0 when
        // it is not; an event with old value "5" gives 5 either way.
        sprintAtCreation = wasSprintChangeFound || ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint ? sprint : 0;
    }

    /**
     * The event type of a changelog item; null for items no chart follows. Story point items count
     * only for the calculation field: its id or name, or the story point field its type names.
     */
    private IssueChangeType getChangeType(String field, String fieldId) {
        // The first matching check wins, so an item that could match several kinds takes the
        // earliest one. The sprint also matches by its custom field id.
        if (isField(IssueChangeType.STATUS, field, fieldId)) {
            return IssueChangeType.STATUS;
        }
        if (isField(IssueChangeType.TYPE, field, fieldId)) {
            return IssueChangeType.TYPE;
        }
        if (isField(IssueChangeType.SPRINT, field, fieldId) || (StringUtils.isNotBlank(sprintCustomFieldId) && sprintCustomFieldId.equals(fieldId))) {
            return IssueChangeType.SPRINT;
        }
        if (isField(IssueChangeType.ORIGINAL_TIME_ESTIMATE, field, fieldId)) {
            return IssueChangeType.ORIGINAL_TIME_ESTIMATE;
        }
        if (isField(IssueChangeType.REMAINING_TIME_ESTIMATE, field, fieldId)) {
            return IssueChangeType.REMAINING_TIME_ESTIMATE;
        }
        if (isField(IssueChangeType.TIME_SPENT, field, fieldId)) {
            return IssueChangeType.TIME_SPENT;
        }

        // With no calculation field type, story point items are matched by field name only.
        if (calculationFieldInfo == null || calculationFieldInfo.getCalculationFieldType() == null) {
            if (field.equalsIgnoreCase(IssueChangeType.STORY_POINTS.toString())) {
                return IssueChangeType.STORY_POINTS;
            }
            if (field.equalsIgnoreCase(IssueChangeType.STORY_POINT_ESTIMATE.toString())) {
                return IssueChangeType.STORY_POINT_ESTIMATE;
            }
            return null;
        }

        CalculationFieldType calculationFieldType = calculationFieldInfo.getCalculationFieldType();
        // An item is the calculation field when its id matches, when its name matches, or when it
        // is the story point field that the configured type names.
        boolean isCalculationField = (StringUtils.isNotBlank(fieldId) && fieldId.equals(calculationFieldInfo.getCalculationFieldId()))
                || (StringUtils.isNotBlank(calculationFieldInfo.getCalculationFieldName()) && field.equalsIgnoreCase(calculationFieldInfo.getCalculationFieldName()))
                || (calculationFieldType == CalculationFieldType.STORY_POINTS && field.equalsIgnoreCase(IssueChangeType.STORY_POINTS.toString()))
                || (calculationFieldType == CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN && field.equalsIgnoreCase(IssueChangeType.STORY_POINT_ESTIMATE.toString()));
        if (!isCalculationField) {
            return null;
        }
        // The event kind follows the configured type, not which test matched. Every type except
        // STORY_POINT_ESTIMATE_NEXT_GEN gives STORY_POINTS.
        return calculationFieldType == CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN ? IssueChangeType.STORY_POINT_ESTIMATE : IssueChangeType.STORY_POINTS;
    }

    /**
     * Compares both the item's name and its id, ignoring case, with the text of the change type.
     */
    private static boolean isField(IssueChangeType changeType, String field, String fieldId) {
        return field.equalsIgnoreCase(changeType.toString()) || fieldId.equalsIgnoreCase(changeType.toString());
    }

    /**
     * A parent change can appear under three names: the PARENT type text,
     * "IssueParentAssociation", or the field id "parent".
     */
    private static boolean isParentField(String field, String fieldId) {
        return field.equalsIgnoreCase(IssueChangeType.PARENT.toString()) || field.equals("IssueParentAssociation") || fieldId.equals("parent");
    }

    /**
     * Configured ids match the item's id exactly or its name ignoring case, and blank ids are
     * skipped. After that come the fix version changelog name and the configured extra field name.
     */
    private boolean isExtraField(String field, String fieldId) {
        if (listExtraFieldIDs != null) {
            for (String extraFieldId : listExtraFieldIDs) {
                if (StringUtils.isNotBlank(extraFieldId) && (extraFieldId.equals(fieldId) || extraFieldId.equalsIgnoreCase(field))) {
                    return true;
                }
            }
        }
        if (isFixVersionsExtraField() && field.equalsIgnoreCase(FIX_VERSIONS_CHANGELOG_FIELD)) {
            return true;
        }
        return StringUtils.isNotBlank(extraFieldName) && extraFieldName.equalsIgnoreCase(field);
    }

    private boolean isFixVersionsExtraField() {
        // Fix version mode is on wherever "fixVersions" appears in the list, even when it is not
        // the first id.
        return listExtraFieldIDs != null && listExtraFieldIDs.contains(FIX_VERSIONS_FIELD_ID);
    }

    /**
     * The raw value of a changelog item (ids for statuses, types, sprints, options, users), or its
     * text when the raw value is empty (numbers of custom fields).
     */
    private static String getItemValue(JSONObject item, String rawKey, String textKey) {
        // A JSON null gives the null default. Blank text becomes null, so events never carry blank
        // values.
        String value = item.optString(rawKey, null);
        if (StringUtils.isBlank(value)) {
            value = item.optString(textKey, null);
        }
        return StringUtils.isBlank(value) ? null : value;
    }

    private void sortChangeLogEventsByTime() {
        // List.sort is stable, so events with equal times keep their order.
        changeLogEvents.sort(Comparator.comparing(IssueChangeInfoBean::getChangeTime));
    }

    // ---- field values ---------------------------------------------------------------------------

    private Double readCalculationFieldValue(JSONObject fields) {
        // Null when no calculation field is set, when its id is blank, or when it lists several
        // ids separated by commas, since no single field can then be read.
        if (calculationFieldInfo == null) {
            return null;
        }
        String calculationFieldId = calculationFieldInfo.getCalculationFieldId();
        if (StringUtils.isBlank(calculationFieldId) || calculationFieldId.contains(",")) {
            return null;
        }

        Object value = fields.opt(calculationFieldId);
        // Object values give their "rating" when present, else their "value".
        if (value instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) value;
            value = jsonValue.has("rating") ? jsonValue.opt("rating") : jsonValue.opt("value");
        }
        Double result = toDouble(value);
        // The satisfaction conversion is tried only on text that is not a number; a null rating
        // stays null.
        if (result == null && value instanceof String && calculationFieldInfo.getCalculationFieldType() == CalculationFieldType.SATISFACTION_FIELD) {
            Integer rating = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform((String) value);
            result = rating != null ? rating.doubleValue() : null;
        }
        return result;
    }

    /**
     * The extra field is the first of its ids the issue has a value for. Its value is the raw one
     * (option, user, priority or version id, or the text), fix versions by name; several values are
     * joined by ", ".
     */
    private void readExtraFieldCurrentValue(JSONObject fields) {
        // Reset first, so an issue without any of the fields ends with "" and the getters give the
        // empty value marker.
        extraFieldCurrent = "";
        extraFieldCurrentStringValue = "";
        if (listExtraFieldIDs == null) {
            return;
        }
        // The first id that has a non-null value wins. An empty array still wins and leaves both
        // values "".
        for (String extraFieldId : listExtraFieldIDs) {
            if (StringUtils.isBlank(extraFieldId) || !fields.has(extraFieldId) || fields.isNull(extraFieldId)) {
                continue;
            }
            Object value = fields.get(extraFieldId);
            // Only the fixVersions id is read by name; every other field keeps its raw id.
            boolean byName = FIX_VERSIONS_FIELD_ID.equals(extraFieldId);
            List<String> rawValues = new ArrayList<>();
            List<String> textValues = new ArrayList<>();
            if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                for (int i = 0; i < values.length(); i++) {
                    addFieldValue(values.opt(i), byName, rawValues, textValues);
                }
            } else {
                addFieldValue(value, byName, rawValues, textValues);
            }
            extraFieldCurrent = String.join(", ", rawValues);
            extraFieldCurrentStringValue = String.join(", ", textValues);
            return;
        }
    }

    /**
     * Objects without any of the raw keys are skipped completely. Plain values add their text to
     * both lists.
     */
    private static void addFieldValue(Object value, boolean byName, List<String> rawValues, List<String> textValues) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) value;
            // Example: {id "10001", name "1.0"} under fixVersions gives raw "1.0"; under another
            // field it gives raw "10001" and text "1.0".
            String raw = byName ? firstPresent(jsonValue, "name") : firstPresent(jsonValue, "accountId", "id", "key", "name", "value");
            String text = firstPresent(jsonValue, "displayName", "name", "value", "title", "key", "id");
            if (raw != null) {
                rawValues.add(raw);
                textValues.add(text != null ? text : raw);
            }
        } else {
            rawValues.add(value.toString());
            textValues.add(value.toString());
        }
    }

    /**
     * Blank values are passed over; the result is null when no key has a value.
     */
    private static String firstPresent(JSONObject json, String... keys) {
        for (String k : keys) {
            String value = json.optString(k, null);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A user's id: the account id on cloud, the user key (or name) on Server.
     */
    private static String getUserId(JSONObject user, boolean isCloudEnvironment) {
        // The same keys are tried in a different order: account id first on cloud, user key first
        // on Server.
        return isCloudEnvironment ? firstPresent(user, "accountId", "key", "name") : firstPresent(user, "key", "name", "accountId");
    }

    /**
     * The highest sprint id of the sprint field: on cloud an array of sprint objects, on Server an
     * array of texts such as "...Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint 1,...]".
     * 0 when the issue is in no sprint.
     */
    private static int getHighestSprintIdOfFieldValue(Object sprintFieldValue, boolean isCloudEnvironment) {
        // Anything that is not an array, including null, gives 0. On cloud, text entries are
        // ignored.
        int result = 0;
        if (!(sprintFieldValue instanceof JSONArray)) {
            return result;
        }
        JSONArray sprints = (JSONArray) sprintFieldValue;
        for (int i = 0; i < sprints.length(); i++) {
            Object sprint = sprints.opt(i);
            if (sprint instanceof JSONObject) {
                result = Math.max(result, toInt(((JSONObject) sprint).opt("id"), 0));
            } else if (sprint instanceof String && !isCloudEnvironment) {
                Matcher matcher = SERVER_SPRINT_ID_PATTERN.matcher((String) sprint);
                if (matcher.find()) {
                    // Example: "...Sprint@1a2b[id=5,rapidViewId=1,...]" gives 5; text without a
                    // match adds nothing.
                    result = Math.max(result, NumberUtils.toInt(matcher.group(1), 0));
                }
            } else if (sprint instanceof Number) {
                result = Math.max(result, ((Number) sprint).intValue());
            }
        }
        return result;
    }

    /**
     * The highest id of a sprint changelog value such as "5, 7"; 0 for none.
     */
    private static int getHighestSprintId(String sprintIds) {
        // Ids that are not numbers count as 0, so text with no ids gives 0.
        int result = 0;
        for (String sprintId : JiraUtil.getSprintIDsAsStringArray(sprintIds)) {
            result = Math.max(result, NumberUtils.toInt(sprintId, 0));
        }
        return result;
    }

    /**
     * Splits on commas, trims each name and skips blank ones, so a name that holds a comma is
     * split in two.
     */
    private static Set<String> splitNames(String names) {
        Set<String> result = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(names)) {
            for (String name : names.split(",")) {
                if (StringUtils.isNotBlank(name)) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    /**
     * Brackets are removed and spaces trimmed: "[ 12 ]" gives 12. Numbers are cut to int, and
     * other text gives defaultValue.
     */
    private static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            return NumberUtils.toInt(((String) value).replaceAll("[\\[\\]]", "").trim(), defaultValue);
        }
        return defaultValue;
    }

    /**
     * Numbers pass through as they are, text is parsed when NumberUtils accepts it, and anything
     * else gives null.
     */
    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String && NumberUtils.isCreatable(((String) value).trim())) {
            return Double.valueOf(((String) value).trim());
        }
        return null;
    }

    /**
     * Unreadable dates are logged and give null, which buildChangeLogEvents sorts last.
     */
    private static DateTime parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new DateTime(date);
        } catch (IllegalArgumentException e) {
            log.warn("Could not read the changelog date '{}'", date);
            return null;
        }
    }

    // ---- getters and setters --------------------------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getIssueTypeName() {
        return issueTypeName;
    }

    public void setIssueTypeName(String issueTypeName) {
        this.issueTypeName = issueTypeName;
    }

    public void setIssueTypeIconUrl(String issueTypeIconUrl) {
        this.issueTypeIconUrl = issueTypeIconUrl;
    }

    public boolean isSubTask() {
        return subtask;
    }

    public void setSubtask(boolean subtask) {
        this.subtask = subtask;
    }

    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    public void setHierarchyLevel(int hierarchyLevel) {
        this.hierarchyLevel = hierarchyLevel;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    /**
     * When the issue got its current parent: the time of its last parent change, else its creation.
     */
    public String getDateWhenCurrentParentWasSet() {
        return dateWhenCurrentParentWasSet;
    }

    public String getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public String getAssigneeAccountId() {
        return assigneeAccountId;
    }

    public void setAssigneeAccountId(String assigneeAccountId) {
        this.assigneeAccountId = assigneeAccountId;
    }

    public String getAssigneeDisplayName() {
        return assigneeDisplayName;
    }

    public void setAssigneeDisplayName(String assigneeDisplayName) {
        this.assigneeDisplayName = assigneeDisplayName;
    }

    public void setAssigneeIconUrl(String assigneeIconUrl) {
        this.assigneeIconUrl = assigneeIconUrl;
    }

    public String getReporterAccountId() {
        return reporterAccountId;
    }

    public void setReporterAccountId(String reporterAccountId) {
        this.reporterAccountId = reporterAccountId;
    }

    public String getReporterDisplayName() {
        return reporterDisplayName;
    }

    public void setReporterDisplayName(String reporterDisplayName) {
        this.reporterDisplayName = reporterDisplayName;
    }

    public String getLaneIdentifier() {
        return laneIdentifier;
    }

    public void setLaneIdentifier(String laneIdentifier) {
        this.laneIdentifier = laneIdentifier;
    }

    public int getRevisions() {
        return revisions;
    }

    public void setRevisions(int revisions) {
        this.revisions = revisions;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    public int getStatusCurrent() {
        return statusCurrent;
    }

    /**
     * Setting current values does not recompute the creation values; only the recalculation
     * methods do that.
     */
    public void setStatusCurrent(int statusCurrent) {
        this.statusCurrent = statusCurrent;
    }

    public int getStatusAtCreation() {
        return statusAtCreation;
    }

    public void setStatusAtCreation(int statusAtCreation) {
        this.statusAtCreation = statusAtCreation;
    }

    public void setTypeCurrent(int typeCurrent) {
        this.typeCurrent = typeCurrent;
    }

    public int getTypeAtCreation() {
        return typeAtCreation;
    }

    public void setSprintCurrent(int sprintCurrent) {
        this.sprintCurrent = sprintCurrent;
    }

    public int getSprintAtCreation() {
        return sprintAtCreation;
    }

    public void setSprintAtCreation(int sprintAtCreation) {
        this.sprintAtCreation = sprintAtCreation;
    }

    /**
     * Only later recalculations see the new flag; values already computed keep what they were.
     */
    public void setHowWasIfSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint(boolean ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint) {
        this.ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint = ifSprintAtCreationWasNotFoundConsiderItPartOfCurrentSprint;
    }

    public Double getStoryPointsCurrent() {
        return storyPointsCurrent;
    }

    public void setStoryPointsCurrent(Double storyPointsCurrent) {
        this.storyPointsCurrent = storyPointsCurrent;
    }

    /**
     * The value the calculation field had at creation; null when it had none.
     */
    public Double getStoryPointsAtCreationBasedOnCalculationField() {
        return storyPointsAtCreation;
    }

    public void setStoryPointsAtCreation(Double storyPointsAtCreation) {
        this.storyPointsAtCreation = storyPointsAtCreation;
    }

    public Double getOriginalTimeEstimateCurrent() {
        return originalTimeEstimateCurrent;
    }

    public void setOriginalTimeEstimateCurrent(Double originalTimeEstimateCurrent) {
        this.originalTimeEstimateCurrent = originalTimeEstimateCurrent;
    }

    public Double getOriginalTimeEstimateAtCreation() {
        return originalTimeEstimateAtCreation;
    }

    public void setOriginalTimeEstimateAtCreation(Double originalTimeEstimateAtCreation) {
        this.originalTimeEstimateAtCreation = originalTimeEstimateAtCreation;
    }

    public Double getRemainingTimeEstimateCurrent() {
        return remainingTimeEstimateCurrent;
    }

    public void setRemainingTimeEstimateCurrent(Double remainingTimeEstimateCurrent) {
        this.remainingTimeEstimateCurrent = remainingTimeEstimateCurrent;
    }

    public Double getRemainingTimeEstimateAtCreation() {
        return remainingTimeEstimateAtCreation;
    }

    public void setRemainingTimeEstimateAtCreation(Double remainingTimeEstimateAtCreation) {
        this.remainingTimeEstimateAtCreation = remainingTimeEstimateAtCreation;
    }

    public Double getTimeSpentCurrent() {
        return timeSpentCurrent;
    }

    public void setTimeSpentCurrent(Double timeSpentCurrent) {
        this.timeSpentCurrent = timeSpentCurrent;
    }

    public Double getTimeSpentAtCreation() {
        return timeSpentAtCreation;
    }

    public void setTimeSpentAtCreation(Double timeSpentAtCreation) {
        this.timeSpentAtCreation = timeSpentAtCreation;
    }

    /**
     * The current value of the extra field; the empty value marker of the field when it has none,
     * the same marker IssueStateBean.getCustomValue gives.
     */
    public String getExtraFieldCurrent(String extraFieldId) {
        return StringUtils.isBlank(extraFieldCurrent) ? JiraUtil.getEmptyValueStringForIssueField(extraFieldId) : extraFieldCurrent;
    }

    public void setExtraFieldCurrent(String extraFieldCurrent) {
        this.extraFieldCurrent = extraFieldCurrent;
    }

    /**
     * The current value of the extra field as text (names instead of ids).
     */
    public String getExtraFieldCurrentStringValue(String extraFieldId) {
        return StringUtils.isBlank(extraFieldCurrentStringValue) ? JiraUtil.getEmptyValueStringForIssueField(extraFieldId) : extraFieldCurrentStringValue;
    }

    public void setExtraFieldCurrentStringValue(String extraFieldCurrentStringValue) {
        this.extraFieldCurrentStringValue = extraFieldCurrentStringValue;
    }

    /**
     * Blank gives the field's empty value marker, as the current value getters do.
     */
    public String getExtraFieldAtCreation(String extraFieldId) {
        return StringUtils.isBlank(extraFieldAtCreation) ? JiraUtil.getEmptyValueStringForIssueField(extraFieldId) : extraFieldAtCreation;
    }

    public void setExtraFieldAtCreation(String extraFieldAtCreation) {
        this.extraFieldAtCreation = extraFieldAtCreation;
    }

    /**
     * Does not reread storyPointsCurrent. It only changes how later changelog rebuilds match story
     * point items.
     */
    public void setCalculationFieldInfo(CalculationFieldBean calculationFieldInfo) {
        this.calculationFieldInfo = calculationFieldInfo;
    }

    public boolean wasAllChangeLogReadWithIssueData() {
        return allChangeLogReadWithIssueData;
    }

    /**
     * Changes the flag only; it does not read or rebuild any changelog.
     */
    public void setAllChangeLogReadWithIssueData(boolean allChangeLogReadWithIssueData) {
        this.allChangeLogReadWithIssueData = allChangeLogReadWithIssueData;
    }

    public void setNoOfChangeLogItems(int noOfChangeLogItems) {
        this.noOfChangeLogItems = noOfChangeLogItems;
    }

    /**
     * The changelog events, oldest first. This is the issue's own list: events added to it stay.
     */
    public ArrayList<IssueChangeInfoBean> getChangeLogEvents() {
        return changeLogEvents;
    }

    /**
     * Later recalculations sort, walk and overwrite events in this list.
     */
    public void setChangeLogEvents(ArrayList<IssueChangeInfoBean> changeLogEvents) {
        this.changeLogEvents = changeLogEvents;
    }

    /**
     * Not filled while reading; callers fill and change this list.
     */
    public ArrayList<IssueStateBean> getIssueStates() {
        return issueStates;
    }

    public void setIssueStates(ArrayList<IssueStateBean> issueStates) {
        this.issueStates = issueStates;
    }
}
