/*
 * Lists kinds of issue change, each with the text toString returns in place of the constant name.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum IssueChangeType {
    STORY_POINTS("Story Points"),
    STORY_POINT_ESTIMATE("Story point estimate"),
    SPRINT("Sprint"),
    STATUS("status"),
    ORIGINAL_TIME_ESTIMATE("timeoriginalestimate"),
    /**
     * The text is timeestimate, not the timeremainingestimate used by CalculationFieldType, so the
     * two enums' strings do not match.
     */
    REMAINING_TIME_ESTIMATE("timeestimate"),
    TIME_SPENT("timespent"),
    PARENT("Parent"),
    TYPE("issuetype"),
    EXTRA_FIELD("extraField");

    private final String text;

    private IssueChangeType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
