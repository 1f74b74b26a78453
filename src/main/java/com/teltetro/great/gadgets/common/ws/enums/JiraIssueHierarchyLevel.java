package com.teltetro.great.gadgets.common.ws.enums;

/**
 * Jira's issue type hierarchy levels (the hierarchyLevel of an issue type): epics are at level 1,
 * levels above it hold initiatives and the like.
 */
public enum JiraIssueHierarchyLevel {
    /**
     * The only named level. Compare getValue with an issue type's hierarchyLevel.
     */
    EPIC(1);

    private final int value;

    private JiraIssueHierarchyLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
