// Stand-in for the Jira host API (com.atlassian.jira.bc): only the members the plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

/** The user a service call runs for; the getter lets the host's services read it. */
public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
}
