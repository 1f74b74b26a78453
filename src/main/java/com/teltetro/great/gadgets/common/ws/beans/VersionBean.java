package com.teltetro.great.gadgets.common.ws.beans;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * A project version (release) read from /rest/api/2/version/{id} or a project's version list. The
 * dates are Jira's "yyyy-MM-dd" values taken as the start of that day; a version without a start
 * or release date has null there.
 */
public class VersionBean {

    private String id;
    private String name;
    private DateTime startDate;
    private DateTime releaseDate;

    public VersionBean(JSONObject versionJson) {
        // id and name are required, and getString throws when either is absent.
        id = versionJson.getString("id");
        name = versionJson.getString("name");

        if (versionJson.has("startDate")) {
            // Joda parses the ISO text in the JVM's default time zone, so a date-only value is
            // midnight at the start of that day there.
            startDate = new DateTime(versionJson.getString("startDate"));
        }
        if (versionJson.has("releaseDate")) {
            releaseDate = new DateTime(versionJson.getString("releaseDate"));
        }
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getReleaseDate() {
        return releaseDate;
    }
}
