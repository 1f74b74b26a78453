package com.teltetro.great.gadgets.common.ws;

import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.IssueStateBean;
import com.teltetro.great.gadgets.common.ws.enums.CumulativeFlowBandsGenerationMethod;

import java.util.List;
import java.util.Map;

/**
 * The rules by which one state of an issue (its values at the end of a chart interval) adds to the
 * series of the charts. Time values are in seconds (hours on Azure); the tasks convert them.
 * <ul>
 * <li>"fieldIssueCount": every issue counts 1.</li>
 * <li>"allTimeFields": the scope is time spent plus remaining estimate; burned is the time spent,
 * plus the remaining estimate once the issue is done.</li>
 * <li>"fieldRemainingTimeEstimate": the scope is time spent plus remaining estimate; burned is the
 * time spent.</li>
 * <li>any other field (story points, original estimate, custom fields): the state's value, burned
 * once the issue is done.</li>
 * </ul>
 * A state that is not in the sprint (or, for releases and run charts, not yet created) adds nothing.
 */
public final class BusinessLogic {

    private static final String FIX_VERSIONS_FIELD = "fixVersions";

    private BusinessLogic() {
    }

    public static Double getContributionToSprintScope(IssueStateBean state, String calculationField) {
        if (!state.isInSprint()) {
            return 0d;
        }
        return getScopeValue(state, calculationField);
    }

    public static Double getContributionToSprintBurnedItems(IssueStateBean state, List<Integer> listDoneStatuses, String calculationField) {
        if (!state.isInSprint()) {
            return 0d;
        }
        // Done means the state's status is in listDoneStatuses; a null list means no issue is ever
        // done.
        return getBurnedValue(state, isIssueStatusInListOfStatuses(state, listDoneStatuses), calculationField);
    }

    /**
     * In a release the state counts once the issue exists; when the scope is given by fix versions
     * (not on Azure, whose work items carry none) the issue must also be in one of them.
     */
    public static Double getContributionToReleaseScope(IssueStateBean state, String calculationField, boolean isScopeByFixVersion,
                                                       List<String> listFixVersionsForReleaseScope, boolean isAzureEnvironment) {
        if (!isInReleaseScope(state, isScopeByFixVersion, listFixVersionsForReleaseScope, isAzureEnvironment)) {
            return 0d;
        }
        return getScopeValue(state, calculationField);
    }

    public static Double getContributionToReleaseBurnedItems(IssueStateBean state, List<Integer> listDoneStatuses, String calculationField,
                                                             boolean isScopeByFixVersion, List<String> listFixVersionsForReleaseScope,
                                                             boolean isAzureEnvironment) {
        if (!isInReleaseScope(state, isScopeByFixVersion, listFixVersionsForReleaseScope, isAzureEnvironment)) {
            return 0d;
        }
        return getBurnedValue(state, isIssueStatusInListOfStatuses(state, listDoneStatuses), calculationField);
    }

    /**
     * An existing issue is work in progress while its status is one of the WIP statuses.
     */
    public static Double getContributionToWipRunItems(IssueStateBean state, List<Integer> listWipStatuses, String calculationField) {
        // A null listWipStatuses makes every state contribute 0.
        if (!state.isInSprint() || !isIssueStatusInListOfStatuses(state, listWipStatuses)) {
            return 0d;
        }
        return getValue(state, calculationField);
    }

    public static Double getContributionToBand(IssueStateBean state, String calculationField) {
        return getValue(state, calculationField);
    }

    /**
     * Azure values are already in hours; the value itself is taken as on Jira.
     */
    public static Double getContributionToBandAzure(IssueStateBean state, String calculationField) {
        return getValue(state, calculationField);
    }

    /**
     * Returns the band (key of mapStatusesOfChartBands) that the state falls in, or null when the
     * issue is in no band (not created yet, out of the sprint, or a status/type no band holds).
     * Bands by issue type hold type ids; bands by extra field are keyed by the field's value.
     */
    public static String getBandBasedOnState(IssueStateBean state, Map<String, List<Integer>> mapStatusesOfChartBands,
                                             CumulativeFlowBandsGenerationMethod bandsCalculationMethod, String fieldForBands) {
        if (!state.isInSprint()) {
            return null;
        }

        // Extra-field bands ignore status and type; the state's value of that field must equal a
        // band key exactly.
        if (bandsCalculationMethod == CumulativeFlowBandsGenerationMethod.BY_EXTRA_FIELD) {
            String value = state.getCustomValue(fieldForBands);
            return mapStatusesOfChartBands.containsKey(value) ? value : null;
        }

        // Every method other than BY_ISSUE_TYPE and BY_EXTRA_FIELD matches the status id.
        int idToLookFor = (bandsCalculationMethod == CumulativeFlowBandsGenerationMethod.BY_ISSUE_TYPE) ? state.getType() : state.getStatus();

        // When an id is in several bands, the first band in the map's iteration order wins.
        for (Map.Entry<String, List<Integer>> band : mapStatusesOfChartBands.entrySet()) {
            if (band.getValue() != null && band.getValue().contains(idToLookFor)) {
                return band.getKey();
            }
        }
        return null;
    }

