/*
 * Lists the kinds of source chart data can come from, each with a short lowercase key returned by
 * getKey; the AZURE constants drop that prefix.
 */
package com.teltetro.great.gadgets.common.ws.enums;

public enum DataSourceType {
    BOARD("board"),
    FILTER("filter"),
    JQL("jql"),
    AZURE_QUERY("query"),
    AZURE_PROJECT("project"),
    AZURE_TEAM("team"),
    SPRINT("sprint"),
    EPICS("epics"),
    INITIATIVES("initiatives");

    private String key;

    private DataSourceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
