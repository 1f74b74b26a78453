/*
 * Lists deployment kinds, each with a capitalised display text that toString returns in place of
 * the constant name.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum JiraDeploymentType {
    SERVER("Server"),
    CLOUD("Cloud"),
    UNKNOWN("Unknown"),
    AZURE_DEVOPS_CLOUD("Azure");

    private final String text;

    private JiraDeploymentType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
