// Stands in for the Jira host: the users, their groups and global permissions, and the logged-in user.
package com.atlassian.jira.standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Users of the data file. The logged-in user is kept per thread: {@link SessionFilter} sets it for each
 * request from the session cookie, and the plug-in's task threads set it themselves.
 * The global permissions ADMINISTER and SYSTEM_ADMIN belong to the users whose "admin" flag is true.
 */
public class StandInUsers implements UserManager, JiraAuthenticationContext, GroupManager, GlobalPermissionManager {

    private final StandInData data;
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    public StandInUsers(StandInData data) {
        this.data = data;
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return StandInApplicationUser.of(data.userByKey(userKey));
    }

    /** The user whose session cookie has this value, or null. */
    ApplicationUser getUserBySession(String session) {
        return StandInApplicationUser.of(data.userBySession(session));
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        List<ApplicationUser> result = new ArrayList<>();
        for (ObjectNode u : data.users) {
            if (data.groupsOf(u).contains(groupName)) {
                result.add(StandInApplicationUser.of(u));
            }
        }
        return result;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey globalPermissionKey, ApplicationUser user) {
        if (user == null || (!GlobalPermissionKey.ADMINISTER.equals(globalPermissionKey)
                && !GlobalPermissionKey.SYSTEM_ADMIN.equals(globalPermissionKey))) {
            return false;
        }
        ObjectNode node = data.userByKey(user.getKey());
        return node != null && node.path("admin").asBoolean(false);
    }
}
