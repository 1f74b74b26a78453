// Stand-in for the Jira host API (com.atlassian.jira.portal): only the members the plug-in calls.
package com.atlassian.jira.portal;

import com.atlassian.jira.sharing.SharedEntity.SharePermissions;
import com.atlassian.jira.user.ApplicationUser;

/** A dashboard: an immutable value, changed by building a copy. */
public class PortalPage {
    private final Long id;
    private final String name;
    private final ApplicationUser owner;
    private final SharePermissions permissions;

    private PortalPage(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.owner = builder.owner;
        this.permissions = builder.permissions;
    }

    /** A builder that starts from a copy of the given page. */
    public static Builder portalPage(PortalPage page) {
        // Copies only id, name, owner and share permissions, while Jira's builder also carries the
        // page's other properties, such as description and layout.
        return new Builder().id(page.id).name(page.name).owner(page.owner).permissions(page.permissions);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public String getOwnerUserName() {
        return owner == null ? null : owner.getUsername();
    }

    public SharePermissions getPermissions() {
        return permissions;
    }

    public static class Builder {
        private Long id;
        private String name;
        private ApplicationUser owner;
        private SharePermissions permissions;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder owner(ApplicationUser owner) {
            this.owner = owner;
            return this;
        }

        public Builder permissions(SharePermissions permissions) {
            this.permissions = permissions;
            return this;
        }

        public PortalPage build() {
            return new PortalPage(this);
        }
    }
}
