package com.teltetro.connect.base.rest.client;

/**
 * Told the progress of a read that spans several pages.
 */
public interface PaginatedReadListener {

    /**
     * @param numberOfIssues the items read so far
     * @param total the items expected in all, or null when not known
     */
    void issuesRead(Integer numberOfIssues, Integer total);
}
