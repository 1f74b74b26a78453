/*
 * Shared comparator for ordering status beans by category.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;

import java.util.Comparator;

/**
 * This class holds comparators.
 */

public class Comparators {

    /**
     * New categories sort first and in-progress second; every other category, including null, ties
     * at MAX_VALUE and sorts last.
     */
    public static final Comparator<JiraStatusBean> STATUS_CATEGORY_COMPARATOR = Comparator.comparingInt(status -> {
        String c = status.getCategory();
        if ("new".equals(c) || "Proposed".equals(c)) return 1;
        if ("indeterminate".equals(c) || "In Progress".equals(c)) return 2;
        return Integer.MAX_VALUE;
    });

}
