package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * A Jira filter as the gadgets list it: its name and id.
 */
public class JiraFilterBean {
    private String name;
    private String id;

    public JiraFilterBean(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Reads "name" and "id" of a filter returned by Jira's REST API; the id may come as text or
     * as a number.
     */
    public JiraFilterBean(JSONObject jiraFilter) {
        // get and getString throw JSONException when "id" or "name" is missing. A numeric id 10010
        // becomes "10010".
        this(jiraFilter.getString("name"), String.valueOf(jiraFilter.get("id")));
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
