// Stand-in for the Jira host API (com.atlassian.jira.portal): only the members the plug-in calls.
package com.atlassian.jira.portal;

import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

/** A dashboard: an immutable value, changed by building a copy. */
public class PortalPage implements SharedEntity {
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
        return new Builder().id(page.id).name(page.name).owner(page.owner).permissions(page.permissions);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public String getOwnerUserName() {
        return owner == null ? null : owner.getUsername();
    }

    @Override
    public SharePermissions getPermissions() {
        return permissions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PortalPage)) {
            return false;
        }
        PortalPage other = (PortalPage) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(owner, other.owner) && Objects.equals(permissions, other.permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, owner, permissions);
    }

    @Override
    public String toString() {
        return "PortalPage[id=" + id + ", name=" + name + "]";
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
