// Stands in for the Jira host: application properties, the Jira home directory and the feature switches.
package com.atlassian.jira.standin;

import com.atlassian.jira.config.FeatureFlag;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

/**
 * jira.baseurl is the address the stand-in listens on; other properties come from "applicationProperties"
 * of the data file. The features named in "enabledFeatures" of the data file are on, all others off.
 */
public class StandInSettings implements ApplicationProperties, JiraHome, FeatureManager {

    private final StandInData data;
    private final File home;

    public StandInSettings(StandInData data, File home) {
        this.data = data;
        this.home = home;
    }

    @Override
    public String getString(String key) {
        if (APKeys.JIRA_BASEURL.equals(key)) {
            return data.baseUrl;
        }
        JsonNode v = data.root.path("applicationProperties").get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    @Override
    public File getDataDirectory() {
        return new File(home, "data");
    }

    @Override
    public boolean isEnabled(FeatureFlag featureFlag) {
        for (JsonNode f : data.root.path("enabledFeatures")) {
            if (f.asText().equals(featureFlag.featureKey())) {
                return true;
            }
        }
        return false;
    }
}
