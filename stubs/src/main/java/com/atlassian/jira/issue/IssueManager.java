// Stand-in for the Jira host API (com.atlassian.jira.issue): only the members the plug-in calls.
package com.atlassian.jira.issue;

public interface IssueManager {
    MutableIssue getIssueObject(String key);
}
