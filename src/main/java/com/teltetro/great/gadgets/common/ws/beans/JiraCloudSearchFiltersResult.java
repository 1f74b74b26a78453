/*
 * Pairs one batch of filters with the isLast flag, both set once in public final fields.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

public class JiraCloudSearchFiltersResult {
    public final List<JiraCloudFilterBean> filters;
    public final boolean isLast;

    public JiraCloudSearchFiltersResult(List<JiraCloudFilterBean> filters, boolean isLast) {
        this.filters = filters;
        this.isLast = isLast;
    }
}
