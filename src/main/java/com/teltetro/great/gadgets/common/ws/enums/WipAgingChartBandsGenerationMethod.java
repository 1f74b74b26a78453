package com.teltetro.great.gadgets.common.ws.enums;

/**
 * How the WIP aging chart forms its bands; getValue is the numeric code (1 or 2) of the request
 * parameter radioBandsCalculation.
 */
public enum WipAgingChartBandsGenerationMethod {
    /**
     * Requests send these numbers, not the names, so codes 1 and 2 must keep their values.
     */
    BY_ISSUE_STATUSES(1),
    BY_DATA_BOARD_COLUMNS(2);

    private final Integer value;

    WipAgingChartBandsGenerationMethod(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
