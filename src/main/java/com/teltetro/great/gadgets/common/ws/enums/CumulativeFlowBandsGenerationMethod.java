/*
 * Lists six ways to build the bands of a cumulative flow chart, each with a readable label from
 * getKey and a number from getValue.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum CumulativeFlowBandsGenerationMethod {
    BY_DATA_BOARD_COLUMN_CATEGORIES("By categories of the board columns", 1),
    BY_DATA_BOARD_COLUMNS("By board columns", 2),
    BY_STATUS_CATEGORY("By status category", 3),
    BY_ISSUE_STATUSES("By issue statuses", 4),
    BY_ISSUE_TYPE("By issue types", 5),
    BY_EXTRA_FIELD("By extra field", 6);

    private final String key;
    /**
     * Numbers run 1 to 6 in declaration order, so getValue equals ordinal() plus one; being
     * stored, each number stays with its constant if the order changes.
     */
    private final Integer value;

    private CumulativeFlowBandsGenerationMethod(String key, Integer value) {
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
