/*
 * Checks the edit-screen look-ups on one licensed host that start builds once from the lookups
 * data and stop closes after all tests. call runs an operation as dora with the common Jira
 * parameters; operations run as tasks put their list under result.executionResult, read by
 * taskList, while plain look-ups put their answer directly under result. values pulls one member
 * from each array element as a string and keeps the array order, so the assertions check order as
 * well as content.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J19-J29: the look-ups of the gadget edit screens, through the real servlet, on standin/lookups.json. */
class LookupJobsTest {

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("lookups", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * nameValues must be pairs of name and value; an odd count makes jiraParams read past the
     * array end.
     */
    private static JSONObject call(String operation, String... nameValues) throws Exception {
        return jira.call("dora", operation, params(nameValues));
    }

    private static Map<String, String> params(String... nameValues) {
        return jira.jiraParams(nameValues);
    }

    /** The list a task operation run with executeSync=true computed. */
    private static JSONArray taskList(JSONObject answer) {
        // Throws if executionResult is missing or not an array, so a task that failed shows here
        // as an exception.
        return answer.getJSONObject("result").getJSONArray("executionResult");
    }

    private static List<String> values(JSONArray array, String member) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // String.valueOf turns numeric ids into text, so they compare against strings such as
            // "1".
            values.add(String.valueOf(array.getJSONObject(i).get(member)));
        }
        return values;
    }

    @Test
    void agileBoards() throws Exception {
        JSONArray scrum = taskList(call("ws-op-get-agile-boards-server", "onlyScrumBoards", "true"));
        assertEquals(List.of("Alpha scrum", "Beta scrum"), values(scrum, "name"));
        // The lower-case term finds the boards named Alpha, so the match ignores case here; boards
        // 1 and 2 both match.
        JSONArray alpha = taskList(call("ws-op-get-agile-boards-server", "searchTerm", "alpha"));
        assertEquals(List.of("1", "2"), values(alpha, "id"));
    }

    @Test
    void sprintsOfBoardWithoutFutureOnesThenWithThem() throws Exception {
        // Without includeFutureSprints only the closed and the active sprint come back, in that
        // order.
        JSONArray sprints = taskList(call("ws-op-get-sprints-for-board", "boardId", "1"));
        assertEquals(List.of("Alpha Sprint 1", "Alpha Sprint 2"), values(sprints, "name"));
        assertEquals(List.of("closed", "active"), values(sprints, "state"));
        // at once after the request without them: a task of its own, not the finished one above
        JSONArray withFuture = taskList(call("ws-op-get-sprints-for-board", "boardId", "1", "includeFutureSprints", "true"));
        assertEquals(List.of("closed", "active", "future"), values(withFuture, "state"));
    }

    @Test
    void quickFiltersOfBoard() throws Exception {
        // Ids and names keep the board's order, 7 before 8.
        JSONArray filters = taskList(call("ws-op-get-quick-filters-for-board", "boardId", "1"));
        assertEquals(List.of("7", "8"), values(filters, "id"));
        assertEquals(List.of("Only stories", "Epics"), values(filters, "name"));
    }

    @Test
    void statusesUniqueByNamePreferredFirst() throws Exception {
        // One entry per name; for Done, the third, the id kept is 10002.
        JSONArray all = taskList(call("ws-op-get-all-jira-statuses"));
        assertEquals(List.of("To Do", "In Progress", "Done", "Shipped"), values(all, "name"));
        assertEquals("10002", values(all, "id").get(2));
        JSONArray preferred = taskList(call("ws-op-get-all-jira-statuses", "preferredStatusIds", "10005"));
        // Naming 10005 as preferred puts it first and changes the ids chosen: the third entry is 3
        // here against 10002 without a preference.
        assertEquals(List.of("10005", "10000", "3", "10006"), values(preferred, "id"));
    }

    @Test
    void numericFieldsSortedByName() throws Exception {
        // Type 0 gives the numeric fields; only the first four names are checked for their sorted
        // order, and of the three custom ids only customfield_10101 is among the results.
        JSONArray fields = taskList(call("ws-op-get-available-fields", "fieldTypesToRetrieve", "0"));
        List<String> ids = values(fields, "id");
        assertEquals(List.of("Business Value", "Original Estimate", "Remaining Estimate", "Story Points"), values(fields, "name").subList(0, 4));
        assertTrue(ids.contains("customfield_10101") && !ids.contains("customfield_10106") && !ids.contains("customfield_10100"));
    }

    @Test
    void epicAndInitiativePicker() throws Exception {
        // Issue search answers directly under result, not as a task; the term pay matches the
        // summary Pay by card.
        assertEquals(List.of("ALPHA-2"), values(call("ws-op-search-issues", "searchTerm", "pay").getJSONArray("result"), "key"));
        // Without a term every searchable issue comes back, here ALPHA-1 and ALPHA-2.
        assertEquals(List.of("ALPHA-1", "ALPHA-2"), values(call("ws-op-search-issues").getJSONArray("result"), "key"));
        assertEquals(List.of("Grow revenue"), values(call("ws-op-search-issues", "initiatives", "true").getJSONArray("result"), "summary"));
        // The epics list holds an empty entry and a trailing space and is still answered without
        // error.
        assertEquals(List.of("Checkout epic", "Pay by card"),
                values(call("ws-op-search-issues", "epics", "ALPHA-1,,ALPHA-3 ").getJSONArray("result"), "summary"));
    }

    @Test
    void projects() throws Exception {
        assertEquals(List.of("ALPHA", "BETA"), values(call("ws-op-search-projects").getJSONArray("result"), "key"));
        assertEquals("Beta Portal", call("ws-op-get-project-by-id", "projectId", "10001").getJSONObject("result").getString("name"));
    }

    @Test
    void versions() throws Exception {
        // The term 1. matches 1.0 and 1.1 but not 2.0.
        JSONArray matching = call("ws-op-get-project-versions", "projectId", "10000", "searchTerm", "1.").getJSONArray("result");
        assertEquals(List.of("1.0", "1.1"), values(matching, "name"));
        JSONObject version = call("ws-op-get-version-by-id", "releaseId", "10102").getJSONObject("result");
        assertEquals("2.0", version.getString("name"));
        // releaseDate is a number of milliseconds, read as a long.
        assertEquals(1709510400000L, version.getLong("releaseDate")); // 2024-03-04
    }

    @Test
    void boardName() throws Exception {
        assertEquals("Beta scrum", call("ws-op-get-board-name-by-id", "boardId", "3").getString("result"));
    }

    @Test
    void filterNameOnServer() throws Exception {
        // The azure-named operations answer on this server host too.
        assertEquals("Beta issues", call("ws-op-azure-get-filter-name-by-id", "filterId", "10001").getString("result"));
        // The project name look-up gives an empty string even for the existing project 10000.
        assertEquals("", call("ws-op-azure-get-project-name-by-id", "projectId", "10000").getString("result"));
    }

    @Test
    void filterValidation() throws Exception {
        // The filter is checked by name, the answer being a plain boolean under result.
        assertTrue(call("ws-op-validate-filter", "filterName", "Beta issues").getBoolean("result"));
        assertFalse(call("ws-op-validate-filter", "filterName", "No such filter").getBoolean("result"));
    }

    @Test
    void missingParametersUnknownBoardsAndFilters() throws Exception {
        // params() with no pairs sends only the common parameters, so filterId is missing and the
        // request is refused with 400.
        HttpResponse<String> noFilter = jira.raw("dora", true, "ws-op-azure-get-filter-name-by-id", params());
        assertEquals(400, noFilter.statusCode());
        assertTrue(noFilter.body().contains("filterId is required"));

        // A board without sprints is no error: a message for the user and an empty list.
        JSONObject kanban = call("ws-op-get-sprints-for-board", "boardId", "2").getJSONObject("result");
        assertEquals("This board does not support sprints", kanban.getString("messageForUser"));
        assertTrue(kanban.getJSONArray("executionResult").isEmpty());

        // An unknown board makes the quick-filter task fail inside result, while the plain
        // look-ups below answer with success false.
        JSONObject unknownQuickFilters = call("ws-op-get-quick-filters-for-board", "boardId", "99").getJSONObject("result");
        assertTrue(unknownQuickFilters.getBoolean("wasError"));
        assertFalse(call("ws-op-get-board-name-by-id", "boardId", "99").getBoolean("success"));
        assertFalse(call("ws-op-azure-get-filter-name-by-id", "filterId", "10002").getBoolean("success"));
        assertFalse(call("ws-op-get-project-by-id", "projectId", "999").getBoolean("success"));
    }
}
