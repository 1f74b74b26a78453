/*
 * Holds a work item's id, type, summary and parent id as an immutable value: every field is final
 * and set only by the constructor, and parentId, being an int, can never be null.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

public class AzureParentInfoBean {

    private final int id;
    private final String type;
    private final String summary;
    private final int parentId;

    public AzureParentInfoBean(int id, String type, String summary, int parentId) {
        this.id = id;
        this.type = type;
        this.summary = summary;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSummary() {
        return summary;
    }

    public int getParentId() {
        return parentId;
    }
}
