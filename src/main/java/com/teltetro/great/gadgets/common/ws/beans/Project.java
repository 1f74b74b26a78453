package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * A Jira project as returned by /rest/api/2/project and the project searches. A project counts as
 * next-gen when its style is "next-gen"; instances that send no style have none.
 */
public class Project {

    private String id;
    private String key;
    private String name;
    private boolean nextGen;

    public Project(JSONObject projectJson) {
        // id, key and name are required, and getString throws when one is missing.
        id = projectJson.getString("id");
        key = projectJson.getString("key");
        name = projectJson.getString("name");
        // optString returns "" for a missing style, so the project is not next-gen. The match is
        // exact and case-sensitive.
        nextGen = "next-gen".equals(projectJson.optString("style"));
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isNextGen() {
        return nextGen;
    }
}
