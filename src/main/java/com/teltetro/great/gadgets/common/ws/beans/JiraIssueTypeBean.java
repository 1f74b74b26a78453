/*
 * Describes an issue type: its numeric id, name, subtask flag and hierarchy level. The JSON
 * constructor tolerates null input and missing keys, leaving the defaults id 0, name null, subtask
 * false and level 0.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueTypeBean {

    private int id;
    private String name;
    /**
     * These two fields are package-private, unlike id and name.
     */
    boolean isSubTask;
    int hierarchyLevel;
    private static final Logger log = LoggerFactory.getLogger(JiraIssueTypeBean.class);

    public JiraIssueTypeBean(int id, String name, boolean isSubTask, int hierarchyLevel) {
       this.id = id;
       this.name = name;
       this.isSubTask = isSubTask;
       this.hierarchyLevel = hierarchyLevel;
    }

    /**
     * Null input returns immediately with every field at its default.
     */
    public JiraIssueTypeBean(JSONObject issueTypeJson) {
        if (issueTypeJson == null) {
            return;
        }

        log.debug(issueTypeJson.toString());

        if (issueTypeJson.has("id")) {
            // getInt also accepts a numeric string, so "10001" becomes 10001.
            id = issueTypeJson.getInt("id");
        }

        // prefer the untranslated name when present
        if (issueTypeJson.has("untranslatedName")) {
            // The untranslated name wins when both keys exist; if neither exists, the name stays
            // null.
            name = issueTypeJson.getString("untranslatedName");
        } else if (issueTypeJson.has("name")) {
            name = issueTypeJson.getString("name");
        }

        if (issueTypeJson.has("subtask")) {
            isSubTask = issueTypeJson.getBoolean("subtask");
        }

        if (issueTypeJson.has("hierarchyLevel")) {
            // When the key is absent, the level stays 0, the same value as an explicit 0.
            hierarchyLevel = issueTypeJson.getInt("hierarchyLevel");
        }

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubTask() {
        return isSubTask;
    }

    public int getHierarchyLevel() {
        return hierarchyLevel;
    }
}
