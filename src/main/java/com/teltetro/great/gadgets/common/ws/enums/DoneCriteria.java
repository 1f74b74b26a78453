/*
 * Plain constants for the ways an item can be judged done, led by UNDEFINED.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum DoneCriteria {
    UNDEFINED,
    STATUS_IN_CATEGORY_DONE,
    STATUS_IN_BOARD_COLUMN,
    SPECIFIC_STATUSES,
    REACHED_STATUSES
}
