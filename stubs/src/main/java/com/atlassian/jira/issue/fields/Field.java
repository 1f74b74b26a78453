// Stand-in for the Jira host API (com.atlassian.jira.issue.fields): the plug-in uses it as a type only.
package com.atlassian.jira.issue.fields;

public interface Field {
}
