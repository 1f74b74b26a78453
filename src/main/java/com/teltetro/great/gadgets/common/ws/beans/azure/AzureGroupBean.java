package com.teltetro.great.gadgets.common.ws.beans.azure;

/**
 * A group of the Azure DevOps graph API: its descriptor and display name.
 */
public class AzureGroupBean {

    /**
     * Both fields stay null when the JSON leaves the key out.
     */
    private String descriptor;
    private String displayName;

    public String getDescriptor() {
        return descriptor;
    }

    public String getDisplayName() {
        return displayName;
    }
}
