/*
 * Server-side variant of the REST-based Jira service that overrides two lookups. User display
 * names are resolved in-process from user keys, while project versions are still fetched over REST
 * but gathered from every page into one list.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.impl.JiraRestServiceImpl;
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraServerRestServiceImpl extends JiraRestServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(JiraServerRestServiceImpl.class);

    public JiraServerRestServiceImpl() throws IOException, HttpRequestException {
    }

    @Override
    public Map<String, String> getUsersById(List<String> listAccountIds,
                                            RestConnectionParams restConnectionParams)
            throws IOException, HttpRequestException {

        Map<String, String> result = new HashMap<>();

        // Keys with no matching user are left out, and a repeated key yields a single entry, so
        // the map can be smaller than the input list.
        for (String key : listAccountIds) {
            ApplicationUser user = ApplicationUsers.byKey(key);
            if (user != null) {
                result.put(key, user.getDisplayName());
            }
        }
        return result;
    }

    @Override
    public List<VersionBean> searchProjectVersionsByPattern(String projectId,
                                                            String searchTerm,
                                                            int pageNumber,
                                                            RestConnectionParams restConnectionParams)
            throws IOException, HttpRequestException {

        List<VersionBean> result = new ArrayList<>();

        JiraRestServiceProvider serviceCaller = getRestServiceProvider(restConnectionParams);

        String apiPath = "/rest/api/2/project/" + projectId + "/version";

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(50));
        // Without a non-blank search term no query filter is sent, so every version of the project
        // is returned.
        if (StringUtils.isNotBlank(searchTerm)) {
            parameters.put("query", searchTerm);
        }

        // Pages are walked by offset in steps of 50; for a total of 120 the requests start at 0,
        // 50 and 100, after which startAt is 150 and the loop ends.
        int startAt = 0;
        int total = 0;
        // The do-while always sends the first request, which is needed to learn the total; a total
        // of 0 stops after that single page.
        do {
            // The same parameter map is reused, so this put replaces the previous offset.
            parameters.put("startAt", Integer.toString(startAt));
            JSONObject apiResult = serviceCaller.getResultAsObject(apiPath, "GET", parameters, true);

            JSONArray values = apiResult.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                VersionBean version = new VersionBean(values.getJSONObject(i));
                result.add(version);
            }

            // The total is re-read on each page, so the loop follows the count in the latest
            // response.
            total = apiResult.getInt("total");

            startAt += 50;
        } while (startAt < total);

        return result;
    }
}
