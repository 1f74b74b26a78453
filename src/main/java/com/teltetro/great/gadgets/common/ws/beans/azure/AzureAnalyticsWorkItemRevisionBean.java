/*
 * Jackson target for one revision row. Known columns bind to typed fields, and any other key
 * reaches catchAll, which keeps only names starting with Custom_. Callers read the author name
 * through getChangedByDisplayName rather than the nested user bean.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single row in the results of a WorkItemRevisions OData query.
 * Captures the changed by user and dynamic custom fields.
 */
public class AzureAnalyticsWorkItemRevisionBean {
	
	@JsonProperty("WorkItemId")
	private Integer workItemId;

	@JsonProperty("Revision")
	private Integer revision;

	@JsonProperty("ChangedDate")
	private String changedDate;

	@JsonProperty("State")
	private String state;

	@JsonProperty("Priority")
	private Integer priority;

	@JsonProperty("StoryPoints")
	private Double storyPoints;

	@JsonProperty("OriginalEstimate")
	private Double originalEstimate;

	@JsonProperty("CompletedWork")
	private Double completedWork;

	@JsonProperty("RemainingWork")
	private Double remainingWork;

	@JsonProperty("ChangedBy")
	private AzureAnalyticsUserBean changedBy;

	/**
	 * Final and created up front so the any-setter can add entries during deserialization.
	 * getCustomFields returns this same map, not a copy.
	 */
	private final Map<String, Object> customFields = new HashMap<>();

	/**
	 * Jackson calls this for each property that has no matching field. Keys without the Custom_
	 * prefix are discarded, and kept values are stored in whatever form Jackson parsed them, such
	 * as string, number or map.
	 */
	@JsonAnySetter
	public void catchAll(String key, Object value) {
		if (key != null && key.startsWith("Custom_")) {
			this.customFields.put(key, value);
		}
	}

	public Integer getWorkItemId() { return workItemId; }
	public Integer getRevision() { return revision; }
	public String getChangedDate() { return changedDate; }
	public String getState() { return state; }
	public Integer getPriority() { return priority; }
	public Double getStoryPoints() { return storyPoints; }
	public Double getOriginalEstimate() { return originalEstimate; }
	public Double getCompletedWork() { return completedWork; }
	public Double getRemainingWork() { return remainingWork; }
	public Map<String, Object> getCustomFields() { return customFields; }

	/**
	 * Null when the row carried no ChangedBy object.
	 */
	public String getChangedByDisplayName() {
		return changedBy != null ? changedBy.getUserName() : null;
	}
}
