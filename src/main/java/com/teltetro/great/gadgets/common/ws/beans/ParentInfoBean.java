package com.teltetro.great.gadgets.common.ws.beans;

/**
 * What is shown about the parent of an issue: its summary label and its issue type name, and its
 * due date when that was asked for (null otherwise).
 */
public class ParentInfoBean {

    private String summary;
    private String type;
    private String dueDate;

    /**
     * The due date is not taken here. It stays null until setDueDate is called.
     */
    public ParentInfoBean(String summary, String type) {
        this.summary = summary;
        this.type = type;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
