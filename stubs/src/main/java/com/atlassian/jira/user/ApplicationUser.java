// Stand-in for the Jira host API (com.atlassian.jira.user): only the members the plug-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getDisplayName();

    boolean isActive();
}
