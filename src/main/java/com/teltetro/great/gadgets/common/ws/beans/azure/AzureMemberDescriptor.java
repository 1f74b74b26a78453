package com.teltetro.great.gadgets.common.ws.beans.azure;

/**
 * A membership (or member) of the Azure DevOps graph API, of which the member's descriptor is read.
 */
public class AzureMemberDescriptor {

    /**
     * Stays null when the JSON has no memberDescriptor.
     */
    private String memberDescriptor;

    public String getMemberDescriptor() {
        return memberDescriptor;
    }
}
