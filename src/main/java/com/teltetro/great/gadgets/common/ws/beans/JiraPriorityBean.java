/*
 * Turns one priority object into a bean in the constructor; nothing sets the fields afterwards, so
 * the getters return what that JSON held.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * A priority of /rest/api/2/priority: id, name, icon URL and the colour Jira shows it in.
 */
public class JiraPriorityBean {

    private String id;
    private String name;
    private String iconUrl;
    private String statusColor;

    public JiraPriorityBean(JSONObject priorityJson) {
        // getString throws when id or name is missing, so both are required.
        id = priorityJson.getString("id");
        name = priorityJson.getString("name");
        // The optional fields become null when absent or JSON null.
        iconUrl = priorityJson.optString("iconUrl", null);
        statusColor = priorityJson.optString("statusColor", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStatusColor() {
        return statusColor;
    }
}
