/*
 * Plain constants for the conditions that can end a cycle, led by UNDEFINED.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum CycleFinishCriteria {
    UNDEFINED,
    STATUS_IN_CATEGORY_IN_PROGRESS,
    STATUS_IN_CATEGORY_DONE,
    STATUS_IN_BOARD_COLUMN,
    SPECIFIED_STATUS,
    CURRENT_STATUS
}
