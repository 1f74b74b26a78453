/*
 * Holds a status name and category and turns them into a JiraStatusBean; the numeric id has no
 * setter of its own and is derived from the name in setName.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;

public class AzureStatusDTO {

    private String name;
    private String category;
    private int id;

    public JiraStatusBean toJiraStatusBean() {
        return new JiraStatusBean(id, name, category);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.id = Util.convertStringToInt(name);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        // Stores the category after AzureUtil.renameStatus has been applied, so getCategory
        // returns the renamed value, not the raw input.
        this.category = AzureUtil.renameStatus(category);
    }
}
