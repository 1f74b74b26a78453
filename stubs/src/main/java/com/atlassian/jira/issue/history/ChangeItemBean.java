// Stand-in for the Jira host API (com.atlassian.jira.issue.history): only the members the plug-in calls.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

/** One field change: the field, its old and new raw values, and when it happened. */
public class ChangeItemBean {
    private final String field;
    private final String from;
    private final String to;
    private final Timestamp created;

    public ChangeItemBean(String field, String from, String to, Timestamp created) {
        this.field = field;
        this.from = from;
        this.to = to;
        this.created = created;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Timestamp getCreated() {
        return created;
    }
}
