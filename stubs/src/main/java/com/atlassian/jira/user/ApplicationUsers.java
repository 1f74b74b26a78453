// Stand-in for the Jira host API (com.atlassian.jira.user): only the members the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;

public final class ApplicationUsers {

    private ApplicationUsers() {
    }

    /** The user with this key, looked up through the host's UserManager; null when there is none. */
    public static ApplicationUser byKey(String key) {
        return ComponentAccessor.getUserManager().getUserByKey(key);
    }
}
