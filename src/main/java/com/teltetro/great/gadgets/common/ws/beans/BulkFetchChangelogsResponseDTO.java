/*
 * Maps one page of a bulk changelog response with Jackson: the per-issue changelogs and a token
 * used to request the next page.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BulkFetchChangelogsResponseDTO {
    
    /**
     * The JSON name is "issueChangeLogs", spelled with a capital L unlike the field. There is no
     * setter, so Jackson fills the field through this annotation.
     */
    @JsonProperty("issueChangeLogs")
    private List<IssueChangelogBean> issueChangelogs;
    
    @JsonProperty("nextPageToken")
    private String nextPageToken;
    
    public List<IssueChangelogBean> getIssueChangelogs() {
        return issueChangelogs;
    }
    
    public String getNextPageToken() {
        return nextPageToken;
    }
    
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
