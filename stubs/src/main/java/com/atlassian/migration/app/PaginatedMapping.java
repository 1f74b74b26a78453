// Stand-in for the Jira host API (com.atlassian.migration.app): only the members the plug-in calls.
package com.atlassian.migration.app;

import java.util.Map;

/** Server-to-cloud id mappings of one namespace, read page by page. */
public interface PaginatedMapping {
    /** Moves to the next page; false when there is none. */
    boolean next();

    /** The mappings of the current page. */
    Map<String, String> getMapping();
}
