// Stand-in for the Jira host API (com.atlassian.jira.portal): only the members the plug-in calls.
package com.atlassian.jira.portal;

import java.util.List;

public interface PortletConfigurationManager {
    List<PortletConfiguration> getByPortalPage(Long portalPageId);
}
