/*
 * Exercises operations that act on the host's own managers, with a host started once for the class
 * on the server data set. bob is the ordinary user and ada the one allowed to fix dashboards, so
 * bob's fix request gets 403 and bob sees the security page where ada sees the form. Two tests
 * also read host components directly, the base URL service and the portal page manager, to check
 * the state the operations left behind. fixDashboards polls until the task reports done, action
 * fetches an admin page with a user's session cookie, and share turns a permission into a
 * comparable string.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.sharing.SharePermission;
import com.teltetro.great.gadgets.server.services.impl.JiraBaseUrlServiceImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J31-J34, the server-only jobs that work on Jira's managers: filters, filter search, base URL check, dashboard permissions. */
class ServerJobsTest {

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("server", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * toList turns each filter into a Map whose name entry is read; names keep the array's order.
     */
    private static List<String> names(JSONArray filters) {
        return filters.toList().stream().map(f -> (String) ((Map<?, ?>) f).get("name")).collect(Collectors.toList());
    }

    /**
     * With filtersReceived 0 all 204 filters come back, the 200 backlog ones followed by the four
     * others; with 200 the first 200 are skipped, leaving 204 - 200 = 4, ordered by name. Without
     * filtersReceived the request is a 400.
     */
    @Test
    void j31FiltersOfTheUserInPagesOf200AndSlicedByReceivedCount() throws Exception {
        // bob: his 200 backlog filters, his own, one shared with his group, one with a project, one global
        JSONObject all = jira.call("bob", "ws-op-get-filters", Map.of("filtersReceived", "0", "executeSync", "true"));
        assertTrue(all.getJSONObject("result").getBoolean("done"));
        JSONArray filters = all.getJSONObject("result").getJSONArray("executionResult");
        assertEquals(204, filters.length());
        assertEquals("Backlog 001", filters.getJSONObject(0).getString("name"));
        assertEquals("11001", filters.getJSONObject(0).getString("id"));

        JSONObject rest = jira.call("bob", "ws-op-get-filters", Map.of("filtersReceived", "200", "executeSync", "true"));
        JSONArray secondPage = rest.getJSONObject("result").getJSONArray("executionResult");
        assertEquals(List.of("Open bugs", "Release blockers", "Sprint review", "Team sprint board"), names(secondPage));
        assertEquals("10005", secondPage.getJSONObject(3).getString("id"));

        assertEquals(400, jira.raw("bob", true, "ws-op-get-filters", Map.of("executeSync", "true")).statusCode());
    }

    /**
     * pageNr counts from zero and pageWidth is the page size: sprint matches two filters, so with
     * width 1 page 0 holds Sprint review and is not last, and page 1 holds id 10005 and is. A
     * missing pageNr is a 400.
     */
    @Test
    void j32SearchFiltersByNamePageByPage() throws Exception {
        JSONObject first = search(Map.of("filterName", "sprint", "pageNr", "0", "pageWidth", "1"));
        assertEquals(2, first.getInt("total"));
        assertFalse(first.getBoolean("isLast"));
        assertEquals(List.of("Sprint review"), names(first.getJSONArray("filters")));

        JSONObject second = search(Map.of("filterName", "sprint", "pageNr", "1", "pageWidth", "1"));
        assertTrue(second.getBoolean("isLast"));
        assertEquals("10005", second.getJSONArray("filters").getJSONObject(0).getString("id"));

        // an open quote is closed by the operation, making it a phrase search
        JSONObject phrase = search(Map.of("filterName", "\"sprint re", "pageNr", "0", "pageWidth", "10"));
        // The phrase sprint re matches only Sprint review, not Team sprint board.
        assertEquals(List.of("Sprint review"), names(phrase.getJSONArray("filters")));

        assertEquals(400, jira.raw("bob", true, "ws-op-search-filters", Map.of("filterName", "sprint", "pageWidth", "1")).statusCode());
    }

    private static JSONObject search(Map<String, String> params) throws Exception {
        return jira.call("bob", "ws-op-search-filters", params).getJSONObject("result");
    }

    /**
     * Before the check the service knows no base URL; after the check with the loopback address
     * and the host's port it reports one available, no failed or running setup, and holds a URL
     * equal to the host's baseUrl. Without jiraBaseURL the request is a 400.
     */
    @Test
    void j33BaseUrlFoundOnTheLoopbackAddress() throws Exception {
        JiraBaseUrlServiceImpl service = jira.host().getPluginComponent(JiraBaseUrlServiceImpl.class);
        // No other test in this class runs the check, so nothing has set the URL when this one
        // starts.
        assertFalse(service.isJiraBaseUrlAvailable());
        String received = "http://localhost:" + jira.host().getPort();
        JSONObject check = jira.call("bob", "ws-op-check-jira-base-url-available", Map.of("jiraBaseURL", received, "executeSync", "true"));
        JSONObject result = JobTestSupport.executionResult(check);
        assertTrue(result.getBoolean("jiraBaseUrlAvailable"));
        assertFalse(result.getBoolean("baseUrlSetupFailed"));
        assertFalse(result.getBoolean("jiraBaseUrlSetupInProgress"));
        String found = service.getJiraBaseUrl(null, null, null).get().getUrl();
        assertEquals(jira.host().baseUrl(), found);

        assertEquals(400, jira.raw("bob", true, "ws-op-check-jira-base-url-available", Map.of("executeSync", "true")).statusCode());
    }

    /**
     * For project 10000 all six dashboards are looked at and two gain a project edit share; the
     * share sets below are read back from the portal page manager rather than taken from the
     * answer.
     */
    @Test
    void j34ProjectShareAddedToDashboardsWithOurGadgets() throws Exception {
        JSONObject result = fixDashboards("10000");
        assertEquals(6, result.getLong("countDashboards"));
        assertEquals(6, result.getLong("dashboardProcessed"));
        assertEquals(2, result.getLong("dashboardsUpdated"));

        // Maps each dashboard id to the text form of its shares; the TreeSet keeps them sorted so
        // a failing assertion prints them in a stable order.
        Map<Long, Set<String>> shares = new HashMap<>();
        PortalPageManager pages = jira.host().getHostComponent(PortalPageManager.class);
        pages.getAll().foreach(p -> shares.put(p.getId(), p.getPermissions().getPermissionSet().stream()
                .map(ServerJobsTest::share).collect(Collectors.toCollection(TreeSet::new))));
        assertEquals(Set.of("project 10000 edit", "project 10001 view"), shares.get(20001L));
        assertEquals(Set.of(), shares.get(20002L));
        assertEquals(Set.of("project 10000 edit"), shares.get(20003L));
        assertEquals(Set.of("project 10000 edit", "project 10000 view"), shares.get(20004L));
        assertEquals(Set.of(), shares.get(20005L));
        assertEquals(Set.of(), shares.get(20006L));
        // a second project at once is a task of its own: 20001's view share becomes edit, 20003 and 20004 get one
        assertEquals(3, fixDashboards("10001").getLong("dashboardsUpdated"));

        // bob may not run the fix at all and gets 403, while ada's bad input comes back in a
        // normal answer with success false and an errorMessage.
        assertEquals(403, jira.raw("bob", true, "ws-op-fix-dashboard-permissions", Map.of("projectId", "10000")).statusCode());
        JSONObject unknown = jira.call("ada", "ws-op-fix-dashboard-permissions", Map.of("projectId", "99999"));
        assertFalse(unknown.getBoolean("success"));
        assertTrue(unknown.getString("errorMessage").contains("No project found for id '99999'"));
        JSONObject missing = jira.call("ada", "ws-op-fix-dashboard-permissions", Map.of());
        assertTrue(missing.getString("errorMessage").contains("The project id is required."));
    }

    /**
     * Both the plain action URL and its !default form are checked: ada gets the page with the
     * projectId field and a form calling the fix operation, bob gets the security page.
     */
    @Test
    void j34AdminPageOnlyForAdmins() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        for (String page : List.of("GreatGadgetsFixDashboardPermissions.jspa", "GreatGadgetsFixDashboardPermissions!default.jspa")) {
            // the page's form calls the fix operation through the servlet
            String adminPage = action(http, "ada", page);
            assertTrue(adminPage.contains("<input type=\"text\" id=\"projectId\""), adminPage);
            assertTrue(adminPage.contains("operation=ws-op-fix-dashboard-permissions"));
            assertTrue(action(http, "bob", page).contains("<h2>Security breach</h2>"));
        }
    }

