// Stand-in for the Jira host API (com.atlassian.jira.issue): only the members the plug-in calls.
package com.atlassian.jira.issue;

public interface Issue {
    /** The issue key, so the host's managers can tell which issue they are given. */
    String getKey();
}
