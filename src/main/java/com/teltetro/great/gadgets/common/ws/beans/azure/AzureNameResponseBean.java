package com.teltetro.great.gadgets.common.ws.beans.azure;

/**
 * Any Azure DevOps response of which only the name is read (a query, a team, a project).
 */
public class AzureNameResponseBean {

    /**
     * Stays null when the response has no name.
     */
    private String name;

    public String getName() {
        return name;
    }
}
