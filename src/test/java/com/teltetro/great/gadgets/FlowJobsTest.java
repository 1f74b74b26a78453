/*
 * Exercises kanban velocity, cumulative flow, the WIP run chart and WIP aging in module "flo". One
 * JobTestSupport instance, started on the "flow" data set, serves all tests of the class. Each
 * test builds a request map, calls the operation and unwraps executionResult. Chart series come
 * back as arrays of numeric strings, which numbers truncates to ints, and serie picks one series
 * by name. Failures are checked two ways: assertError looks at the HTTP status and body for
 * parameters an operation checks itself; assertTaskError looks at wasError and errorMessage in the
 * result for failures raised while the task runs.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J4 kanban velocity, J5 cumulative flow, J6 WIP run chart and J7 WIP aging through the real servlet, on
 * standin/flow.json: board 7 with the columns To Do, In Progress, In Review, Done and six issues moving
 * through them between 1 and 10 January 2024 (day by day: see the changelogs of the data file).
 */
class FlowJobsTest {

    private static final String VELOCITY = "ws-op-calculate-kanban-velocity";
    private static final String CFD = "ws-op-get-cumulative-flow-chart-data";
    private static final String WIP_RUN = "ws-op-get-wip-run-chart-data";
    private static final String WIP_AGING = "ws-op-calculate-wip-aging-chart";

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("flow", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void kanbanVelocityAddsTheStoryPointsThatReachedTheDoneColumnInEachInterval() throws Exception {
        // timeIntervalType 512 with intervalStartDate and interval 3 gives 3-day intervals. Three
        // intervals are shown, and velocity is averaged over the last 2.
        JSONObject result = JobTestSupport.executionResult(jira.call("flo", VELOCITY, params("dataSourceType", "board", "boardId", "7",
                "calculationField", "fieldStoryPoints", "integerResultCheckboxes", "2", "timeIntervalType", "512",
                "intervalStartDate", "01/01/2024", "interval", "3", "displayForLastIntervals", "3", "calculateForLastIntervals", "2",
                "cbShowBacklogForecast", "true")));

        // Jan 1-3: nothing done; Jan 4-6: FLW-1 (3); Jan 7-9: FLW-5 (2) and FLW-2 (5)
        JSONArray intervals = result.getJSONArray("listSprintVelocityBeans");
        List<Double> burned = new ArrayList<>();
        List<Double> velocity = new ArrayList<>();
        for (int i = 0; i < intervals.length(); i++) {
            burned.add(intervals.getJSONObject(i).getJSONObject("sprintInfo").getDouble("storyPointsBurned"));
            velocity.add(intervals.getJSONObject(i).getDouble("sprintVelocity"));
        }
        assertEquals(List.of(0.0, 3.0, 7.0), burned);
        // Each interval's velocity is the mean burned over the last two intervals up to it: 0,
        // then (0 + 3) / 2 = 1.5, then (3 + 7) / 2 = 5.
        assertEquals(List.of(0.0, 1.5, 5.0), velocity);
        // An interval's name joins its first and last day in month/day/year form.
        assertEquals("01/07/2024 - 01/09/2024", intervals.getJSONObject(2).getJSONObject("sprintInfo").getString("name"));
        assertEquals(5.0, result.getDouble("averageVelocity"), 1e-9);

        // the open issues of the board, in backlog order, each with the interval it is expected in at 5 SPs an interval
        JSONArray backlog = new JSONObject(result.getString("backlogAsJsonString")).getJSONArray("backlog_items");
        List<String> forecast = new ArrayList<>();
        for (int i = 0; i < backlog.length(); i++) {
            forecast.add(backlog.getJSONObject(i).getString("key") + ":" + backlog.getJSONObject(i).getInt("expectedCompletionInterval"));
        }
        // expectedCompletionInterval counts forward from 1 in backlog order at the average
        // velocity.
        assertEquals(List.of("FLW-3:1", "FLW-4:2", "FLW-6:3"), forecast);
    }

    @Test
    void cumulativeFlowCountsTheIssuesOfEachBandAtTheEndOfEachDay() throws Exception {
        // intervalsLength 1 with timeIntervalType 1 samples once per day between startDate and
        // endDate.
        Map<String, String> common = params("dataSourceType", "board", "boardId", "7", "calculationField", "fieldIssueCount",
                "timeIntervalType", "1", "startDate", "01/01/2024", "endDate", "10/01/2024", "intervalsLength", "1");

        Map<String, String> byColumns = new LinkedHashMap<>(common);
        byColumns.put("radioBandsCalculation", "2");
        JSONObject columns = JobTestSupport.executionResult(jira.call("flo", CFD, byColumns));
        // The x axis starts one day before startDate, so 10 days give 11 points, and point 0 shows
        // the state before any change.
        assertEquals("12/31/2023", columns.getJSONObject("serieOxLabels").getJSONArray("data").getString(0));
        assertEquals("01/10/2024", columns.getJSONObject("serieOxLabels").getJSONArray("data").getString(10));
        //                              Dec31 Jan1 2  3  4  5  6  7  8  9  10
        assertEquals(List.of(0, 2, 2, 2, 3, 3, 2, 2, 1, 1, 1), serie(columns, "listSeriesInDisplayOrder", "To Do"));
        assertEquals(List.of(0, 0, 1, 2, 1, 1, 2, 2, 2, 2, 1), serie(columns, "listSeriesInDisplayOrder", "In Progress"));
        assertEquals(List.of(0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1), serie(columns, "listSeriesInDisplayOrder", "In Review"));
        assertEquals(List.of(0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 3), serie(columns, "listSeriesInDisplayOrder", "Done"));

        // bands by a field: FLW-3 went from Medium to High on Jan 7; FLW-6 from team Blue to Red on Jan 8
        Map<String, String> byPriority = new LinkedHashMap<>(common);
        // Value 6 bands by a field; fieldForBands is "fieldId~_~type", and the type part is
        // required, as the error test shows.
        byPriority.put("radioBandsCalculation", "6");
        byPriority.put("fieldForBands", "priority~_~priority");
        JSONObject priorities = JobTestSupport.executionResult(jira.call("flo", CFD, byPriority));
        assertEquals(List.of(0, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3), serie(priorities, "listSeriesInDisplayOrder", "High"));
        assertEquals(List.of(0, 1, 2, 2, 3, 3, 3, 2, 2, 2, 2), serie(priorities, "listSeriesInDisplayOrder", "Medium"));
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1), serie(priorities, "listSeriesInDisplayOrder", "Low"));

