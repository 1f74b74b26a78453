/*
 * Runs operations that read no Jira data through the servlet, with a host started once for the
 * class on the lookups data set. A working call carries its value in result; a formula that breaks
 * a rule comes back with success false and an errorMessage, while a missing required parameter is
 * rejected with status 400.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J18 (countdown) and J30 (formula validation): jobs that read no Jira data, through the real servlet. */
class SmallJobsTest {

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("lookups", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void countdownInTheUsersTimeZone() throws Exception {
        ZoneId zone = ZoneId.of("Asia/Kolkata");
        // Today is taken in the Kolkata zone, not the JVM's, so the target is ten calendar days
        // ahead for the user even when UTC is on another date.
        LocalDate target = LocalDate.now(zone).plusDays(10);
        JSONObject answer = jira.call("dora", "ws-op-compute-days-remaining",
                Map.of("targetDate", target.toString(), "userTimeZoneId", zone.getId()));
        // calendar days in the user's zone, whatever the time of day
        assertEquals(10, answer.getLong("result"));
    }

    @Test
    void formulasEvaluatedWithSampleValues() throws Exception {
        // Each variable gets the sample value 5: 2*5+1 = 11 and 5+5*2 = 15.
        assertEquals(11, jira.call("dora", "ws-op-validate-math-formula", Map.of("mathFormula", "2*x+1")).getInt("result"));
        assertEquals(15, jira.call("dora", "ws-op-validate-advanced-math-formula",
                Map.of("mathFormula", "a+b*2", "cbVariableA", "true", "cbVariableB", "true")).getInt("result"));
        // c = 5 divides by zero, so the sample value 1 is taken: (1+1)/(1-5)
        assertEquals(-0.5, jira.call("dora", "ws-op-validate-advanced-math-formula",
                Map.of("mathFormula", "(a+b)/(c-5)", "cbVariableA", "true", "cbVariableB", "true", "cbVariableC", "true")).getDouble("result"), 1e-9);
    }

    @Test
    void missingParametersAndInvalidFormulas() throws Exception {
        HttpResponse<String> noTarget = jira.raw("dora", true, "ws-op-compute-days-remaining", Map.of("userTimeZoneId", "UTC"));
        assertEquals(400, noTarget.statusCode());
        assertTrue(noTarget.body().contains("targetDate is required"));

        // The basic formula must use x, with no ^ and no functions such as SQRT; the advanced one
        // accepts only variables whose cbVariable flag is set and needs at least one.
        assertInvalid("ws-op-validate-math-formula", Map.of("mathFormula", "2*y+1"), "Formula must contain variable x");
        assertInvalid("ws-op-validate-math-formula", Map.of("mathFormula", "x^2"), "Exponentiation is not allowed");
        assertInvalid("ws-op-validate-math-formula", Map.of("mathFormula", "SQRT(x)"), "Function not allowed: SQRT");
        assertInvalid("ws-op-validate-advanced-math-formula", Map.of("mathFormula", "a+b*2", "cbVariableA", "true"), "Variable not enabled: b");
        assertInvalid("ws-op-validate-advanced-math-formula", Map.of("mathFormula", "MAX(2, 3)"), "Formula must contain at least one variable");
    }

    /**
     * endsWith leaves room for a prefix before the message; the full message is the failure text.
     */
    private static void assertInvalid(String operation, Map<String, String> params, String message) throws Exception {
        JSONObject answer = jira.call("dora", operation, params);
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getString("errorMessage").endsWith(message), answer.getString("errorMessage"));
    }
}
