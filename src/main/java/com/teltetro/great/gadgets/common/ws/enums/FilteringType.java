/*
 * Plain constants for choosing issues by filter, id list or sprint, with or without a date limit.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum FilteringType {
    ISSUE_FILTER,
    LIST_OF_ISSUE_IDs,
    ISSUES_IN_FILTER_AND_UPDATED_OR_CREATED_AFTER_DATE,
    ISSUES_IN_SPRINT,
    ISSUES_IN_SPRINT_AND_UPDATED_OR_CREATED_AFTER_DATE
}
