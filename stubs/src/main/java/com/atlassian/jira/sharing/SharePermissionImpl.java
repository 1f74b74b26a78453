// Stand-in for the Jira host API (com.atlassian.jira.sharing): only the members the plug-in calls.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;

/**
 * Without equals or hashCode, equal shares stay distinct in sets; Jira's SharePermissionImpl
 * compares them by value.
 */
public class SharePermissionImpl implements SharePermission {
    private final ShareType.Name type;
    private final String param1;
    private final String param2;
    private final ShareRights rights;

    public SharePermissionImpl(ShareType.Name type, String param1, String param2, ShareRights rights) {
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
        this.rights = rights;
    }

    @Override
    public ShareType.Name getType() {
        return type;
    }

    @Override
    public String getParam1() {
        return param1;
    }

    @Override
    public String getParam2() {
        return param2;
    }

    @Override
    public boolean isEdit() {
        return rights == ShareRights.VIEW_EDIT;
    }
}
