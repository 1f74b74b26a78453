package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;

/**
 * A work item type of Azure DevOps; like a status, its id comes from its name.
 */
public class AzureIssueTypeDTO {

    @JsonProperty
    private String name;

    public JiraIssueTypeBean toJiraIssueTypeBean() {
        // The id comes from the name alone, so two work item types with the same name get the same
        // id.
        return new JiraIssueTypeBean(Util.convertStringToInt(name), name, false, 0);
    }
}
