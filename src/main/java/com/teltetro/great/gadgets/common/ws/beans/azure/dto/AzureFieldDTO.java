/*
 * Describes one work item field and converts it into a JiraFieldBean, mapping its type and schema
 * through AzureUtil. Two predicates decide where the field can be used, based on the sortable and
 * queryable flags and, for pivots, also on the type.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;

public class AzureFieldDTO {

    private String name;
    private String referenceName;
    private String type;
    private String description;
    private boolean canSortBy;
    private boolean isQueryable;
    private boolean isIdentity;

    public JiraFieldBean toJiraFieldBean() {
        // A field is custom only when its reference name starts with "Custom."; the reference name
        // is passed to the bean first, ahead of the display name.
        final boolean custom = referenceName != null && referenceName.startsWith("Custom.");
        String typeMapped = AzureUtil.mapType(type);
        // The schema is derived from the already mapped type, so mapType must run first.
        String schemaMapped = AzureUtil.mapSchemaCustom(typeMapped);

        return new JiraFieldBean(referenceName, name, typeMapped, schemaMapped, custom);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public boolean isCanSortBy() {
        return canSortBy;
    }

    public boolean isQueryable() {
        return isQueryable;
    }

    public boolean isIdentity() {
        return isIdentity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsQueryable(boolean queryable) {
        isQueryable = queryable;
    }

    public void setIdentity(boolean identity) {
        isIdentity = identity;
    }

    public void setCanSortBy(boolean canSortBy) {
        this.canSortBy = canSortBy;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTimeInStatusField() {
        return canSortBy && isQueryable;
    }

    /**
     * Type must be non-null here, and matching is case-sensitive. Type "string" with both flags
     * set gives true, while "String" or "html" gives false.
     */
    public boolean isPivotField() {
        boolean hasPivotType = this.type.equals("double") ||
            this.type.equals("string") ||
            this.type.equals("integer") ||
            this.type.equals("boolean") ||
            this.type.equals("dateTime");

        return canSortBy && isQueryable && hasPivotType;
    }
}
