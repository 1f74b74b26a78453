/*
 * JUnit 5 tests of BusinessLogic's static helpers, which turn one IssueStateBean, or a list of
 * them, into a number or a band name for a chart. Most cases build their fixture with state(),
 * changing only the in-sprint flag and the status id. The calculation field is passed as a string
 * such as "fieldIssueCount", "fieldStoryPoints" or "allTimeFields". DONE is the done-status list
 * that the burned-item helpers take.
 */
package com.teltetro.great.gadgets.common.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.enums.CumulativeFlowBandsGenerationMethod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BusinessLogicTest {

    /**
     * Status ids the burned-item helpers count as done: status 10 burns, status 1 does not.
     */
    static final List<Integer> DONE = List.of(10, 11);

    /** value 5, remaining 3600 s, spent 7200 s, type 3, fix versions "1.0, 2.0". */
    static IssueStateBean state(boolean inSprint, int status) {
        // The in-sprint flag is the sixth argument and the status id the seventh; every other
        // value is fixed, so each expected number below comes from 5, 3600 or 7200.
        return new IssueStateBean("K-1", 0, 5, 3600, 7200, inSprint, status, 3, "1.0, 2.0");
    }

    @Test
    void sprintScopeAndBurnedFollowTheCalculationField() {
        // Three fixtures: in the sprint and not done; in the sprint with a done status; and a done
        // status with the in-sprint flag off.
        IssueStateBean open = state(true, 1), done = state(true, 10), removed = state(false, 10);

        // Issue count gives 1 per issue whatever its value; story points give the fixture's 5.
        assertEquals(1.0, BusinessLogic.getContributionToSprintScope(open, "fieldIssueCount"));
        assertEquals(5.0, BusinessLogic.getContributionToSprintScope(open, "fieldStoryPoints"));
        // Burned items need a status in DONE: status 1 gives 0, and status 10 gives the full 5
        // points or 1 issue.
        assertEquals(0.0, BusinessLogic.getContributionToSprintBurnedItems(open, DONE, "fieldStoryPoints"));
        assertEquals(5.0, BusinessLogic.getContributionToSprintBurnedItems(done, DONE, "fieldStoryPoints"));
        assertEquals(1.0, BusinessLogic.getContributionToSprintBurnedItems(done, DONE, "fieldIssueCount"));

        // all time fields: scope = spent + remaining, burned = spent (+ remaining once done)
        assertEquals(10800.0, BusinessLogic.getContributionToSprintScope(open, "allTimeFields"));
        // The open issue burns its 7200 spent seconds; the done one burns 7200 + 3600 = 10800, the
        // same as its scope.
        assertEquals(7200.0, BusinessLogic.getContributionToSprintBurnedItems(open, DONE, "allTimeFields"));
        assertEquals(10800.0, BusinessLogic.getContributionToSprintBurnedItems(done, DONE, "allTimeFields"));
        // With the remaining-time field, a done issue is expected to burn 7200, which equals the
        // fixture's spent figure, not its 3600 remaining.
        assertEquals(7200.0, BusinessLogic.getContributionToSprintBurnedItems(done, DONE, "fieldRemainingTimeEstimate"));

        // out of the sprint: nothing
        assertEquals(0.0, BusinessLogic.getContributionToSprintScope(removed, "fieldIssueCount"));
        assertEquals(0.0, BusinessLogic.getContributionToSprintBurnedItems(removed, DONE, "allTimeFields"));
    }

    @Test
    void releaseScopeByFixVersionAndWipRun() {
        IssueStateBean done = state(true, 10);

        // With the third argument true, the fixture's fix versions "1.0, 2.0" are matched against
        // the list: 2.0 is among them, so the 5 points count, while 3.0 is not and gives 0.
        assertEquals(5.0, BusinessLogic.getContributionToReleaseScope(done, "fieldStoryPoints", true, List.of("2.0"), false));
        assertEquals(0.0, BusinessLogic.getContributionToReleaseScope(done, "fieldStoryPoints", true, List.of("3.0"), false));
        // With the last argument true, the same mismatch with 3.0 still counts the 5 points.
        assertEquals(5.0, BusinessLogic.getContributionToReleaseScope(done, "fieldStoryPoints", true, List.of("3.0"), true));
        // With the third argument false and an empty version list, a done issue burns its 5 points
        // for the release.
        assertEquals(5.0, BusinessLogic.getContributionToReleaseBurnedItems(done, DONE, "fieldStoryPoints", false, List.of(), false));
        // Release scope is also expected to be 0 when the in-sprint flag is false.
        assertEquals(0.0, BusinessLogic.getContributionToReleaseScope(state(false, 10), "fieldIssueCount", false, List.of(), false));

        // A status in the WIP status list counts 1 issue; status 10, outside the list, counts 0.
        assertEquals(1.0, BusinessLogic.getContributionToWipRunItems(state(true, 2), List.of(2), "fieldIssueCount"));
        assertEquals(0.0, BusinessLogic.getContributionToWipRunItems(state(true, 10), List.of(2), "fieldIssueCount"));
    }

    @Test
    void bandIsFoundByStatusTypeOrExtraField() {
        // Maps each band name to the status ids that belong to it; the LinkedHashMap keeps the
        // bands in insertion order.
        Map<String, List<Integer>> byStatus = new LinkedHashMap<>();
        byStatus.put("To Do", List.of(1));
        byStatus.put("Done", List.of(10, 11));

        // Status 11 is in the Done list, so that band is named. Status 99 is in no band and gives
        // null, and an issue out of the sprint gives null even with a listed status.
        assertEquals("Done", BusinessLogic.getBandBasedOnState(state(true, 11), byStatus, CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES, null));
        assertNull(BusinessLogic.getBandBasedOnState(state(true, 99), byStatus, CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES, null));
        assertNull(BusinessLogic.getBandBasedOnState(state(false, 11), byStatus, CumulativeFlowBandsGenerationMethod.BY_ISSUE_STATUSES, null));
        // By issue type, the lookup uses the fixture's type 3, not its status 1.
        assertEquals("Bug", BusinessLogic.getBandBasedOnState(state(true, 1), Map.of("Bug", List.of(3)), CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE, null));

        Map<String, List<Integer>> byField = new LinkedHashMap<>();
        // For an extra field, the band key is the field's text value itself, so its status list
        // can be null.
        byField.put("1.0, 2.0", null);
        assertEquals("1.0, 2.0", BusinessLogic.getBandBasedOnState(state(true, 1), byField, CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD, "fixVersions"));

        assertEquals(1.0, BusinessLogic.getContributionToBand(state(true, 1), "fieldIssueCount"));
    }

    @Test
    void velocityCommitmentTakesFirstAndLastState() {
        // The first state has value 3, remaining 3600 and spent 1800 with status 1; the last has
        // value 8, remaining 0 and spent 9000 with done status 10.
        IssueStateBean first = new IssueStateBean("K-1", 0, 3, 3600, 1800, true, 1);
        IssueStateBean last = new IssueStateBean("K-1", 4, 8, 0, 9000, true, 10);
        List<IssueStateBean> states = List.of(first, last);

        // Initial commitment reads the first state (3 points); final commitment reads the last one
        // (8 points, or 1 issue).
        assertEquals(3.0, BusinessLogic.getContributionToSprintVelocityInitiallyCommitted(states, "fieldStoryPoints", false));
        assertEquals(8.0, BusinessLogic.getContributionToSprintVelocityFinallyCommitted(states, "fieldStoryPoints", false));
        assertEquals(1.0, BusinessLogic.getContributionToSprintVelocityFinallyCommitted(states, "fieldIssueCount", false));
        // With the flag false, the first state's time is 3600 + 1800 = 5400; with it true, only
        // the 3600 remaining counts.
        assertEquals(5400.0, BusinessLogic.getContributionToSprintVelocityInitiallyCommitted(states, "allTimeFields", false));
        assertEquals(3600.0, BusinessLogic.getContributionToSprintVelocityInitiallyCommitted(states, "allTimeFields", true));
        // 7200 matches the last state's 9000 spent minus the first state's 1800, plus its 0
        // remaining.
        assertEquals(7200.0, BusinessLogic.getContributionToSprintVelocityFinallyCommitted(states, "allTimeFields", true));

        // Story points keep their name with "14 days"; time fields are labelled in hours, and a
        // period of 1 gives the singular "day".
        assertEquals("story points per 14 days", BusinessLogic.getVelocityUnitMeasureForCalculationField("fieldStoryPoints", 14));
        assertEquals("hours per 1 day", BusinessLogic.getVelocityUnitMeasureForCalculationField("allTimeFields", 1));
    }
}
