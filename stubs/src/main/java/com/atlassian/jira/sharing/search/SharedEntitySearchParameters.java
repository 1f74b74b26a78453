// Stand-in for the Jira host API (com.atlassian.jira.sharing.search): only the members the plug-in calls.
package com.atlassian.jira.sharing.search;

/** What a shared-entity search asks for; the getters let the host's search service read it. */
public interface SharedEntitySearchParameters {

    enum TextSearchMode {
        WILDCARD
    }

    String getName();

    TextSearchMode getTextSearchMode();
}
