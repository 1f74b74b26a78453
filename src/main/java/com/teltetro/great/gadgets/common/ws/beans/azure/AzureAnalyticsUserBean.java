/*
 * Holds the UserName of an analytics user record, read by Jackson through the annotated private
 * field.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureAnalyticsUserBean {
    
    @JsonProperty("UserName")
    private String userName;
    
    public String getUserName() {
        return userName;
    }
}
