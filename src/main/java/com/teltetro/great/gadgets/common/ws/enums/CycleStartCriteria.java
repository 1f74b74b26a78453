/*
 * Plain constants naming the events that may start a cycle, led by UNDEFINED, with no extra data.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum CycleStartCriteria {
    UNDEFINED,
    STATUS_IN_CATEGORY_NEW,
    STATUS_IN_CATEGORY_IN_PROGRESS,
    ISSUE_CREATION,
    STATUS_IN_BOARD_COLUMN,
    SPECIFIED_STATUS
}
