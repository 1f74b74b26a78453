/*
 * Exercises the cycle time trend, the control chart and time in status through one JobTestSupport
 * instance. That instance starts once on the "cycletime" data set and is closed after all tests.
 * Every call goes to module "dora". The parameter helpers layer a board-1 base, then the interval
 * settings, then each test's own pairs. The result helpers unwrap the interval beans, the control
 * chart info and the table rows. Cycle durations are compared in seconds, as multiples of DAY, and
 * time in status cells in milliseconds, hence the "* 1000".
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J8 cycle time trend, J9 cycle time control chart and J10 time in status through the real servlet, on
 * standin/cycletime.json (all changes at 09:00 UTC in the first two weeks of January 2024).
 */
class CycleTimeJobsTest {

    private static final String TREND = "ws-op-calculate-cycle-time-trend";
    private static final String CONTROL = "ws-op-calculate-cycle-time-control-chart";
    private static final String TIME_IN_STATUS = "ws-op-calculate-time-in-status";
    /**
     * Seconds in one day, the unit of the "ds" durations in the cycle table.
     */
    private static final long DAY = 86400;

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("cycletime", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /** Board 1 as data source, cycles from "In Progress" (category) to "Done" (category), plus the given pairs. */
    private static Map<String, String> params(String... pairs) {
        // ArrayUtils.addAll places the base pairs before the caller's pairs in one flat key/value
        // array.
        return jira.jiraParams(ArrayUtils.addAll(new String[] {"dataSourceType", "board", "boardId", "1",
                "radioCycleStartCriteria", "start-status-category-in-progress"}, pairs));
    }

    private static Map<String, String> weeks(String... pairs) {
        Map<String, String> p = params("intervalEndDate", "15/01/2024", "interval", "7", "unitMeasure", "Days",
                "displayForLastIntervals", "2", "cbShowDataTable", "true");
        // putAll replaces keys already present, so a test's pairs override these defaults; for
        // example, weeks("interval", "-14") replaces "7".
        p.putAll(params(pairs));
        return p;
    }

    private static Map<String, String> firstTwoWeeks(String... pairs) {
        // timeIntervalType 1 with an explicit start and end date gives one span, which the control
        // chart covers.
        Map<String, String> p = params("timeIntervalType", "1", "intervalStartDate", "01/01/2024",
                "intervalEndDate", "14/01/2024", "unitMeasure", "Days");
        p.putAll(params(pairs));
        return p;
    }

    private static JSONArray intervals(JSONObject answer) {
        return JobTestSupport.executionResult(answer).getJSONArray("listSprintVelocityBeans");
    }

    private static JSONObject interval(JSONObject answer, int index) {
        return intervals(answer).getJSONObject(index).getJSONObject("sprintInfo");
    }

    private static JSONObject controlChart(JSONObject answer) {
        return JobTestSupport.executionResult(answer).getJSONObject("infoBean").getJSONObject("sprintInfo");
    }

    /** Issue key -> seconds of each cycle, in the order of the data table. */
    private static Map<String, List<Long>> cycles(JSONObject sprintInfo) {
        // The data table arrives as a JSON string inside the JSON, so it is parsed a second time.
        JSONArray rows = new JSONObject(sprintInfo.getString("chartDataForDataTableAsJsonString")).getJSONArray("cycle_times_array");
        Map<String, List<Long>> result = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // An issue with several cycles appears in several rows; computeIfAbsent collects their
            // "ds" values in table order.
            result.computeIfAbsent(row.getString("k"), k -> new ArrayList<>()).add(row.getLong("ds"));
        }
        return result;
    }

    /** Issue key -> row of the (single, ungrouped) time in status table. */
    private static Map<String, JSONArray> rows(JSONObject answer) {
        // With groupByFieldId "none", the single table sits under the empty-string key, and cell 0
        // of each row is the issue key.
        JSONArray table = JobTestSupport.executionResult(answer).getJSONObject("tables").getJSONArray("");
        Map<String, JSONArray> result = new HashMap<>();
        for (int i = 0; i < table.length(); i++) {
            result.put(table.getJSONArray(i).getString(0), table.getJSONArray(i));
        }
        return result;
    }

