/*
 * Runs the filter-based and advanced formula operations through the servlet on one licensed host
 * that start builds once for the class and stop closes after all tests, so every test shares the
 * jira field and its data. raw adds the common Jira parameters and calls as user dora with the
 * ajax header, returning status and body; result parses that body and takes its result object.
 * Parameter faults are checked as HTTP 400 answers, while faults found during the computation come
 * back inside result with wasError set.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J11 (filter-based formula) and J12 (advanced formula, variables A-I) on standin/formulas.json: FM-1..FM-5 with
 * story points 5, 8, 3, none, 2; filter 10000 "FM all" (all five), filter 10001 "FM stories" (FM-1, FM-2).
 */
class FormulaJobsTest {

    /**
     * The operation names the servlet dispatches on: FORMULA answers with one value, ADVANCED with
     * an array of formula results.
     */
    private static final String FORMULA = "ws-op-get-filter-based-gadget-data";
    private static final String ADVANCED = "ws-op-get-advanced-filter-based-gadget-data";

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        // Licensed, so operations compute instead of answering with invalidLicense as the
        // unlicensed host in GateAndClockTest does.
        jira = JobTestSupport.start("formulas", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    private static HttpResponse<String> raw(String operation, String... keysAndValues) throws Exception {
        // The pairs must come as name then value with an even count, since jiraParams reads them
        // two at a time; jiraParams also sets executeSync=true, so the computed value is already
        // in the answer.
        return jira.raw("dora", true, operation, jira.jiraParams(keysAndValues));
    }

    private static JSONObject result(String operation, String... keysAndValues) throws Exception {
        // Only for answers that carry a result object: the 400 answers in filterBasedFormulaRules
        // are read through raw instead, as getJSONObject would throw on them.
        return new JSONObject(raw(operation, keysAndValues).body()).getJSONObject("result");
    }

    @Test
    void filterBasedFormulaOverFilterAndJql() throws Exception {
        // Count over the five issues of filter 10000; a count reads 5, without the .0 that the
        // summing formulas below give.
        assertEquals("5", result(FORMULA, "dataSourceType", "filter", "filterName", "10000", "formula", "count")
                .getString("executionResult"));
        // (5 + 8 + 3 + 2) * 2, the transformation applied by EvalEx
        assertEquals("36.0", result(FORMULA, "dataSourceType", "filter", "filterName", "10000", "formula", "sum",
                "calculationField", "customfield_10101", "transformationExpression", "x*2").getString("executionResult"));
        // the issue without story points counts as 0: 18 / 5
        assertEquals("3.6", result(FORMULA, "dataSourceType", "jql", "jqlString", "project = FM", "formula", "average",
                "calculationField", "customfield_10101").getString("executionResult"));
        // The filter is named here instead of given by id; the minimum is 2.0, not 0, so the issue
        // without story points stays out of the minimum though it counts in the average above.
        assertEquals("2.0", result(FORMULA, "dataSourceType", "filter", "filterName", "FM all", "formula", "min",
                "calculationField", "customfield_10101").getString("executionResult"));
        // extraFilteringJQL narrows filter 10000 to Tasks: the maximum drops from the 8 of the
        // whole filter to 3.0.
        assertEquals("3.0", result(FORMULA, "dataSourceType", "filter", "filterName", "10000", "formula", "max",
                "calculationField", "customfield_10101", "extraFilteringJQL", "issuetype = Task").getString("executionResult"));
    }

    @Test
    void filterBasedFormulaRules() throws Exception {
        // A board source is refused at the parameter check with status 400 instead of being run.
        HttpResponse<String> board = raw(FORMULA, "dataSourceType", "board", "boardId", "1", "formula", "count");
        assertEquals(400, board.statusCode());
        assertTrue(board.body().contains("Unsupported dataSourceType"));

        // The jql source without jqlString fails the same way, before any search.
        HttpResponse<String> noJql = raw(FORMULA, "dataSourceType", "jql", "formula", "count");
        assertEquals(400, noJql.statusCode());
        assertTrue(noJql.body().contains("jqlString is required"));

        // An unknown filter passes the parameter check; the failure shows up only in the computed
        // result.
        JSONObject unknownFilter = result(FORMULA, "dataSourceType", "filter", "filterName", "99999", "formula", "count");
        assertTrue(unknownFilter.getBoolean("wasError"));
        assertTrue(unknownFilter.getString("errorMessage").contains("does not exist for the field"));

        // a transformation without x is refused: no value at all
        JSONObject badTransformation = result(FORMULA, "dataSourceType", "filter", "filterName", "10000", "formula", "count",
                "transformationExpression", "y+1");
        // No error is flagged, so the refused transformation is told apart from a failed search
        // only by the missing executionResult.
        assertFalse(badTransformation.getBoolean("wasError"));
        assertFalse(badTransformation.has("executionResult"));
    }

    @Test
    void advancedFormulaOverVariables() throws Exception {
        // a = count of FM all = 5, b = sum over the stories JQL = 13, c = average over "FM stories" (type left out) = 6.5
        JSONObject answer = result(ADVANCED,
                "cbVariableA", "true", "dataSourceTypeA", "filter", "filterNameA", "10000", "formulaA", "count",
                "cbVariableB", "true", "dataSourceTypeB", "jql", "jqlStringB", "project = FM AND issuetype = Story",
                "formulaB", "sum", "calculationFieldB", "customfield_10101",
                "cbVariableC", "true", "filterNameC", "FM stories", "formulaC", "average", "calculationFieldC", "customfield_10101",
                "useFormula1", "true", "mathFormula1", "a+b",
                "useFormula2", "true", "mathFormula2", "b/a*c",
                "useFormula3", "true", "mathFormula3", "a^2",
                "useFormula4", "true", "mathFormula4", "max(a,b)",
                "useFormula5", "true", "mathFormula5", "min(a,b)",
                "useFormula6", "false", "mathFormula6", "a");
        // the "i" of min is no variable: I is off
        assertFalse(answer.getBoolean("wasError"));
        // Traced: 1 is 5+13 = 18.0, 2 is 13/5*6.5 = 2.6*6.5 = 16.9, 3 (a^2) gives N/A, 4 is
        // max(5,13) = 13.0, 5 is min(5,13) = 5.0, 6 is switched off and 7 to 9 were never given,
        // so those four read N/A; every value is a string.
        assertEquals(List.of("18.0", "16.9", "N/A", "13.0", "5.0", "N/A", "N/A", "N/A", "N/A"),
                answer.getJSONArray("executionResult").toList());
    }

    @Test
    void advancedFormulaUnknownFilterNamesItsVariable() throws Exception {
        // dataSourceTypeA is left out, as for C above, and the filter is still looked up.
        JSONObject unknownFilter = result(ADVANCED, "cbVariableA", "true", "filterNameA", "99999", "formulaA", "count",
                "useFormula1", "true", "mathFormula1", "a+1");
        assertTrue(unknownFilter.getBoolean("wasError"));
        assertTrue(unknownFilter.getString("errorMessage").contains("does not exist for the field"));
        // paramsErrorMessage names the failing variable by its lower-case letter, the one used in
        // the formulas.
        assertEquals("a", unknownFilter.getJSONArray("paramsErrorMessage").getString(0));

        // a formula over a variable that is switched off gives N/A
        JSONObject offVariable = result(ADVANCED, "cbVariableA", "true", "filterNameA", "10000", "formulaA", "count",
                "useFormula1", "true", "mathFormula1", "a+b");
        // B is never enabled, yet a+b yields N/A rather than an error.
        assertFalse(offVariable.getBoolean("wasError"));
        assertEquals("N/A", offVariable.getJSONArray("executionResult").getString(0));
    }
}
