/*
 * Pairs two work item fields with the dotted field reference keys that getKey returns.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum AzureFieldMap {

    STORY_POINTS("Microsoft.VSTS.Scheduling.StoryPoints"),
    PRIORITY("Microsoft.VSTS.Common.Priority");

    private String key;

    private AzureFieldMap(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
