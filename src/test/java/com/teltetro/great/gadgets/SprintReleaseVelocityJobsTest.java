package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.teltetro.great.gadgets.server.ao.entities.SBCacheResultEntity;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J1 sprint burnup/burndown, J2 release burnup/burndown with forecast and J3 team velocity on board 1 of
 * standin/sprints.json (three closed one-week sprints in January 2024, release 1.0), each computed once and then
 * served from the results cache (rows of SBCacheResultEntity in the host's ActiveObjects).
 */
class SprintReleaseVelocityJobsTest {

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        // The sprints data set: boards 1 and 2, sprints 1-4 and release 1.0. All tests share one
        // instance and one cache, so cache counts are compared before and after each call.
        jira = JobTestSupport.start("sprints", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /** Cache rows as stored by an insert (version 2) or rewritten by an update (version 3 and up). */
    private static int cacheRows(int version) {
        // Counts cache rows by RESULT_VERSION; other tests add rows too, so only differences are
        // meaningful.
        return jira.host().getHostComponent(ActiveObjects.class).find(SBCacheResultEntity.class, "RESULT_VERSION = ?", version).length;
    }

    /**
     * Values are read as strings, so the expected lists also pin their format ("16.0" against
     * "18.00").
     */
    private static List<String> serie(JSONObject chart, String name) {
        List<String> values = new ArrayList<>();
        JSONArray data = chart.getJSONObject(name).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            values.add(data.getString(i));
        }
        return values;
    }

    @Test
    void sprintBurnupBurndownPerDayThenFromCache() throws Exception {
        Map<String, String> params = jira.jiraParams("boardId", "1", "sprintId", "1",
                "calculationField", "fieldStoryPoints", "sprintEndCriteria", "sprint_closure_date");
        int rowsBefore = cacheRows(2);
        int updatedBefore = cacheRows(3);
        // Taken before the first call: as cacheDeletionThreshold it keeps the row written by that
        // call valid for the second request.
        String before = String.valueOf(System.currentTimeMillis());

        JSONObject first = jira.call("sam", "ws-op-get-sprint-burndown-chart-data", params);
        JSONObject chart = JobTestSupport.executionResult(first);
        // start (twice), then the end of each day Mon 8 .. Fri 12 January
        assertEquals(List.of("01/08/2024", "01/08/2024", "01/09/2024", "01/10/2024", "01/11/2024", "01/12/2024"), serie(chart, "serieOxLabels"));
        // 16 committed; SCRUM-5 (3) removed on the 9th; SCRUM-4 (2) created in the sprint on the 10th; SCRUM-3 5 -> 8 on the 11th
        assertEquals(List.of("16.0", "16.0", "13.0", "15.0", "18.0", "18.0"), serie(chart, "serieCurrentScope"));
        // SCRUM-1 (5) done on the 10th, SCRUM-2 (3) and SCRUM-4 (2) on the 11th
        assertEquals(List.of("0.0", "0.0", "0.0", "5.0", "10.0", "10.0"), serie(chart, "serieBurned"));
        // Remaining is scope minus burned: 16-0, 13-0, 15-5 = 10, 18-10 = 8.
        assertEquals(List.of("16.0", "16.0", "13.0", "10.0", "8.0", "8.0"), serie(chart, "serieRemaining"));
        // The ideal line runs from the final scope of 18 to 0 in four steps of 4.5.
        assertEquals(List.of("18.00", "18.00", "13.50", "9.00", "4.50", "0.00"), serie(chart, "serieIdealBurnDown"));
        assertEquals("backend-processing-data-might-take-long-msg", first.getJSONObject("result").getString("idErrorMessage"));
        // The first computation inserts exactly one cache row.
        assertEquals(rowsBefore + 1, cacheRows(2));

        // a new task (finished tasks answer a repeated request for 30 s); entries stored after this threshold stay valid
        params.put("cacheDeletionThreshold", before);
        JSONObject second = jira.call("sam", "ws-op-get-sprint-burndown-chart-data", params);
        assertEquals("backend-cache-data-found-msg", second.getJSONObject("result").getString("idErrorMessage"));
        // the cached series carry the encoded ids of the sprint's issues (SCRUM-1 .. SCRUM-4), the first answer none
        JSONObject cached = JobTestSupport.executionResult(second);
        assertEquals("10001i3", cached.remove("issuesIDsEncoded"));
        // Apart from the encoded ids, the cached answer equals the computed one.
        assertTrue(chart.similar(cached));
        assertEquals(rowsBefore + 1, cacheRows(2));
        // A cache hit neither inserts nor rewrites a row.
        assertEquals(updatedBefore, cacheRows(3));
    }

    @Test
    void releaseBurnupBurndownWithForecastThenFromCache() throws Exception {
        Map<String, String> params = jira.jiraParams("dataSourceType", "jql", "jqlString", "project = SCRUM",
                "versionsToTrack", "1.0", "timeIntervalType", "8", "releaseId", "10100", "sprintDuration", "7",
                "integerResultCheckboxes", "1", "calculationField", "fieldStoryPoints", "isForecastDisplayed", "true");
        int rowsBefore = cacheRows(2);
        int updatedBefore = cacheRows(3);
        String before = String.valueOf(System.currentTimeMillis());

        JSONObject first = jira.call("sam", "ws-op-get-release-burndown-chart-data", params);
        JSONObject chart = JobTestSupport.executionResult(first);
        assertEquals(List.of("01/07/2024", "01/14/2024", "01/21/2024", "01/26/2024"), serie(chart, "serieOxLabels"));
        // issues that ever were in 1.0 (fixVersion WAS IN), counted while in 1.0; weeks from 8 January:
        // SCRUM-4 created and SCRUM-3 5 -> 8; SCRUM-5 moved to 2.0; SCRUM-6 added to 1.0
        assertEquals(List.of("20.0", "25.0", "22.0", "27.0"), serie(chart, "serieCurrentScope"));
        // Remaining is again scope minus burned: 20-0, 25-10 = 15, 22-18 = 4, 27-23 = 4.
        assertEquals(List.of("0.0", "10.0", "18.0", "23.0"), serie(chart, "serieBurned"));
        assertEquals(List.of("20.0", "15.0", "4.0", "4.0"), serie(chart, "serieRemaining"));
        // From the final scope of 27 to 0 in three steps of 9.
        assertEquals(List.of("27.00", "18.00", "9.00", "0.00"), serie(chart, "serieIdealBurnDown"));
        JSONObject velocity = chart.getJSONObject("velocityCalculationInfo");
        assertEquals(9.0, velocity.getDouble("calculatedCurrentVelocityPerInterval"), 1e-6);
        // The release has ended, so no forecast is shown and the velocity info is marked invalid.
        assertFalse(velocity.getBoolean("isValid"));
        assertTrue(velocity.getString("messageForUserJSONObject").contains("backend-forecast-not-displayed-release-finished"));
        assertEquals(rowsBefore + 1, cacheRows(2));

        // a new task (finished tasks answer a repeated request for 30 s); entries stored after this threshold stay valid
        params.put("cacheDeletionThreshold", before);
        JSONObject second = jira.call("sam", "ws-op-get-release-burndown-chart-data", params);
        // For the release chart a cache hit reports that latest changes are still being processed.
        assertEquals("backend-cache-data-found-processing-latest-changes-msg", second.getJSONObject("result").getString("idErrorMessage"));
        assertTrue(chart.similar(JobTestSupport.executionResult(second)));
        assertEquals(rowsBefore + 1, cacheRows(2));
        assertEquals(updatedBefore, cacheRows(3));

        // shown up to today with an entered velocity of 4 per week: the remaining 4 points take 7 more days
        params.put("cbDisplayDataAfterReleaseEndDate", "true");
        params.put("forecastUserProvidedVelocityValue", "4");
        JSONObject forecast = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-release-burndown-chart-data", params));
        // With data shown up to today, the fifth point repeats the final scope of 27.
        assertEquals(List.of("20.0", "25.0", "22.0", "27.0", "27.0"), serie(forecast, "serieCurrentScope").subList(0, 5));
        assertEquals("4.0", serie(forecast, "serieRemaining").get(serie(forecast, "serieRemaining").size() - 1));
        List<String> burned = serie(forecast, "serieForecastBurned");
        // The forecast reaches the full scope: 23 burned + 4 remaining = 27.
        assertEquals(List.of("23.00", "27.00"), burned.subList(burned.size() - 2, burned.size()));
        JSONObject info = forecast.getJSONObject("velocityCalculationInfo");
        assertTrue(info.getBoolean("isValid"));
        // 4 per 7-day sprint is 4/7 per day, so the 4 remaining points take 7 days; the ETA is
        // taken in UTC.
        assertEquals(4.0 / 7, info.getDouble("calculatedCurrentVelocityPerDay"), 1e-6);
        assertEquals(LocalDate.now(ZoneOffset.UTC).plusDays(7).toString(), info.getString("eta").substring(0, 10));
    }

    @Test
    void teamVelocityPerSprintThenFromCache() throws Exception {
        Map<String, String> params = jira.jiraParams("boardId", "1", "numberOfSprintsToDisplayData", "3",
                "numberOfSprintsToCalculateVelocity", "2", "calculationField", "fieldStoryPoints");
        int rowsBefore = cacheRows(2);
        int updatedBefore = cacheRows(3);
        String before = String.valueOf(System.currentTimeMillis());

        JSONObject chart = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-velocity-chart-data", params));
        JSONArray sprints = chart.getJSONArray("listSprintVelocityBeans");
        // {id, committed, final, completed, added, removed, rolling velocity over 2 sprints}
        double[][] expected = {{1, 16, 18, 10, 5, 3, 10}, {2, 11, 11, 11, 0, 0, 10.5}, {3, 9, 9, 5, 0, 0, 8}};
        assertEquals(3, sprints.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject sprint = sprints.getJSONObject(i).getJSONObject("sprintInfo");
            assertEquals(expected[i][0], sprint.getInt("id"));
            assertEquals(expected[i][1], sprint.getDouble("storyPointsInitiallyCommitted"), 1e-9);
            assertEquals(expected[i][2], sprint.getDouble("storyPointsFinallyCommitted"), 1e-9);
            assertEquals(expected[i][3], sprint.getDouble("storyPointsBurned"), 1e-9);
            assertEquals(expected[i][4], sprint.getDouble("storyPointsAdded"), 1e-9);
            assertEquals(expected[i][5], sprint.getDouble("storyPointsRemoved"), 1e-9);
            assertEquals(expected[i][6], sprints.getJSONObject(i).getDouble("sprintVelocity"), 1e-9);
        }
        // This equals the rolling value over the last two sprints, (11 + 5) / 2.
        assertEquals(8.0, chart.getDouble("averageVelocity"), 1e-9);
        // one row per closed sprint
        assertEquals(rowsBefore + 3, cacheRows(2));

        params.put("cacheDeletionThreshold", before);
        JSONObject second = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-velocity-chart-data", params));
        assertTrue(chart.similar(second));
        assertEquals(rowsBefore + 3, cacheRows(2));
        assertEquals(updatedBefore, cacheRows(3));
    }

    @Test
    void sprintEndCriteriaGiveTheirOwnSeries() throws Exception {
        // sprint 4 ends on Thu 8 February and is closed on Fri 9; LATE-2 (8) is done on the 9th
        Map<String, String> params = jira.jiraParams("boardId", "2", "sprintId", "4",
                "calculationField", "fieldStoryPoints", "sprintEndCriteria", "sprint_closure_date");
        List<String> closure = serie(JobTestSupport.executionResult(jira.call("sam", "ws-op-get-sprint-burndown-chart-data", params)), "serieBurned");
        // By closure date, LATE-2's 8 points of the 9th count: 13 burned in all.
        assertEquals("13.0", closure.get(closure.size() - 1));
        params.put("sprintEndCriteria", "sprint_end_date");
        JSONObject endDate = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-sprint-burndown-chart-data", params));
        // By end date (the 8th), LATE-2 is left out: 13 - 8 = 5.
        assertEquals(List.of("0.0", "0.0", "5.0", "5.0", "5.0"), serie(endDate, "serieBurned"));
        // 13 in three steps of 13/3: the last one a hair below zero
        assertEquals(List.of("13.00", "13.00", "8.67", "4.33", "0.00"), serie(endDate, "serieIdealBurnDown"));
    }

    @Test
    void quickFilteredRequestsAfterUnfilteredOnes() throws Exception {
        Map<String, String> sprint = jira.jiraParams("boardId", "1", "sprintId", "1",
                "calculationField", "fieldIssueCount", "sprintEndCriteria", "sprint_closure_date");
        // The unfiltered result is computed first, so the filtered request follows one for the
        // same board and sprint and must not be answered with it.
        jira.call("sam", "ws-op-get-sprint-burndown-chart-data", sprint);
        sprint.put("quickFilters", "5");
        // issue counts, so that the other tests' cache rows stay apart; quick filter 5 leaves out SCRUM-1 (done on the 10th)
        JSONObject burn = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-sprint-burndown-chart-data", sprint));
        // Without SCRUM-1, only SCRUM-2 and SCRUM-4, done on the 11th, are burned.
        assertEquals(List.of("0.0", "0.0", "0.0", "0.0", "2.0", "2.0"), serie(burn, "serieBurned"));

        Map<String, String> velocity = jira.jiraParams("boardId", "1", "numberOfSprintsToDisplayData", "3",
                "numberOfSprintsToCalculateVelocity", "2", "calculationField", "fieldIssueCount");
        jira.call("sam", "ws-op-get-velocity-chart-data", velocity);
        velocity.put("quickFilters", "5");
        JSONObject first = JobTestSupport.executionResult(jira.call("sam", "ws-op-get-velocity-chart-data", velocity))
                .getJSONArray("listSprintVelocityBeans").getJSONObject(0).getJSONObject("sprintInfo");
        // The four committed issues minus SCRUM-1 leave 3; SCRUM-2 and SCRUM-4 make the 2
        // completed.
        assertEquals(3, first.getDouble("storyPointsInitiallyCommitted"), 1e-9);
        assertEquals(2, first.getDouble("storyPointsBurned"), 1e-9);
    }

    @Test
    void unknownEndCriteriaBoardAndDataSource() throws Exception {
        Map<String, String> sprint = jira.jiraParams("boardId", "1", "calculationField", "fieldStoryPoints",
                "sprintId", "1", "sprintEndCriteria", "whenever");
        HttpResponse<String> badCriteria = jira.raw("sam", true, "ws-op-get-sprint-burndown-chart-data", sprint);
        assertEquals(400, badCriteria.statusCode());
        // The body escapes the quotes around the unknown value as HTML entities.
        assertTrue(badCriteria.body().contains("Unknown value &apos;whenever&apos;"));
        sprint.put("sprintEndCriteria", "sprint_end_date");
        sprint.put("boardId", "99");
        // An unknown board comes back as a normal answer with wasError set, not as an HTTP error.
        JSONObject noBoard = jira.call("sam", "ws-op-get-sprint-burndown-chart-data", sprint).getJSONObject("result");
        assertTrue(noBoard.getBoolean("wasError"));
        assertTrue(noBoard.getString("errorMessage").contains("[board-not-found-404]"));

        Map<String, String> release = jira.jiraParams("timeIntervalType", "8", "releaseId", "10100",
                "integerResultCheckboxes", "1", "sprintDuration", "7");
        HttpResponse<String> noSource = jira.raw("sam", true, "ws-op-get-release-burndown-chart-data", release);
        assertEquals(400, noSource.statusCode());
        // The release chart needs a data source; without one the answer is HTTP 400.
        assertTrue(noSource.body().contains("boardId or filterName is required"));
    }
}
