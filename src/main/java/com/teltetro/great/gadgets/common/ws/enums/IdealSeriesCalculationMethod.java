/*
 * Lists the scope an ideal series can be based on, each with a snake_case key returned by getKey.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum IdealSeriesCalculationMethod {
    BY_INITIAL_SCOPE("initial_scope"),
    BY_CURRENT_SCOPE("current_scope"),
    BY_CUSTOM_SCOPE("custom_scope");

    private String key;

    IdealSeriesCalculationMethod(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
