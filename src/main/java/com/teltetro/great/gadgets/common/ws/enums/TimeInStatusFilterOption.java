package com.teltetro.great.gadgets.common.ws.enums;

/**
 * Which statuses the time in status chart shows; getValue is the numeric code of the request
 * parameter filterStatuses.
 */
public enum TimeInStatusFilterOption {
    /**
     * The codes run 1 to 4 in declaration order, while ordinal() starts at 0. Send getValue.
     */
    ALL_STATUSES(1),
    ONLY_THESE_STATUSES(2),
    ALL_STATUSES_EXCEPT(3),
    ONLY_STATUSES_IN_THESE_STATUS_CATEGORIES(4);

    private final Integer value;

    TimeInStatusFilterOption(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
