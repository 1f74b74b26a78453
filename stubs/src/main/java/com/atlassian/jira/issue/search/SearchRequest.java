// Stand-in for the Jira host API (com.atlassian.jira.issue.search): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity.SharePermissions;
import com.atlassian.query.Query;

/** A saved filter. */
public class SearchRequest {
    /**
     * Final here, unlike Jira's SearchRequest, which has setters for name, query and permissions.
     */
    private final Long id;
    private final String name;
    private final Query query;
    private final SharePermissions permissions;

    public SearchRequest(Long id, String name, Query query, SharePermissions permissions) {
        this.id = id;
        this.name = name;
        this.query = query;
        this.permissions = permissions;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Query getQuery() {
        return query;
    }

    public SharePermissions getPermissions() {
        return permissions;
    }
}