        Map<String, String> byTeam = new LinkedHashMap<>(common);
        byTeam.put("radioBandsCalculation", "6");
        byTeam.put("fieldForBands", "customfield_10106~_~option");
        JSONObject teams = JobTestSupport.executionResult(jira.call("flo", CFD, byTeam));
        assertEquals(List.of(0, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3), serie(teams, "listSeriesInDisplayOrder", "Red"));
        assertEquals(List.of(0, 1, 1, 1, 2, 3, 3, 3, 2, 2, 2), serie(teams, "listSeriesInDisplayOrder", "Blue"));
    }

    @Test
    void wipRunCountsTheIssuesInProgressEachDaySplitByAssignee() throws Exception {
        // cbSplitWipBy with fieldForBands splits WIP per assignee; serieBurned holds the daily
        // total.
        JSONObject result = JobTestSupport.executionResult(jira.call("flo", WIP_RUN, params("dataSourceType", "board", "boardId", "7",
                "calculationField", "fieldIssueCount", "integerResultCheckboxes", "1",
                "timeIntervalType", "1", "startDate", "01/01/2024", "endDate", "10/01/2024", "intervalsLength", "1",
                "cbSplitWipBy", "true", "fieldForBands", "assignee~_~user")));

        //                              Dec31 Jan1 2  3  4  5  6  7  8  9  10
        assertEquals(List.of(0, 0, 1, 2, 1, 2, 3, 3, 3, 2, 2), numbers(result.getJSONObject("serieBurned").getJSONArray("data")));
        // FLW-6 passed from Ken to Flo on Jan 8, when it started
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1), serie(result, "splitSeries", "Ken Kanban"));
        // On every day the two assignee series add up to serieBurned, for example 2 + 1 = 3 at
        // index 6.
        assertEquals(List.of(0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1), serie(result, "splitSeries", "Flo Flow"));
        // Saturday 6 and Sunday 7 January (and Sunday 31 December)
        assertEquals(List.of(0, 6, 7), numbers(result.getJSONObject("serieDaysOff").getJSONArray("data")));
    }

    @Test
    void wipAgingGivesTheAgeOfEachIssueInProgressSinceItEnteredItsColumn() throws Exception {
        // radioBandsCalculation 2 is BY_DATA_BOARD_COLUMNS in WipAgingChartBandsGenerationMethod.
        JSONObject result = JobTestSupport.executionResult(jira.call("flo", WIP_AGING, params("dataSourceType", "board", "boardId", "7",
                "unitMeasure", "Days", "radioBandsCalculation", "2", "radioAgeCalculationMethod", "5")));
        // now is taken after the call, so each age is compared with a 60-second tolerance.
        long now = Instant.now().getEpochSecond();

        JSONArray bands = result.getJSONArray("listBandsInDisplayOrderWithMappedStatusIds");
        // Only the first two bands are checked, in board column order.
        assertEquals("In Progress", bands.getJSONObject(0).getString("name"));
        assertEquals("In Review", bands.getJSONObject(1).getString("name"));

        JSONObject table = new JSONObject(result.getJSONObject("infoBean").getJSONObject("sprintInfo").getString("chartDataForDataTableAsJsonString"));
        // totalIssues is sent as a string, not a number.
        assertEquals("2", table.getString("totalIssues"));
        JSONArray ages = table.getJSONArray("cycle_times_array");
        assertEquals(2, ages.length());
        for (int i = 0; i < ages.length(); i++) {
            JSONObject age = ages.getJSONObject(i);
            String since = age.getString("k").equals("FLW-3") ? "2024-01-06T10:00:00Z" : "2024-01-10T10:00:00Z";
            assertEquals(age.getString("k").equals("FLW-3") ? "In Progress" : "In Review", age.getString("b"));
            // Both sides go through Instant.parse and toString, so formats that differ only in
            // precision compare equal.
            assertEquals(Instant.parse(since).toString(), Instant.parse(age.getString("s")).toString());
            assertEquals(now - Instant.parse(since).getEpochSecond(), age.getLong("td"), 60);
        }
        // The mean of the two ages (now - entry) in seconds, divided by 86400 to get days; the
        // tolerance is 0.01 days.
        double averageDays = (2 * now - Instant.parse("2024-01-06T10:00:00Z").getEpochSecond() - Instant.parse("2024-01-10T10:00:00Z").getEpochSecond()) / 2.0 / 86400;
        assertEquals(averageDays, table.getDouble("averageCycleTimeInUnitMeasure"), 0.01);
        assertEquals("Days", result.getString("unitMeasure"));
    }

    @Test
    void missingParametersAndUnknownBoard() throws Exception {
        // parameters each operation checks itself are answered 400 with the parameter named
        assertError(400, "intervalStartDate is required", VELOCITY, params("dataSourceType", "board", "boardId", "7", "calculationField", "fieldStoryPoints",
                "interval", "3", "integerResultCheckboxes", "2", "displayForLastIntervals", "3", "calculateForLastIntervals", "2"));
        assertError(400, "startDate and endDate are required", CFD, params("dataSourceType", "board", "boardId", "7",
                "timeIntervalType", "1", "startDate", "01/01/2024", "intervalsLength", "1", "radioBandsCalculation", "2"));
        assertError(400, "Param fieldForBands must contains both field ID and field type", CFD, params("dataSourceType", "board", "boardId", "7",
                "timeIntervalType", "1", "startDate", "01/01/2024", "endDate", "10/01/2024", "intervalsLength", "1", "radioBandsCalculation", "6", "fieldForBands", "priority"));
        assertError(400, "boardId is required", WIP_RUN, params("dataSourceType", "board",
                "timeIntervalType", "1", "startDate", "01/01/2024", "endDate", "10/01/2024", "intervalsLength", "1", "integerResultCheckboxes", "1"));

        // 3 is neither value of WipAgingChartBandsGenerationMethod (1 or 2), and it is answered as
        // if the parameter were missing.
        assertError(400, "Param radioBandsCalculation is required", WIP_AGING, params("dataSourceType", "board", "boardId", "7",
                "unitMeasure", "Days", "radioBandsCalculation", "3", "radioAgeCalculationMethod", "5"));

        // an unknown board ends the task with the error of the host (WIP aging reads the board's type first)
        assertTaskError("[board-not-found-404]", WIP_AGING, params("dataSourceType", "board", "boardId", "99",
                "unitMeasure", "Days", "radioBandsCalculation", "2", "radioAgeCalculationMethod", "5"));
    }

    private static Map<String, String> params(String... keyValues) {
        return jira.jiraParams(keyValues);
    }

    private static void assertError(int status, String message, String operation, Map<String, String> params) throws Exception {
        HttpResponse<String> response = jira.raw("flo", true, operation, params);
        // The operation and message label a failing status check.
        assertEquals(status, response.statusCode(), operation + ": " + message);
        assertTrue(response.body().contains(message), response.body());
    }

    private static void assertTaskError(String message, String operation, Map<String, String> params) throws Exception {
        // Here the HTTP call itself succeeds, and the failure is reported inside "result" through
        // wasError and errorMessage.
        JSONObject result = jira.call("flo", operation, params).getJSONObject("result");
        assertTrue(result.getBoolean("wasError"), result.toString());
        assertTrue(result.getString("errorMessage").contains(message), result.getString("errorMessage"));
    }

    /** The values of the named series of the chart, as whole numbers. */
    private static List<Integer> serie(JSONObject chart, String seriesKey, String name) {
        JSONArray series = chart.getJSONArray(seriesKey);
        for (int i = 0; i < series.length(); i++) {
            if (series.getJSONObject(i).getString("name").equals(name)) {
                return numbers(series.getJSONObject(i).getJSONArray("data"));
            }
        }
        // Fails the test naming the series it looked for and listing those present.
        throw new AssertionError("no series " + name + " in " + series);
    }

    private static List<Integer> numbers(JSONArray data) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // Values arrive as strings such as "2.0"; parseDouble and the int cast truncate toward
            // zero.
            values.add((int) Double.parseDouble(data.getString(i)));
        }
        return values;
    }
}
