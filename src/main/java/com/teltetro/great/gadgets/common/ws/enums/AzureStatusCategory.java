/*
 * Gives three status categories the display names that toString returns; SerieType uses two of
 * them when asked for the Azure wording.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum AzureStatusCategory {
    NEW("Proposed"),
    IN_PROGRESS("In Progress"),
    DONE("Completed");

    private final String text;

    private AzureStatusCategory(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
