/*
 * Holds one revision of a work item: its id, revision number and field bean, each null until set;
 * only the field bean has a setter.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

public class AzureRevisionResponseBean {

    private Integer id = null;
    private Integer rev = null;
    private AzureFieldsResponseBean fields = null;

    public Integer getId() {
        return id;
    }

    public Integer getRev() {
        return rev;
    }

    public AzureFieldsResponseBean getFields() {
        return fields;
    }

    public void setFields(AzureFieldsResponseBean fields) {
        this.fields = fields;
    }
}
