/*
 * Lists board kinds, each with the lowercase text toString returns; NEXT_GENERATION's text is
 * simple and AZURE_BOARD's is azure.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum JiraBoardType {
    UNKOWN("unknown"),
    SCRUM("scrum"),
    KANBAN("kanban"),
    NEXT_GENERATION("simple"),
    AZURE_BOARD("azure");

    private String name;
    private final String text;

    private JiraBoardType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