    /** Runs the dashboard fix for a project as ada, repeating the request until the task is done. */
    private static JSONObject fixDashboards(String projectId) throws Exception {
        JSONObject answer;
        int polls = 0;
        do {
            // No wait before the first request, then 100 ms between repeats; with at most 100
            // requests that is about 9.9 s of sleeping in all.
            Thread.sleep(polls++ == 0 ? 0 : 100);
            answer = jira.call("ada", "ws-op-fix-dashboard-permissions", Map.of("projectId", projectId));
        } while (!answer.getJSONObject("result").getBoolean("done") && polls < 100);
        // After 100 requests without done, the last answer's execution result is returned anyway.
        return JobTestSupport.executionResult(answer);
    }

    private static String action(HttpClient http, String user, String page) throws Exception {
        // The session cookie logs the request in as user; the body is returned whatever the status
        // code.
        HttpRequest request = HttpRequest.newBuilder(URI.create(jira.host().baseUrl() + "/secure/admin/" + page))
                .header("Cookie", jira.host().sessionCookie(user)).GET().build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String share(SharePermission p) {
        // Gives strings such as project 10000 edit: share type, first parameter, then edit or
        // view.
        return p.getType() + " " + p.getParam1() + (p.isEdit() ? " edit" : " view");
    }
}
