/*
 * Jackson target for a work item's fields object. Known system and scheduling fields bind to typed
 * fields by their dotted reference names, and every other key goes to catchAll, which keeps those
 * accepted by JiraUtil.isCustomField. getChangedBy turns the changed-by value into text through
 * AzureUtil.resolveObjectStructure. Only the id has a setter; the other fields are read-only once
 * deserialized.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.JiraUtil;

import java.util.HashMap;
import java.util.Map;

public class AzureFieldsResponseBean {

    @JsonProperty(value = "System.Id")
    private Integer Id;

    @JsonProperty(value = "System.Rev")
    private Integer Rev;

    @JsonProperty(value = "System.State")
    private String State;
    
	@JsonProperty(value = "System.ChangedDate")
	private String ChangedDate;
	
    @JsonProperty(value = "Microsoft.VSTS.Scheduling.StoryPoints")
    private Float StoryPoints;
    
    @JsonProperty(value = "System.IterationId")
    private Integer Sprint;
    
    @JsonProperty(value = "Microsoft.VSTS.Scheduling.OriginalEstimate")
    private Float OriginalEstimate;
    
    @JsonProperty(value = "Microsoft.VSTS.Scheduling.RemainingWork")
    private Float RemainingWork;
    
    @JsonProperty(value = "Microsoft.VSTS.Scheduling.CompletedWork")
    private Float CompletedWork;
    
    @JsonProperty(value = "System.Parent")
    private String Parent;
    
    @JsonProperty(value = "System.WorkItemType")
    private String WorkItemType;

	@JsonProperty(value ="System.AuthorizedDate")
	private String AuthorizedDate;

    /**
     * Typed as Object so that whatever JSON shape arrives, a string or a nested object, is stored
     * as parsed; getChangedBy resolves it to text.
     */
    @JsonProperty(value = "System.ChangedBy")
    private Object ChangedBy;

    @JsonProperty(value = "Microsoft.VSTS.Common.Priority")
    private Integer Priority;

    @JsonProperty(value = "System.BoardColumn")
    private String boardColumn;

    // Store custom fields in a map
    private final Map<String, Object> CustomFields = new HashMap<>();

    /**
     * Called for each key with no mapped field. Keys rejected by JiraUtil.isCustomField are
     * discarded, and accepted values are stored as parsed.
     */
    @JsonAnySetter
    public void catchAll(String key, Object value) {
        if (key != null && JiraUtil.isCustomField(key)) {
            this.CustomFields.put(key, value);
        }
    }

    public Integer getId() { return Id; }
    public void setId(Integer id) { Id = id; }
    
    public Integer getRev() { return Rev; }
    public String getState() { return State; }
    public String getChangedDate() { return ChangedDate; }
    public String getAuthorizedDate() { return AuthorizedDate; }
    
    /**
     * Returns null when no changed-by value was received or when resolution yields null. Otherwise
     * it returns the resolved value's toString.
     */
    public String getChangedBy() {
        if (this.ChangedBy == null) {
            return null;
        }
        Object resolved = AzureUtil.resolveObjectStructure(this.ChangedBy, "System.ChangedBy", null);
        return resolved != null ? resolved.toString() : null;
    }
    
    public Integer getPriority() { return Priority; }
    public String getBoardColumn() { return boardColumn; }
    public Float getStoryPoints() { return StoryPoints; }
    public Float getOriginalEstimate() { return OriginalEstimate; }
    public Float getCompletedWork() { return CompletedWork; }
    public Float getRemainingWork() { return RemainingWork; }
    /**
     * Returns the live map, so changes a caller makes appear in this bean.
     */
    public Map<String, Object> getCustomFields() { return CustomFields; }
}
