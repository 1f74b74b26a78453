/*
 * Lists measurement units with the short label toString returns; NONE returns an empty string.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum UnitMeasure {
    HOURS("Hours"),
    MINUTES("Minutes"),
    DAYS("Days"),
    STORY_POINTS("SPs"),
    ISSUES("Issues"),
    NONE("");

    private final String text;

    private UnitMeasure(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
