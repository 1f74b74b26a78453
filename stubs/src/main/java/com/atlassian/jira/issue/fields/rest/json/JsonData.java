// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.rest.json;

public interface JsonData {
    Object getData();
}
