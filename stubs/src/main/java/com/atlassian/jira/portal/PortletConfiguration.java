// Stand-in for the Jira host API (com.atlassian.jira.portal): only the members the plug-in calls.
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Color;

import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.Map;

/** A gadget placed on a dashboard. */
public interface PortletConfiguration {
    Long getId();

    Integer getRow();

    Integer getColumn();

    Color getColor();

    Map<String, String> getUserPrefs();

    Option<URI> getOpenSocialSpecUri();
}
