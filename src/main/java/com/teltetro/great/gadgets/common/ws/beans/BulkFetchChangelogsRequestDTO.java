package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of the bulk changelog call (POST .../changelog/bulkfetch). Null values are left out of the
 * body: no fieldIds asks for the changes of all fields, no nextPageToken asks for the first page.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BulkFetchChangelogsRequestDTO {

    @JsonProperty("issueIdsOrKeys")
    private List<String> issueIdsOrKeys;

    @JsonProperty("fieldIds")
    private List<String> fieldIds;

    /**
     * A primitive int is never null, so maxResults is always written, even 0. NON_NULL drops only
     * the lists and the token, and only when they are null.
     */
    @JsonProperty("maxResults")
    private int maxResults;

    @JsonProperty("nextPageToken")
    private String nextPageToken;

    public BulkFetchChangelogsRequestDTO(List<String> issueIdsOrKeys, List<String> fieldIds, int maxResults, String nextPageToken) {
        this.issueIdsOrKeys = issueIdsOrKeys;
        this.fieldIds = fieldIds;
        this.maxResults = maxResults;
        this.nextPageToken = nextPageToken;
    }
}
