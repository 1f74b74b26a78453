// Stand-in for the Jira host API (com.atlassian.jira.sharing.rights): only the members the plug-in calls.
package com.atlassian.jira.sharing.rights;

public enum ShareRights {
    VIEW,
    VIEW_EDIT
}
