package com.teltetro.great.gadgets.common.ws.beans;

import org.json.JSONObject;

/**
 * An epic (or initiative) as offered to the gadgets: id, key and summary. The id stays null for
 * epics found through issue searches, which only give key and summary.
 */
public class EpicInfoBean {

    private Integer id;
    private String key;
    private String summary;

    public EpicInfoBean(Integer id, String key, String summary) {
        this.id = id;
        this.key = key;
        this.summary = summary;
    }

    /**
     * Reads an epic of /rest/agile/1.0/board/{boardId}/epic. An epic without a summary is
     * labelled with its key.
     */
    public EpicInfoBean(JSONObject epicJson) {
        // getInt and getString throw a JSONException when the epic lacks an id or a key. optString
        // falls back to the key when the summary is missing or JSON null.
        id = epicJson.getInt("id");
        key = epicJson.getString("key");
        summary = epicJson.optString("summary", key);
    }
}
