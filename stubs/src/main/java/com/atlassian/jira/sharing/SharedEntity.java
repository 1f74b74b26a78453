// Stand-in for the Jira host API (com.atlassian.jira.sharing): only the members the plug-in calls.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.type.ShareType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A dashboard or filter that can be shared; the plug-in uses only its shares. */
public interface SharedEntity {

    /** The shares of an entity. */
    final class SharePermissions implements Iterable<SharePermission> {
        private final Set<SharePermission> permissions;

        public SharePermissions(Set<SharePermission> permissions) {
            this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        }

        public Set<SharePermission> getPermissionSet() {
            return permissions;
        }

        /** Shared with all logged-in users. */
        public boolean isAuthenticated() {
            return hasShareOfType(ShareType.Name.AUTHENTICATED);
        }

        /** Shared with everyone. */
        public boolean isGlobal() {
            return hasShareOfType(ShareType.Name.GLOBAL);
        }

        private boolean hasShareOfType(ShareType.Name type) {
            for (SharePermission permission : permissions) {
                if (type.equals(permission.getType())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Iterator<SharePermission> iterator() {
            return permissions.iterator();
        }
    }
}
