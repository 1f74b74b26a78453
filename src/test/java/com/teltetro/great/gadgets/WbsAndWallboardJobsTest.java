/*
 * Runs the WBS and wallboard operations end to end against the "wbs" fixture, with every call made
 * as "alice". One JobTestSupport is started before all tests and closed after them, and every test
 * shares it. The helpers tree, columns and lanes flatten the JSON answers into maps, so a whole
 * result can be checked with one assertEquals. Map equality ignores key order, so the tests check
 * order separately where it matters.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J15 WBS and J16 wallboard through the real servlet, on standin/wbs.json. */
class WbsAndWallboardJobsTest {

    /**
     * Operation names passed to jira.call and jira.raw.
     */
    private static final String WBS = "ws-op-wbs";
    private static final String WALLBOARD = "ws-op-get-wallboard-data";

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("wbs", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * Callers pass names and values alternately, for example ("boardId", "1", "sprintId", "2").
     */
    private static Map<String, String> params(String... pairs) {
        return jira.jiraParams(pairs);
    }

    /** The WBS nodes as "node id" -> "parent id [key]". */
    private static Map<String, String> tree(JSONObject answer) {
        Map<String, String> nodes = new LinkedHashMap<>();
        JSONArray list = JobTestSupport.executionResult(answer).getJSONArray("issuesInfo");
        for (int i = 0; i < list.length(); i++) {
            JSONObject node = list.getJSONObject(i);
            // The value joins the parent id and the issue key. For example, "20002 WBS-4" means
            // WBS-4 hangs under node 20002. A repeated id would overwrite the earlier entry.
            nodes.put(node.getString("id"), node.getString("parentId") + " " + node.getJSONObject("informations").getString("key"));
        }
        return nodes;
    }

    /** The issue keys of each wallboard column. */
    private static Map<String, List<String>> columns(JSONObject result) {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        // Each column name maps to a JSON array of issue objects.
        JSONObject map = result.getJSONObject("mapColumnsWithIssues");
        for (String column : map.keySet()) {
            List<String> keys = new ArrayList<>();
            // Only the keys are kept, in array order. List equality is order-sensitive, so the
            // tests also check the order of issues within a column.
            map.getJSONArray(column).forEach(issue -> keys.add(((JSONObject) issue).getString("key")));
            columns.put(column, keys);
        }
        return columns;
    }

    /** The wallboard swim lanes as "id" -> "display name/count". */
    private static Map<String, String> lanes(JSONObject result) {
        Map<String, String> lanes = new LinkedHashMap<>();
        JSONObject map = result.getJSONObject("mapSwimLanes");
        for (String id : map.keySet()) {
            // For example, "Alice Developer/2".
            lanes.put(id, map.getJSONObject(id).getString("displayName") + "/" + map.getJSONObject(id).getInt("countOfContainingItems"));
        }
        return lanes;
    }

    @Test
    void wbsPlacesInitiativesEpicsStoriesAndSubTasks() throws Exception {
        JSONObject answer = jira.call("alice", WBS, params("dataSourceType", "filter", "filterName", "10000", "displayMode", "Hierarchical"));

        // Parents "1" and "2" are not issue ids and act as roots. WBS-6 sits under 20005 (WBS-5),
        // which sits under 20002 (WBS-2), which sits under 20001 (WBS-1) at root "1".
        assertEquals(Map.of("20001", "1 WBS-1", "20002", "20001 WBS-2", "20003", "1 WBS-3", "20004", "20002 WBS-4",
                "20005", "20002 WBS-5", "20006", "20005 WBS-6", "20007", "2 WBS-7", "20008", "20003 WBS-8"), tree(answer));
        assertEquals("Web Shop issues", JobTestSupport.executionResult(answer).getString("filterName"));

        // an initiative with no child in the result set is known by its type's hierarchy level: top level
        assertEquals(Map.of("20201", "1 PLAN-1"), tree(jira.call("alice", WBS, params("dataSourceType", "jql", "jqlString", "project = PLAN"))));
    }

    @Test
    void wbsShowsLinkedIssuesTwoLevelsDeepWithFields() throws Exception {
        JSONObject answer = jira.call("alice", WBS, params("dataSourceType", "jql", "jqlString", "key in (WBS-4, WBS-5)",
                "displayMode", "LinkedIssues", "linkedIssueDepth", "2", "showWebLinks", "true",
                "fieldsToDisplay", "[\"issueKey\", {\"id\": \"assignee\", \"type\": \"user\"}, {\"id\": \"customfield_10101\", \"type\": \"number\"}]"));

        // Node ids are built from their place in the tree: folder_<issue>_<link name>,
        // linked_<issue>_<target>, and a d2 prefix for the second level.
        Map<String, String> tree = tree(answer);
        assertEquals("1 WBS-5", tree.get("20005"));
        assertEquals("20005 blocks", tree.get("folder_20005_blocks"));
        // WBS-7 is reached through WBS-5's "blocks" folder. OPS-1 is reached through a "relates
        // to" folder, and OPS-2 through OPS-1's own folder one level deeper.
        assertEquals("folder_20005_blocks WBS-7", tree.get("linked_20005_20007"));
        assertEquals("folder_20005_relates_to OPS-1", tree.get("linked_20005_20101"));
        assertEquals("folder_d2_linked_20005_20101_relates_to OPS-2", tree.get("linked_d2_linked_20005_20101_20102"));
        assertEquals("2 WBS-4", tree.get("20004"));
        // Web links are shown only for the base URLs on the plug-in's own list; this instance is not on it.
        assertFalse(tree.containsKey("folder_weblinks_20004"));
        // The 8 nodes are 20005, its two folders, the linked 20007 and 20101, the depth-2 folder,
        // its linked 20102, and 20004.
        assertEquals(8, tree.size());

        JSONArray nodes = JobTestSupport.executionResult(answer).getJSONArray("issuesInfo");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject info = node.getJSONObject("informations");
            if (node.getString("id").equals("20005")) {
                // Only the three requested fields appear. The user field shows the display name,
                // and the number field comes back as the string "8".
                assertEquals(Map.of("issueKey", "WBS-5", "assignee", "Alice Developer", "customfield_10101", "8"),
                        info.getJSONObject("fieldValues").toMap());
            } else if (node.getString("id").equals("linked_d2_linked_20005_20101_20102")) {
                assertEquals("Bob Tester", info.getJSONObject("fieldValues").getString("assignee"));
            }
        }
    }