    @Test
    void trendAveragesCycleTimesPerWeekAndPerSprint() throws Exception {
        JSONObject answer = jira.call("dora", TREND, weeks());
        // An interval of 7 days with displayForLastIntervals 2 gives two weekly intervals ending
        // at intervalEndDate, the first starting at midnight UTC.
        assertEquals(2, intervals(answer).length());
        JSONObject week1 = interval(answer, 0);
        JSONObject week2 = interval(answer, 1);
        assertEquals("2024-01-01T00:00:00.000Z", week1.getString("startDate"));
        assertEquals(Map.of("CT-1", List.of(3 * DAY)), cycles(week1));
        // storyPointsBurned carries the interval's average cycle time in unitMeasure: week one
        // holds only CT-1 at 3 days, giving 3.0.
        assertEquals(3.0, week1.getDouble("storyPointsBurned"), 1e-9);
        // CT-3's two cycles (1 + 2 days) count as one issue: (5 + 3) / 2
        assertEquals(Map.of("CT-2", List.of(5 * DAY), "CT-3", List.of(DAY, 2 * DAY)), cycles(week2));
        assertEquals(4.0, week2.getDouble("storyPointsBurned"), 1e-9);

        // With board 2 and interval -14, the intervals come back as the board's sprints, named and
        // averaged as the weeks are.
        JSONObject bySprints = jira.call("dora", TREND, weeks("boardId", "2", "interval", "-14",
                "intervalEndDate", "end-date-yestarday", "displayForLastIntervals", "5"));
        assertEquals(2, intervals(bySprints).length());
        assertEquals("Sprint 1", interval(bySprints, 0).getString("name"));
        assertEquals(3.0, interval(bySprints, 0).getDouble("storyPointsBurned"), 1e-9);
        assertEquals("Sprint 2", interval(bySprints, 1).getString("name"));
        assertEquals(4.0, interval(bySprints, 1).getDouble("storyPointsBurned"), 1e-9);
    }

    @Test
    void controlChartListsEachCycleSortedByFinish() throws Exception {
        JSONObject chart = controlChart(jira.call("dora", CONTROL, firstTwoWeeks()));
        assertEquals(Map.of("CT-1", List.of(3 * DAY), "CT-2", List.of(5 * DAY), "CT-3", List.of(DAY, 2 * DAY)), cycles(chart));
        JSONArray rows = new JSONObject(chart.getString("chartDataForDataTableAsJsonString")).getJSONArray("cycle_times_array");
        // Rows are ordered by finish time "ft", so row 0 is the earliest finish and row 3 is the
        // last of the four cycles.
        assertEquals("2024-01-05T09:00:00.000Z", rows.getJSONObject(0).getString("ft"));
        assertEquals("2024-01-12T09:00:00.000Z", rows.getJSONObject(3).getString("ft"));
        // The average is rounded to two decimals, so 11 / 3 is compared as exactly 3.67.
        assertEquals(3.67, chart.getDouble("storyPointsBurned"), 1e-9); // (3 + 5 + 3) / 3 issues
    }

