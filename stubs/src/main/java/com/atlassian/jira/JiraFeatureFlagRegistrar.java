// Stand-in for the Jira host API (com.atlassian.jira): only the members the plug-in calls.
package com.atlassian.jira;

import com.atlassian.jira.config.FeatureFlag;

public class JiraFeatureFlagRegistrar {
    public static final FeatureFlag ADMINS_CAN_EDIT_PRIVATE_FILTERS_AND_DASHBOARDS =
            FeatureFlag.featureFlag("admins.can.edit.private.filters.and.dashboards");
}
