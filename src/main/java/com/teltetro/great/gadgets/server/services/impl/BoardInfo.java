/*
 * Immutable outcome of resolving a board, either a failure carrying a board name and an error, or
 * a success carrying the filter ID, its FilterInfo and whether that filter came from a cache.
 */
package com.teltetro.great.gadgets.server.services.impl;

class BoardInfo {
    public final String boardName;
    public final FilterInfo filterInfo;
    public final boolean isFilterFromCache;
    public final String error;
    public final String filterId;

    /**
     * Failure form: error is set, filter fields stay null and isFilterFromCache is false.
     */
    public BoardInfo(String boardName, String error) {
        this.boardName = boardName;
        this.error = error;
        this.filterInfo = null;
        this.filterId = null;
        this.isFilterFromCache = false;
    }

    public BoardInfo(String boardName, String filterId, FilterInfo filterInfo, boolean isFilterFromCache) {
        this.boardName = boardName;
        this.filterInfo = filterInfo;
        this.filterId = filterId;
        this.isFilterFromCache = isFilterFromCache;
        this.error = null;
    }
}
