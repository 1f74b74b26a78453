// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
