// Stand-in for the Jira host API (com.atlassian.jira.config): only the members the plug-in calls.
package com.atlassian.jira.config;

public interface FeatureManager {
    boolean isEnabled(FeatureFlag featureFlag);
}