    @Test
    void timeInStatusPerIssueAndBoardColumns() throws Exception {
        // whatToMeasure 1 with filterStatuses 1 gives one column per status after "Key"; each cell
        // is milliseconds spent in that status.
        JSONObject answer = jira.call("dora", TIME_IN_STATUS, params("whatToMeasure", "1", "filterStatuses", "1", "groupByFieldId", "none"));
        assertEquals(List.of("Key", "To Do", "In Progress", "Done"), JobTestSupport.executionResult(answer).getJSONArray("head").toList());
        Map<String, JSONArray> rows = rows(answer);
        // All five issues get a row, including one that never entered In Progress, whose cell is
        // 0.
        assertEquals(5, rows.size());
        assertEquals(DAY * 1000, rows.get("CT-1").getLong(1));
        assertEquals(3 * DAY * 1000, rows.get("CT-1").getLong(2));
        assertTrue(rows.get("CT-1").getLong(3) > 0); // still Done now
        assertEquals(6 * DAY * 1000, rows.get("CT-3").getLong(1));
        assertEquals(3 * DAY * 1000, rows.get("CT-3").getLong(2)); // two stays of 1 and 2 days
        assertEquals(0, rows.get("CT-5").getLong(2));
        // whatToMeasure and filterStatuses left out: time in every status
        assertEquals(List.of("Key", "To Do", "In Progress", "Done"), JobTestSupport.executionResult(
                jira.call("dora", TIME_IN_STATUS, params("groupByFieldId", "none"))).getJSONArray("head").toList());

        JSONObject columns = jira.call("dora", TIME_IN_STATUS, params("whatToMeasure", "3", "filterStatuses", "2",
                "customStatuses", "3,10000", "groupByFieldId", "none"));
        // With whatToMeasure 3, the head shows board column names ("Doing"), and only the statuses
        // in customStatuses count toward them.
        assertEquals(List.of("Key", "To Do", "Doing", "Done"), JobTestSupport.executionResult(columns).getJSONArray("head").toList());
        JSONArray ct3 = rows(columns).get("CT-3");
        assertEquals(6 * DAY * 1000, ct3.getLong(1));
        assertEquals(3 * DAY * 1000, ct3.getLong(2));
        assertEquals(0, ct3.getLong(3)); // "Done" is not among the chosen statuses
    }

    @Test
    void timeInStatusColumnsOfOneCategoryKeepTheirOrder() throws Exception {
        // A JQL data source on project REV, whose statuses Analysis and Build share one category.
        Map<String, String> rev = jira.jiraParams("dataSourceType", "jql", "jqlString", "project = REV",
                "whatToMeasure", "1", "filterStatuses", "1", "groupByFieldId", "none");
        // Analysis and Build share a category: identical requests list them in one order
        for (int request = 0; request < 8; request++) {
            // The same request is sent eight times, so an ordering that holds only by chance on
            // one call would be caught.
            assertEquals(List.of("Key", "To Do", "Analysis", "Build", "Done"),
                    JobTestSupport.executionResult(jira.call("dora", TIME_IN_STATUS, rev)).getJSONArray("head").toList());
        }
    }

    @Test
    void weekendsAreLeftOutWhenAsked() throws Exception {
        // cbExcludeWeekends drops Saturdays and Sundays: CT-2's 5 calendar days become 3 working
        // days, and the average falls from 3.67 to 3.0.
        JSONObject chart = controlChart(jira.call("dora", CONTROL, firstTwoWeeks("cbExcludeWeekends", "true")));
        assertEquals(List.of(3 * DAY), cycles(chart).get("CT-2")); // Thursday to Tuesday
        assertEquals(3.0, chart.getDouble("storyPointsBurned"), 1e-9);

        // whatToMeasure 2 measures status categories, whose head entries are the "text-category-*"
        // keys.
        JSONObject categories = jira.call("dora", TIME_IN_STATUS, params("whatToMeasure", "2", "filterStatuses", "1",
                "groupByFieldId", "none", "cbExcludeWeekends", "true"));
        assertEquals(List.of("Key", "text-category-to-do", "text-category-in-progress", "text-category-done"),
                JobTestSupport.executionResult(categories).getJSONArray("head").toList());
        // CT-3's 6 days in the To Do category shrink to 4 once the weekend is removed.
        assertEquals(4 * DAY * 1000, rows(categories).get("CT-3").getLong(1)); // Tuesday to Monday
    }

