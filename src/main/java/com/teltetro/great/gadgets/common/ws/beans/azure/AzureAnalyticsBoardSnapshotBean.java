/*
 * Maps one analytics row that ties a work item id to a date and a board column name, using the
 * capitalised JSON keys in the annotations. It has getters only.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureAnalyticsBoardSnapshotBean {
    
    @JsonProperty("WorkItemId")
    private Integer workItemId;
    
    @JsonProperty("DateValue")
    private String dateValue;
    
    @JsonProperty("ColumnName")
    private String columnName;
    
    public Integer getWorkItemId() { return workItemId; }
    public String getDateValue() { return dateValue; }
    public String getColumnName() { return columnName; }
}
