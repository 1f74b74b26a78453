/*
 * Lists the values a calculation can be based on. toString returns the stored text, which mixes
 * display labels such as Story Points with lowercase identifiers such as timeoriginalestimate.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum CalculationFieldType {
    STORY_POINTS("Story Points"),
    STORY_POINT_ESTIMATE_NEXT_GEN("Story point estimate"),
    ORIGINAL_TIME_ESTIMATE("timeoriginalestimate"),
    REMAINING_TIME_ESTIMATE("timeremainingestimate"),
    ALL_TIME_FIELDS("allTimeFields"),
    ISSUE_COUNT("Issue Count"),
    CUSTOM_FIELD("custom"),
    SATISFACTION_FIELD("satisfaction");

    private final String text;

    private CalculationFieldType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
