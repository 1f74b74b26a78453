// Stand-in for the Jira host API (com.atlassian.jira.config): only the members the plug-in calls.
package com.atlassian.jira.config;

/** A named feature switch; the host's feature manager looks it up by its key. */
public final class FeatureFlag {
    private final String featureKey;

    private FeatureFlag(String featureKey) {
        this.featureKey = featureKey;
    }

    public static FeatureFlag featureFlag(String featureKey) {
        return new FeatureFlag(featureKey);
    }

    public String featureKey() {
        return featureKey;
    }
}
