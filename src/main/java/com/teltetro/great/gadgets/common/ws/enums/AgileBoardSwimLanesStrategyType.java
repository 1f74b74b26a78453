/*
 * Lists the ways board swim lanes can be grouped, each paired with a lowercase text that toString
 * returns instead of the constant name.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum AgileBoardSwimLanesStrategyType {
    ASSIGNEE("assignee"),
    REPORTER("reporter"),
    STORIES("parentChild"),
    EPIC("epic"),
    PROJECT("project"),
    QUERIES("custom"),
    PRIORITY("priority"),
    NONE("none");

    private final String text;

    private AgileBoardSwimLanesStrategyType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
