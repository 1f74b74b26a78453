/*
 * Describes one link between two work items: the relation name in rel, and the source and target
 * as id beans, all set and read through plain accessors.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

public class AzureWorkItemRelationBean {

    private String rel;
    private AzureIdResponseBean source;
    private AzureIdResponseBean target;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public AzureIdResponseBean getSource() {
        return source;
    }

    public void setSource(AzureIdResponseBean source) {
        this.source = source;
    }

    public AzureIdResponseBean getTarget() {
        return target;
    }

    public void setTarget(AzureIdResponseBean target) {
        this.target = target;
    }
}
