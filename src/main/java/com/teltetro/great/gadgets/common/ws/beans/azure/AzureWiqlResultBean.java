/*
 * Deserialization target for a WIQL query result: the query type, the matched work item ids, and
 * the links between work items.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

public class AzureWiqlResultBean {

    private String queryType;

    /**
     * Both lists start empty, and an explicit null in the JSON is read as an empty list; only a
     * direct setter call with null leaves a list null.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<AzureIdResponseBean> workItems = new ArrayList<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<AzureWorkItemRelationBean> workItemRelations = new ArrayList<>();

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public List<AzureIdResponseBean> getWorkItems() {
        return workItems;
    }

    public void setWorkItems(List<AzureIdResponseBean> workItems) {
        this.workItems = workItems;
    }

    public List<AzureWorkItemRelationBean> getWorkItemRelations() {
        return workItemRelations;
    }

    public void setWorkItemRelations(List<AzureWorkItemRelationBean> workItemRelations) {
        this.workItemRelations = workItemRelations;
    }
}
