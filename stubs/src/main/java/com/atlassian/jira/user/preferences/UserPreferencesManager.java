// Stand-in for the Jira host API (com.atlassian.jira.user.preferences): the plug-in only fetches and keeps it.
package com.atlassian.jira.user.preferences;

public interface UserPreferencesManager {
}
