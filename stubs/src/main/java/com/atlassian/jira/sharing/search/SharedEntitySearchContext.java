// Stand-in for the Jira host API (com.atlassian.jira.sharing.search): only the members the plug-in calls.
package com.atlassian.jira.sharing.search;

public enum SharedEntitySearchContext {
    USE
}
