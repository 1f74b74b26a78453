/*
 * JUnit 5 tests of IssueInfoBean built from one issue of a Jira Server search response in JSON.
 * The helpers item(), history() and serverIssue() assemble the fields and the changelog. Each test
 * then reads back the current values, the values at creation found by undoing the changelog, and
 * the list of followed change events. Whether the bean saw the whole log depends on the
 * changelog's total against the number of histories given; a cut log is completed later through
 * recalculateBasedOnCompleteChangeLog. Two tests cover the later steps that redo sprint and
 * fix-version information once the full change list is known.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The values at creation and the event list an issue rebuilds from its changelog.
 */
class IssueInfoBeanTest {

    /**
     * Custom field ids of the sprint and story points fields. The bean learns them through its
     * constructor and storyPoints(), and serverIssue() stores the current values under these keys.
     */
    private static final String SPRINT_FIELD = "customfield_10010";
    private static final String STORY_POINTS_FIELD = "customfield_10002";

    private static JSONObject item(String field, String from, String fromString, String to, String toString) {
        // Null arguments become JSONObject.NULL because org.json's put removes the key for a Java
        // null, whereas a changelog item keeps the key with a JSON null.
        return new JSONObject().put("field", field)
                .put("from", from == null ? JSONObject.NULL : from).put("fromString", fromString == null ? JSONObject.NULL : fromString)
                .put("to", to == null ? JSONObject.NULL : to).put("toString", toString == null ? JSONObject.NULL : toString);
    }

    private static JSONObject history(String created, JSONObject... items) {
        return new JSONObject().put("created", created).put("items", new JSONArray(items));
    }

    /** A Server search entry: now Done (3), 8 story points, in sprints 5 and 7. */
    private static JSONObject serverIssue(int total, JSONObject... histories) {
        // The status, type id, story points and sprints here are the current values that the
        // changelog is undone from; the tests expect sprint 7, the second entry, as the current
        // sprint.
        JSONObject fields = new JSONObject()
                .put("created", "2024-01-01T09:00:00.000+0000")
                .put("summary", "An issue")
                .put("status", new JSONObject().put("id", "3"))
                .put("issuetype", new JSONObject().put("id", "10001").put("name", "Story").put("subtask", false))
                .put(STORY_POINTS_FIELD, 8.0)
                .put(SPRINT_FIELD, new JSONArray()
                        .put("com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint 1,startDate=2024-01-01T00:00:00.000Z]")
                        .put("com.atlassian.greenhopper.service.sprint.Sprint@3c4d[id=7,rapidViewId=1,state=ACTIVE,name=Sprint 2,startDate=2024-01-15T00:00:00.000Z]"));
        // total is what the response claims; a total larger than the number of histories passed
        // makes the changelog look cut.
        JSONObject changelog = new JSONObject().put("startAt", 0).put("total", total).put("histories", new JSONArray(histories));
        return new JSONObject().put("id", "10100").put("key", "P-1").put("fields", fields).put("changelog", changelog);
    }

    private static CalculationFieldBean storyPoints() {
        return new CalculationFieldBean(STORY_POINTS_FIELD, CalculationFieldType.STORY_POINTS);
    }

    // listed out of time order on purpose
    private static final JSONObject[] HISTORIES = {
            history("2024-01-04T10:00:00.000+0000", item("status", "2", "In Progress", "3", "Done")),
            history("2024-01-02T10:00:00.000+0000", item("status", "1", "To Do", "2", "In Progress"), item("Sprint", "", "", "5", "Sprint 1")),
            history("2024-01-03T10:00:00.000+0000", item("Story Points", null, "3", null, "5"), item("labels", null, "", null, "x")),
            history("2024-01-16T10:00:00.000+0000", item("Story Points", null, "5", null, "8"), item("Sprint", "5", "Sprint 1", "5, 7", "Sprint 1, Sprint 2")),
    };

    @Test
    void undoesTheChangelogToTheValuesAtCreation() {
        // total 4 matches the four histories, so the whole changelog is read. The last argument
        // true is the case the sprint test below contrasts with false.
        IssueInfoBean issue = new IssueInfoBean(serverIssue(4, HISTORIES), storyPoints(), SPRINT_FIELD, null, true);

        assertEquals(3, issue.getStatusCurrent());
        // Status at creation is 1: undoing the change to Done (3 back to 2) and then the change to
        // In Progress (2 back to 1), newest first despite the list order.
        assertEquals(1, issue.getStatusAtCreation());
        assertEquals(8.0, issue.getStoryPointsCurrent());
        // Story points 8 go back through 5 to 3 as the two Story Points items are undone.
        assertEquals(3.0, issue.getStoryPointsAtCreationBasedOnCalculationField());
        assertEquals(10001, issue.getTypeAtCreation());
        // created outside any sprint
        assertEquals(0, issue.getSprintAtCreation());
        // The fields hold no original estimate, so its value at creation is null.
        assertNull(issue.getOriginalTimeEstimateAtCreation());
        assertTrue(issue.wasAllChangeLogReadWithIssueData());
    }

