/*
 * Immutable description of a filter: its name, JQL text, whether its sharing permissions are
 * acceptable, and an optional error.
 */
package com.teltetro.great.gadgets.server.services.impl;

class FilterInfo {
    public final String filterName;
    public final boolean hasAcceptableSharedPermissions;
    public final String jqlString;
    public final String error;

    public FilterInfo(String filterName, boolean hasAcceptableSharedPermissions, String jqlString, String error) {
        this.filterName = filterName;
        this.hasAcceptableSharedPermissions = hasAcceptableSharedPermissions;
        this.jqlString = jqlString;
        this.error = error;
    }

    /**
     * Success form, which delegates with a null error.
     */
    public FilterInfo(String filterName, boolean hasAcceptableSharedPermissions, String jqlString) {
        this(filterName, hasAcceptableSharedPermissions, jqlString, null);
    }
}