    /**
     * The work committed at the sprint start (first state). With "allTimeFields" the time spent
     * before the start is left out when ignoreTimeSpentBeforeSprintStart is set.
     */
    public static double getContributionToSprintVelocityInitiallyCommitted(List<IssueStateBean> states, String calculationField,
                                                                          boolean ignoreTimeSpentBeforeSprintStart) {
        // states must hold at least one state, or get(0) throws IndexOutOfBoundsException.
        IssueStateBean firstState = states.get(0);

        if (Constants.CALCULATION_FIELD_ALL_TIME_FIELDS.equals(calculationField)) {
            // 3 spent and 8 remaining at the start give 8 when ignoring the time spent, else 11.
            return (ignoreTimeSpentBeforeSprintStart ? 0 : firstState.getTimeSpent()) + firstState.getTimeRemaining();
        }
        return getValue(firstState, calculationField);
    }

    /**
     * The work committed at the sprint end (last state). With "allTimeFields" the time spent
     * before the start is left out when ignoreTimeSpentBeforeSprintStart is set.
     */
    public static double getContributionToSprintVelocityFinallyCommitted(List<IssueStateBean> states, String calculationField,
                                                                        boolean ignoreTimeSpentBeforeSprintStart) {
        IssueStateBean lastState = states.get(states.size() - 1);

        if (Constants.CALCULATION_FIELD_ALL_TIME_FIELDS.equals(calculationField)) {
            // 3 spent at the start and 10 spent plus 2 remaining at the end give 10 - 3 + 2 = 9
            // when ignoring, else 12.
            double timeSpentBeforeStart = ignoreTimeSpentBeforeSprintStart ? states.get(0).getTimeSpent() : 0;
            return lastState.getTimeSpent() - timeSpentBeforeStart + lastState.getTimeRemaining();
        }
        return getValue(lastState, calculationField);
    }

    /**
     * The unit of a velocity per interval, e.g. "story points per 14 days".
     */
    public static String getVelocityUnitMeasureForCalculationField(String calculationField, int intervalDays) {
        String unit;

        // Only the three time fields are in hours; every other field, custom ones included, is
        // reported as story points.
        if (Constants.CALCULATION_FIELD_ISSUE_COUNT.equals(calculationField)) {
            unit = "issues";
        } else if (Constants.CALCULATION_FIELD_ORIGINAL_TIME_ESTIMATE.equals(calculationField) || Constants.CALCULATION_FIELD_ALL_TIME_FIELDS.equals(calculationField)
                || Constants.CALCULATION_FIELD_REMAINING_TIME_ESTIMATE.equals(calculationField)) {
            unit = "hours";
        } else {
            unit = "story points";
        }

        // 1 gives "issues per 1 day"; 14 gives "hours per 14 days".
        return unit + " per " + intervalDays + (intervalDays == 1 ? " day" : " days");
    }

    public static boolean isIssueStatusInListOfStatuses(IssueStateBean state, List<Integer> listStatuses) {
        return listStatuses != null && listStatuses.contains(state.getStatus());
    }

    private static boolean isInReleaseScope(IssueStateBean state, boolean isScopeByFixVersion, List<String> listFixVersionsForReleaseScope,
                                            boolean isAzureEnvironment) {
        if (!state.isInSprint()) {
            return false;
        }
        if (isScopeByFixVersion && !isAzureEnvironment) {
            // the fix versions of a state are names joined by ", "
            return Util.isAtLeastOneItemInStringOfValuesSeparated(state.getCustomValue(FIX_VERSIONS_FIELD), listFixVersionsForReleaseScope, "\\s*,\\s*");
        }
        return true;
    }

    private static double getValue(IssueStateBean state, String calculationField) {
        // Issue count ignores the field: every counted state adds 1, whatever its estimate.
        return Constants.CALCULATION_FIELD_ISSUE_COUNT.equals(calculationField) ? 1d : state.getPrimaryEstimationField();
    }

    private static double getScopeValue(IssueStateBean state, String calculationField) {
        // Both time modes share this scope: 4 spent and 6 remaining give 10.
        if (Constants.CALCULATION_FIELD_ALL_TIME_FIELDS.equals(calculationField) || Constants.CALCULATION_FIELD_REMAINING_TIME_ESTIMATE.equals(calculationField)) {
            return state.getTimeSpent() + state.getTimeRemaining();
        }
        return getValue(state, calculationField);
    }

    private static double getBurnedValue(IssueStateBean state, boolean isDone, String calculationField) {
        if (Constants.CALCULATION_FIELD_ALL_TIME_FIELDS.equals(calculationField)) {
            // With 4 spent and 6 remaining, an open issue burns 4 and a done issue burns 10, so a
            // done issue burns its whole scope.
            return state.getTimeSpent() + (isDone ? state.getTimeRemaining() : 0);
        }
        if (Constants.CALCULATION_FIELD_REMAINING_TIME_ESTIMATE.equals(calculationField)) {
            // Burns the time spent whether or not the issue is done: 4 of a scope of 10.
            return state.getTimeSpent();
        }
        // A done issue with 5 story points burns 5; until it is done it burns 0.
        return isDone ? getValue(state, calculationField) : 0;
    }
}
