/*
 * Lists five ways to measure how old a work item is, each with a full-sentence description from
 * getKey and a number from getValue.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum WipAgingChartAgeCalculationMethod {
    ALL_TIME_OCCURRENCES_IN_CURRENT_STATUS_OR_COLUMN("Sum-up the time of all the occurrences in current status or board column", 1),
    ALL_TIME_OCCURRENCES_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN("Sum-up the time of all the occurrences in the category of its current status or board column", 2),
    TIME_SINCE_FIRST_ENTRANCE_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN("The time since the first occurrence in the category of its current status or board column", 3),
    TIME_SINCE_ISSUE_CREATION("The time since the work item creation", 4),
    TIME_SINCE_LAST_ENTRY("The time since the last entry in status or column", 5);

    private final String key;
    /**
     * Values run 1 to 5 in declaration order, matching ordinal() plus one; being stored, each
     * number stays with its constant if the order changes.
     */
    private final Integer value;

    private WipAgingChartAgeCalculationMethod(String key, Integer value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Integer getValue() {
        return value;
    }
}
