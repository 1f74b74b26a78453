/*
 * Lists chart series kinds, each with a display label that toString returns; an overload swaps two
 * category labels for the Azure wording.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum SerieType {
    LABELS("Labels"),
    CURRENT_SCOPE("Scope"),
    BURNED("Burned"),
    IDEAL_BURN_UP("Ideal Burnup"),
    IDEAL_BURN_DOWN("Ideal Burndown"),
    REMAINING("Remaining"),
    DAYS_OFF("Days Off"),
    TRENDLINE_BURNDOWN("Trendline Burndown"),
    TRENDLINE_REMAINING("Trendline Remaining"),
    TRENDLINE_BURNED("Trendline Burned"),
    TRENDLINE_SCOPE("Trendline Scope"),
    NEW_CATEGORY("To Do"),
    IN_PROGRESS_CATEGORY("In Progress"),
    DONE_CATEGORY("Done");

    private final String text;

    private SerieType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * When isAzure is true, NEW_CATEGORY gives Proposed and DONE_CATEGORY gives Completed through
     * AzureStatusCategory; IN_PROGRESS_CATEGORY and every other constant keep their own text.
     */
    public String toString(boolean isAzure) {
        if (isAzure) {
            if (this == NEW_CATEGORY) {
                return AzureStatusCategory.NEW.toString();
            }

            if (this == DONE_CATEGORY) {
                return AzureStatusCategory.DONE.toString();
            }
        }
        return text;
    }
}
