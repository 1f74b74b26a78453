// Stand-in for the Jira host API (com.atlassian.jira.permission): only the members the plug-in calls.
package com.atlassian.jira.permission;

/** The two keys are the only instances, so a key is compared by identity. */
public final class GlobalPermissionKey {
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey();
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey();

    private GlobalPermissionKey() {
    }
}
