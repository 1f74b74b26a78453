/*
 * Four plain status category constants, including UNKNOWN, with no text attached.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum IssueStatusCategory {
    DONE,
    IN_PROGRESS,
    OPEN,
    UNKNOWN
}