    @Test
    void listsTheFollowedChangesOldestFirst() {
        IssueInfoBean issue = new IssueInfoBean(serverIssue(4, HISTORIES), storyPoints(), SPRINT_FIELD, null, true);

        List<IssueChangeType> types = new ArrayList<>();
        List<String> newValues = new ArrayList<>();
        for (IssueChangeInfoBean event : issue.getChangeLogEvents()) {
            types.add(event.getChangeType());
            newValues.add(event.getNewValue());
        }
        // the labels item is not followed
        assertEquals(List.of(IssueChangeType.STATUS, IssueChangeType.SPRINT, IssueChangeType.STORY_POINTS,
                IssueChangeType.STATUS, IssueChangeType.STORY_POINTS, IssueChangeType.SPRINT), types);
        // raw values (status and sprint ids), the text where the raw value is empty (numbers)
        assertEquals(List.of("2", "5", "5", "3", "8", "5, 7"), newValues);
        // The old value is also the raw status id, not the status name.
        assertEquals("1", issue.getChangeLogEvents().get(0).getOldValue());
        // The first two events come from one history and share a time stamp; adding 1 ms turns the
        // check into "not after" rather than strictly before.
        assertTrue(issue.getChangeLogEvents().get(0).getChangeTime().isBefore(issue.getChangeLogEvents().get(1).getChangeTime().plusMillis(1)));
    }

    @Test
    void aCutChangelogIsReplacedByTheCompleteOne() {
        // total 9 with only the last history makes the changelog cut, so the values at creation
        // come from that history alone.
        IssueInfoBean issue = new IssueInfoBean(serverIssue(9, HISTORIES[3]), storyPoints(), SPRINT_FIELD, null, true);

        assertFalse(issue.wasAllChangeLogReadWithIssueData());
        // The cut log has no status item, so the current status 3 stands, and story points are
        // undone only from 8 to 5.
        assertEquals(3, issue.getStatusAtCreation());
        assertEquals(5.0, issue.getStoryPointsAtCreationBasedOnCalculationField());

        // Given all four histories, unsorted, the bean reaches the same values and the same six
        // events as a full read.
        issue.recalculateBasedOnCompleteChangeLog(List.of(HISTORIES), null, null);

        assertTrue(issue.wasAllChangeLogReadWithIssueData());
        assertEquals(1, issue.getStatusAtCreation());
        assertEquals(3.0, issue.getStoryPointsAtCreationBasedOnCalculationField());
        assertEquals(6, issue.getChangeLogEvents().size());
    }

    @Test
    void withoutSprintChangesTheSprintAtCreationIsTheCurrentOneOnlyForIssuesReadFromTheSprint() {
        JSONObject noSprintChanges = history("2024-01-04T10:00:00.000+0000", item("status", "1", "To Do", "3", "Done"));

        // With the last constructor argument true, the current sprint 7 becomes the sprint at
        // creation; with false it is 0.
        assertEquals(7, new IssueInfoBean(serverIssue(1, noSprintChanges), storyPoints(), SPRINT_FIELD, null, true).getSprintAtCreation());

        IssueInfoBean subtask = new IssueInfoBean(serverIssue(1, noSprintChanges), storyPoints(), SPRINT_FIELD, null, false);
        assertEquals(0, subtask.getSprintAtCreation());

        // the parent's sprint move, copied to the sub-task after the fact, is undone from the current sprint
        subtask.getChangeLogEvents().add(new IssueChangeInfoBean("P-0", "2024-01-02T10:00:00.000+0000", "5", "5, 7", IssueChangeType.SPRINT));
        // Undoing the move from "5" to "5, 7" on the current sprint 7 leaves 5.
        subtask.recalculateSprintInfoBasedOnCompleteChangeLog();
        assertEquals(5, subtask.getSprintAtCreation());
        // The added event went in last, after the status change, yet ends up first, so the
        // recalculation orders the events by time.
        assertEquals(IssueChangeType.SPRINT, subtask.getChangeLogEvents().get(0).getChangeType());

        IssueInfoBean subtaskCreatedInTheSprint = new IssueInfoBean(serverIssue(1, noSprintChanges), storyPoints(), SPRINT_FIELD, null, false);
        // With no sprint events, the recalculation gives the current sprint 7, unlike the 0 from
        // the constructor.
        subtaskCreatedInTheSprint.recalculateSprintInfoBasedOnCompleteChangeLog();
        assertEquals(7, subtaskCreatedInTheSprint.getSprintAtCreation());
    }

    @Test
    void fixVersionChangesBecomeCompleteValues() {
        // Each Fix Version item adds or removes one version by id: add 1.0, add 2.0, then remove
        // 1.0.
        JSONObject issueJson = serverIssue(3,
                history("2024-01-02T10:00:00.000+0000", item("Fix Version", null, null, "101", "1.0")),
                history("2024-01-03T10:00:00.000+0000", item("Fix Version", null, null, "102", "2.0")),
                history("2024-01-04T10:00:00.000+0000", item("Fix Version", "101", "1.0", null, null)));
        issueJson.getJSONObject("fields").put("fixVersions", new JSONArray().put(new JSONObject().put("id", "102").put("name", "2.0")));

        // This four-argument constructor takes the extra fields to follow and a name for them.
        IssueInfoBean issue = new IssueInfoBean(issueJson, storyPoints(), List.of("fixVersions"), "Fix versions");
        // Turns the single add and remove items into events that hold the complete version list
        // before and after.
        issue.recalculateFixVersionsChangesBasedOnCompleteChangeLog();

        assertEquals("2.0", issue.getExtraFieldCurrent("fixVersions"));
        // Undoing all three changes leaves no version, which is reported as N/A.
        assertEquals("N/A", issue.getExtraFieldAtCreation("fixVersions"));
        List<String> values = new ArrayList<>();
        for (IssueChangeInfoBean event : issue.getChangeLogEvents()) {
            if (event.getChangeType() == IssueChangeType.EXTRA_FIELD) {
                values.add(event.getOldValue() + " -> " + event.getNewValue());
            }
        }
        // Each event's new list is the next event's old one: first 1.0, then 1.0, 2.0, then 2.0.
        assertEquals(List.of(" -> 1.0", "1.0 -> 1.0, 2.0", "1.0, 2.0 -> 2.0"), values);
    }
}
