// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

public enum CheckStatus {
    SUCCESS,
    WARNING
}
