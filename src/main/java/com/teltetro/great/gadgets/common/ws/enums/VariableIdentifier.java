/*
 * Three constants whose getKey returns the lowercase form of their names.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum VariableIdentifier {
    X("x"),
    Y("y"),
    Z("z");

    private String key;

    private VariableIdentifier(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