    @Test
    void wbsRules() throws Exception {
        // initiatives: the whole tree is read, then the in-progress nodes are pruned and their children move to "2"
        JSONObject noInProgress = jira.call("alice", WBS, params("dataSourceType", "initiatives", "initiatives", "WBS-1", "isInProgress", "false"));
        // Judging by the filter test's status columns, WBS-1, WBS-2 and WBS-5 are in progress and
        // are dropped. That leaves WBS-4 and WBS-6 from WBS-1's tree, both moved to root "2".
        assertEquals(Map.of("20004", "2 WBS-4", "20006", "2 WBS-6"), tree(noInProgress));

        // only outward "Blocks" links: issues without such a link are hidden, a linked child is not repeated as a root
        JSONObject blocks = jira.call("alice", WBS, params("dataSourceType", "jql", "jqlString", "project = WBS",
                "displayMode", "LinkedIssues", "selectedLinkTypes", "10000~_~o"));
        // WBS-7 appears only as the linked node under WBS-5's folder, not also as a root.
        assertEquals(Map.of("20005", "1 WBS-5", "folder_20005_blocks", "20005 blocks", "linked_20005_20007", "folder_20005_blocks WBS-7"),
                tree(blocks));
    }

    @Test
    void wallboardScrumSprintColumnsAndAssigneeLanes() throws Exception {
        // jira.raw is used so the raw body text is available for the order check below.
        HttpResponse<String> response = jira.raw("alice", true, WALLBOARD, params("dataSourceType", "board", "boardId", "1",
                "sprintId", "2", "calculationField", "fieldStoryPoints", "swimLanesStrategy", "assignee"));
        String body = response.body();
        JSONObject result = JobTestSupport.executionResult(new JSONObject(body));

        assertEquals(Map.of("To Do", List.of("WBS-7"), "In Progress", List.of("WBS-5"), "Done", List.of("WBS-4")), columns(result));
        // Key order inside a JSONObject is not kept, so the column order is checked on the body
        // string with indexOf.
        assertTrue(body.indexOf("\"To Do\":[") < body.indexOf("\"In Progress\":[") && body.indexOf("\"In Progress\":[") < body.indexOf("\"Done\":["));
        assertEquals(2, result.getJSONObject("mapColumnsWithConfiguration").getJSONObject("In Progress").getInt("max"));
        // Three issues are spread over two assignee lanes: 2 for Alice and 1 for Bob.
        assertEquals(Map.of("JIRAUSER10001", "Alice Developer/2", "JIRAUSER10002", "Bob Tester/1"), lanes(result));
        assertEquals(8.0, result.getJSONObject("mapColumnsWithIssues").getJSONArray("In Progress").getJSONObject(0).getDouble("storyPointsCurrent"), 1e-9);
    }

