// Stand-in for the Jira host API (com.atlassian.jira.config.properties): only the members the plug-in calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
