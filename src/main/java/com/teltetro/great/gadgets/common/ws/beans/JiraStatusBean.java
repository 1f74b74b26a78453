package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * A Jira status: its id, its name and the category it belongs to. The category is the status
 * category key ("new", "indeterminate", "done") for statuses read from /rest/api/2/status, and the
 * plain category name ("TODO", "IN_PROGRESS", "DONE") for entries of the cloud /rest/api/2/statuses
 * call.
 */
public class JiraStatusBean {

    private int id;
    private String name;
    private String category;

    public JiraStatusBean(int id, String name, String category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    /**
     * Reads a status object of /rest/api/2/status, whose id is a numeric string and whose
     * statusCategory is an object carrying the key. A status without a category gets "".
     */
    public JiraStatusBean(JSONObject statusJson) {
        // getInt also parses a numeric string such as "3". Text that is not a number throws.
        id = statusJson.getInt("id");
        name = statusJson.getString("name");

        JSONObject statusCategory = statusJson.optJSONObject("statusCategory");
        // An object without "key" also gives "", the same as a missing category.
        category = statusCategory != null ? statusCategory.optString("key", "") : "";
    }

    /**
     * Reads an entry of the cloud bulk call /rest/api/2/statuses, where statusCategory is a plain
     * string.
     */
    public static JiraStatusBean fromCloudGetStatusesResponseEntry(JSONObject statusJson) {
        // A missing statusCategory gives "", as in the other constructor.
        return new JiraStatusBean(statusJson.getInt("id"), statusJson.getString("name"), statusJson.optString("statusCategory", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Two beans of the same status id are the same status. */
    @Override
    public boolean equals(Object other) {
        // Only the id counts. A bean built from /status and one built from /statuses with the same
        // id are equal, even though their category texts differ. When added to a set, the first
        // bean of an id stays.
        return other instanceof JiraStatusBean && ((JiraStatusBean) other).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, to stay consistent with equals.
        return Integer.hashCode(id);
    }
}