    @Test
    void wallboardRules() throws Exception {
        JSONObject unknownBoard = jira.call("alice", WALLBOARD, params("dataSourceType", "board", "boardId", "77", "calculationField", "none"));
        // A missing board is reported through result.errorMessage, not an execution result.
        assertTrue(unknownBoard.getJSONObject("result").getString("errorMessage").contains("[board-not-found-404]"));

        // the active sprints (-2) narrowed by the quick filter "Bugs"
        JSONObject bugs = JobTestSupport.executionResult(jira.call("alice", WALLBOARD, params("dataSourceType", "board", "boardId", "1",
                "sprintId", "-2", "quickFilters", "1", "cbShowSprintInfo", "true", "calculationField", "none")));
        // Columns with no matching issue are still present, as empty lists.
        assertEquals(Map.of("To Do", List.of("WBS-7"), "In Progress", List.of(), "Done", List.of()), columns(bugs));
        assertEquals("WBS Sprint 2", bugs.getJSONArray("listSprintsInfo").getJSONObject(0).getString("name"));

        // a kanban board: all issues of its filter, no sprint
        JSONObject kanban = JobTestSupport.executionResult(jira.call("alice", WALLBOARD, params("dataSourceType", "board", "boardId", "2", "calculationField", "none")));
        assertEquals(Map.of("Selected", List.of("OPS-3"), "Doing", List.of("OPS-1"), "Done", List.of("OPS-2")), columns(kanban));
        // With no swim-lane strategy given, all 3 kanban issues land in the single lane "none".
        assertEquals(Map.of("none", "Other issues/3"), lanes(kanban));

        // a filter: status-category columns; epic lanes count the epic, its issues and their sub-tasks
        JSONObject filter = JobTestSupport.executionResult(jira.call("alice", WALLBOARD, params("dataSourceType", "filter", "filterName", "10000",
                "cbIncludeSubTasks", "true", "calculationField", "none", "swimLanesStrategy", "epic")));
        // The columns are keyed by status-category keys, not by status names.
        assertEquals(Map.of("new", List.of("WBS-3", "WBS-6", "WBS-7"), "indeterminate", List.of("WBS-1", "WBS-2", "WBS-5"),
                "done", List.of("WBS-4", "WBS-8")), columns(filter));
        // Checkout counts 4: the epic WBS-2, its issues WBS-4 and WBS-5, and the sub-task WBS-6.
        // Search counts WBS-3 and WBS-8. WBS-1 and WBS-7 have no epic. That makes 8 in all.
        assertEquals(Map.of("WBS-2", "Checkout/4", "WBS-3", "Search/2", "none", "Issues without epic/2"), lanes(filter));
        // Index 1 of "new" is WBS-6. Its lane is WBS-2 because its parent WBS-5 belongs to that
        // epic.
        assertEquals("WBS-2", filter.getJSONObject("mapColumnsWithIssues").getJSONArray("new").getJSONObject(1).getString("laneIdentifier"));
    }
}
