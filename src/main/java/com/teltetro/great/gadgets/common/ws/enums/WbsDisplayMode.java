/*
 * Two display modes, each with a key returned by getKey, plus a lookup from a key back to its
 * constant.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum WbsDisplayMode {
    HIERARCHICAL("Hierarchical"),
    LINKED_ISSUES("LinkedIssues");

    private final String key;

    private WbsDisplayMode(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Compares keys exactly and with case; null or an unmatched key such as hierarchical falls
     * back to HIERARCHICAL, so the result is never null.
     */
    public static WbsDisplayMode fromKeyToValue(String key) {
        if (key != null) {
            for (WbsDisplayMode mode : WbsDisplayMode.values()) {
                if (mode.key.equals(key)) {
                    return mode;
                }
            }
        }
        return HIERARCHICAL;
    }
}
