package com.teltetro.great.gadgets.common.ws.beans.azure;

/**
 * Any Azure DevOps response or reference of which only the numeric id is read (a work item, the
 * ends of a work item link).
 */
public class AzureIdResponseBean {

    /**
     * Integer rather than int, so a missing id reads as null, not 0.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
