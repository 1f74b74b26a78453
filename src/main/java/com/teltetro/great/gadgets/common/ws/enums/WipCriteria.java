/*
 * Plain constants for how work in progress is detected, led by UNDEFINED.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum WipCriteria {
    UNDEFINED,
    STATUS_IN_CATEGORY_IN_PROGRESS,
    STATUS_IN_MIDDLE_BOARD_COLUMNS,
    SPECIFIC_STATUSES
}
