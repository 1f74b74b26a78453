package com.teltetro.great.gadgets.common.ws.enums;

/**
 * What the time in status chart measures; getValue is the numeric code of the request parameter
 * whatToMeasure.
 */
public enum TimeInStatusWhatToMeasure {
    /**
     * The codes start at 1, one above ordinal(), so getValue is what must be sent.
     */
    TIME_IN_STATUS(1),
    TIME_IN_STATUS_CATEGORY(2),
    TIME_IN_COLUMNS_OF_THE_SELECTED_BOARD(3);

    private final Integer value;

    TimeInStatusWhatToMeasure(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
