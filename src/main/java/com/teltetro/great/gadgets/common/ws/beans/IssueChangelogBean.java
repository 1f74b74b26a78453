/*
 * Jackson target for one issue's entry in a bulk changelog response, mapping the JSON keys issueId
 * and changeHistories onto private fields that expose getters only.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO objects for processing bulk changelog API responses
 */
public class IssueChangelogBean {
    
    @JsonProperty("issueId")
    private String issueId;
    
    @JsonProperty("changeHistories")
    private List<ChangeHistoryBean> changeHistories;
    
    public String getIssueId() {
        return issueId;
    }
    
    public List<ChangeHistoryBean> getChangeHistories() {
        return changeHistories;
    }
}
