/*
 * Each test starts its own host from the gate data in try-with-resources, so it stops even when an
 * assertion fails. The unlicensed test walks the gates in order: no session gives 401, a session
 * without the ajax header gives an error message, and both without a licence give invalidLicense.
 * The licensed test checks the hour offsets of two zones and the answer to an unknown operation.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J0 (login, ajax header, licence) and J17 (clock, time-zone difference) through the real servlet. */
class GateAndClockTest {

    @Test
    void anonymousThenNoHeaderThenNoLicence() throws Exception {
        try (JobTestSupport jira = JobTestSupport.start("gate", false)) {
            Map<String, String> gmt = Map.of("calculateTimeZoneForGMT", "Asia/Kolkata");
            // A null user sends no session cookie.
            assertEquals(401, jira.raw(null, true, "ws-op-clock", gmt).statusCode());

            HttpResponse<String> noHeader = jira.raw("dora", false, "ws-op-clock", gmt);
            assertEquals("missing-teltetro-ajax-header", new JSONObject(noHeader.body()).getString("errorMessage"));

            JSONObject unlicensed = jira.call("dora", "ws-op-clock", gmt);
            assertTrue(unlicensed.getBoolean("invalidLicense"));
            assertTrue(unlicensed.getString("errorMessage").contains("not licensed"));
        }
    }

    @Test
    void clockAndTimeZoneDifferenceWithLicence() throws Exception {
        try (JobTestSupport jira = JobTestSupport.start("gate", true)) {
            JSONObject clock = jira.call("dora", "ws-op-clock", Map.of("calculateTimeZoneForGMT", "Asia/Kolkata"));
            // Offsets are fractional hours, compared as doubles with a tolerance.
            assertEquals(5.5, clock.getDouble("result"), 1e-9);

            JSONObject difference = jira.call("dora", "ws-get-time-zone-difference", Map.of("calculateTimeZoneForGMT", "America/Caracas"));
            assertEquals(-4.0, difference.getDouble("result"), 1e-9);

            // An unknown operation still answers with a JSON body, with success false.
            JSONObject unknown = jira.call("dora", "ws-op-no-such-operation", Map.of());
            assertFalse(unknown.getBoolean("success"));
            assertEquals("unknown-ws-operation", unknown.getString("errorMessage"));
        }
    }
}
