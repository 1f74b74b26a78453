// Stand-in for the Jira host API (com.atlassian.jira.portal): only the members the plug-in calls.
package com.atlassian.jira.portal;

import com.atlassian.jira.util.collect.EnclosedIterable;

public interface PortalPageManager {
    EnclosedIterable<PortalPage> getAll();

    PortalPage getPortalPageById(Long portalPageId);

    PortalPage update(PortalPage portalPage);
}
