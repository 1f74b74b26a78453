/*
 * Lists five display choices, each with a snake_case key that getKey returns, so getKey and name()
 * give different strings.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum BehaviorInCaseOfMultipleCycles {
    DISPLAY_ALL("display_all"),
    DISPLAY_FIRST("display_first"),
    DISPLAY_LAST("display_last"),
    DISPLAY_BETWEEN("display_between"),
    DISPLAY_SUM("display_sum");

    private String key;

    BehaviorInCaseOfMultipleCycles(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