    @Test
    void multipleCyclesAndChosenStatuses() throws Exception {
        // display_first keeps only CT-3's first cycle of 1 day.
        assertEquals(List.of(DAY), cycles(controlChart(jira.call("dora", CONTROL,
                firstTwoWeeks("behaviorInCaseOfMultipleCycles", "display_first")))).get("CT-3"));
        JSONObject between = controlChart(jira.call("dora", CONTROL,
                firstTwoWeeks("behaviorInCaseOfMultipleCycles", "display_between", "unitMeasure", "Hours")));
        // display_between spans from the start of the first cycle to the end of the last: 4 days.
        // "ds" stays in seconds whatever unitMeasure is.
        assertEquals(List.of(4 * DAY), cycles(between).get("CT-3"));
        // Only the average follows unitMeasure: 4 days read as 96 hours.
        assertEquals(96.0, between.getDouble("storyPointsBurned"), 1e-9); // (3 + 5 + 4) days / 3

        // sum: CT-3's cycle of 8-9 January counts in the interval from 11 January, where its cycle of 10-12 January ends
        JSONObject sum = jira.call("dora", TREND, weeks("behaviorInCaseOfMultipleCycles", "display_sum", "intervalEndDate", "17/01/2024"));
        // display_sum reports 1 + 2 = 3 days as a single cycle, counted in the second weekly
        // interval.
        assertEquals(List.of(3 * DAY), cycles(interval(sum, 1)).get("CT-3"));
        Map<String, String> fromEleventh = firstTwoWeeks("behaviorInCaseOfMultipleCycles", "display_sum");
        fromEleventh.put("intervalStartDate", "11/01/2024");
        assertEquals(List.of(3 * DAY), cycles(controlChart(jira.call("dora", CONTROL, fromEleventh))).get("CT-3"));

        // the trend with the last cycle of CT-3 and the working days of CT-2
        JSONObject last = jira.call("dora", TREND, weeks("behaviorInCaseOfMultipleCycles", "display_last", "cbExcludeWeekends", "true"));
        // display_last keeps CT-3's last cycle of 2 days, and the working days of CT-2 give 3
        // days, so the interval average is (3 + 2) / 2 = 2.5.
        assertEquals(Map.of("CT-2", List.of(3 * DAY), "CT-3", List.of(2 * DAY)), cycles(interval(last, 1)));
        assertEquals(2.5, interval(last, 1).getDouble("storyPointsBurned"), 1e-9);

        // waiting time: from "To Do" to "In Progress"; CT-3 entered In Progress twice (8 and 10 January)
        Map<String, String> chosen = firstTwoWeeks("radioCycleStartCriteria", "start-status-specific-status", "selectedStartStatus", "10000",
                "radioCycleFinishCriteria", "finish-status-specific-status", "selectedFinishStatus", "3");
        JSONObject lastEntry = controlChart(jira.call("dora", CONTROL, chosen));
        // The start and finish are chosen by status id; by default the last entry into the finish
        // status ends the cycle, which gives CT-3 8 days.
        assertEquals(Map.of("CT-1", List.of(DAY), "CT-2", List.of(DAY), "CT-3", List.of(8 * DAY), "CT-4", List.of(2 * DAY)), cycles(lastEntry));
        chosen.put("occurrenceToUseInCaseOfMultipleFinishStatusEntries", "first");
        // With occurrence "first", CT-3 ends at its first entry, 2 days earlier, so it measures 6
        // days.
        assertEquals(List.of(6 * DAY), cycles(controlChart(jira.call("dora", CONTROL, chosen))).get("CT-3"));
    }

    @Test
    void aSpecificStartStatusMustBeChosen() throws Exception {
        Map<String, String> noStatus = firstTwoWeeks("radioCycleStartCriteria", "start-status-specific-status");
        HttpResponse<String> control = jira.raw("dora", true, CONTROL, noStatus);
        // A specific start criterion without selectedStartStatus is answered with HTTP 400 naming
        // the parameter, not with a task result.
        assertEquals(400, control.statusCode());
        assertTrue(control.body().contains("selectedStartStatus is required"));
    }
}
