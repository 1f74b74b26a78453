// Stand-in for the Jira host API (com.atlassian.jira.sharing): only the members the plug-in calls.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.type.ShareType;

/** One share: its type, param1 (project id or group), param2 (role id, null for all roles), and whether it allows editing. */
public interface SharePermission {
    ShareType.Name getType();

    String getParam1();

    String getParam2();

    boolean isEdit();
}
