// Stand-in for the Jira host API (com.atlassian.jira.user.util): only the members the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** Used by ApplicationUsers.byKey; null when no user has this key. */
    ApplicationUser getUserByKey(String userKey);
}
