package com.teltetro.great.gadgets.common.ws.enums;

/**
 * Which date ends a sprint in the burnup/burndown chart; getValue is the request parameter
 * sprintEndCriteria.
 */
public enum SprintEndDateCriteria {
    /**
     * Send getValue, not name() or toString(), which give the uppercase constant name.
     */
    SPRINT_END_DATE("sprint_end_date"),
    SPRINT_CLOSURE_DATE("sprint_closure_date");

    private final String value;

    SprintEndDateCriteria(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
