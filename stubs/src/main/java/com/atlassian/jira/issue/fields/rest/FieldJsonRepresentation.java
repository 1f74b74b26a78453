// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

public interface FieldJsonRepresentation {
    JsonData getStandardData();
}
