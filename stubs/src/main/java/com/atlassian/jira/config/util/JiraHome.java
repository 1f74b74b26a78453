// Stand-in for the Jira host API (com.atlassian.jira.config.util): only the members the plug-in calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getDataDirectory();
}
