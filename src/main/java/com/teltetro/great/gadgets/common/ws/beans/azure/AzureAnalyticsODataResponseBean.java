/*
 * Generic wrapper for a paged OData response: a list of items of type T plus the link to the next
 * page.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

// <T> is the type for the items in the "value" array
public class AzureAnalyticsODataResponseBean<T> {
    
    /**
     * Starts as an empty list, and a JSON null is also turned into an empty list, so getValue does
     * not return null in either case.
     */
    @JsonProperty("value")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<T> value = new ArrayList<>();
    
    @JsonProperty("@odata.nextLink")
    private String nextLink;
    
    public List<T> getValue() {
        return value;
    }
    
    public String getNextLink() {
        return nextLink;
    }
}
