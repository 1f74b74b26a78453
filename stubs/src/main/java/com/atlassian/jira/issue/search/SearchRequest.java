// Stand-in for the Jira host API (com.atlassian.jira.issue.search): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/** A saved filter. */
public class SearchRequest implements SharedEntity {
    private final Long id;
    private final String name;
    private final ApplicationUser owner;
    private final Query query;
    private final SharePermissions permissions;

    public SearchRequest(Long id, String name, ApplicationUser owner, Query query, SharePermissions permissions) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.query = query;
        this.permissions = permissions;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The owner, so the host's search service can tell which filters a user may use. */
    public ApplicationUser getOwner() {
        return owner;
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public SharePermissions getPermissions() {
        return permissions;
    }
}
