// Stand-in for the Jira host API (com.atlassian.jira.bc.filter): only the members the plug-in calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

public interface SearchRequestService {
    /** One page (index pagePosition, pageWidth filters long) of the filters that match. */
    SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceCtx, SharedEntitySearchParameters searchParameters,
                                                   int pagePosition, int pageWidth);
}
