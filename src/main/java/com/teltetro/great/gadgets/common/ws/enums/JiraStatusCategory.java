/*
 * Lists three status categories with the lowercase texts toString returns; IN_PROGRESS maps to
 * indeterminate rather than its own name.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum JiraStatusCategory {
    NEW("new"),
    IN_PROGRESS("indeterminate"),
    DONE("done");

    private final String text;

    private JiraStatusCategory(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
