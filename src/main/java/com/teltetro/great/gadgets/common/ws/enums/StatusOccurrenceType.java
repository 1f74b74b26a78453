/*
 * Two choices, first or last, each with a lowercase key returned by getKey.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum StatusOccurrenceType {
    FIRST("first"),
    LAST("last");

    private String key;

    private StatusOccurrenceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
