// Stand-in for the Jira host API (com.atlassian.jira.sharing.search): only the members the plug-in calls.
package com.atlassian.jira.sharing.search;

import java.util.Collections;
import java.util.List;

/** One page of a shared-entity search. */
public class SharedEntitySearchResult<E> {
    private final List<E> results;
    private final boolean hasMoreResults;
    private final int totalResultCount;

    public SharedEntitySearchResult(List<E> results, boolean hasMoreResults, int totalResultCount) {
        this.results = Collections.unmodifiableList(results);
        this.hasMoreResults = hasMoreResults;
        this.totalResultCount = totalResultCount;
    }

    public List<E> getResults() {
        return results;
    }

    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    public int getTotalResultCount() {
        return totalResultCount;
    }
}
