// Stand-in for the Jira host API (com.atlassian.jira.issue.search): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import java.util.List;

public interface SearchRequestManager {
    SearchRequest getSearchRequestById(Long id);

    List<SearchRequest> findByNameIgnoreCase(String name);
}
