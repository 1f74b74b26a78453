/*
 * Carries one WIQL query string through a plain getter and setter.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

public class AzureWiqlResponseBean {

    private String wiql;

    public String getWiql() {
        return wiql;
    }

    public void setWiql(String wiql) {
        this.wiql = wiql;
    }
}
