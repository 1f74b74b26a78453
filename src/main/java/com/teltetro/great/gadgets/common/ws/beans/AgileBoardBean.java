package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * An agile board of /rest/agile/1.0/board: its id and name.
 */
public class AgileBoardBean {

    private int id;
    private String name;

    public AgileBoardBean(JSONObject boardJson) {
        // getInt and getString throw a JSONException when the board lacks an id or a name.
        id = boardJson.getInt("id");
        name = boardJson.getString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
