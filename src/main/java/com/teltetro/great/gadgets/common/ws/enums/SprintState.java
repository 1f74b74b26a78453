/*
 * Lists sprint states with the lowercase text toString returns, including UNKNOWN.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum SprintState {
    ACTIVE("active"),
    CLOSED("closed"),
    FUTURE("future"),
    UNKNOWN("unknown");

    private final String text;

    private SprintState(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
