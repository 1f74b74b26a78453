// Stand-in for the Jira host API (com.atlassian.query): only the members the plug-in calls.
package com.atlassian.query;

public interface Query {
    /** The JQL text of the query. */
    String getQueryString();
}
