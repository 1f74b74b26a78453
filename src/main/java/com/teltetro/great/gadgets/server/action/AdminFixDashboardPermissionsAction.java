package com.teltetro.great.gadgets.server.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.teltetro.great.gadgets.server.util.JiraServerUtil;

/**
 * Admin action for fixing dashboard permissions, accessible only to administrators.
 */
@SupportedMethods({RequestMethod.GET})
public class AdminFixDashboardPermissionsAction extends JiraWebActionSupport {

    /**
     * Checks current user permission
     *
     * @return response based on access permission
     */
    private String checkAccess() {
        // Only admins and system admins get SUCCESS. Everyone else gets the "securitybreach"
        // result.
        if (!JiraServerUtil.isCurrentUserAdminOrSysAdmin())
            return "securitybreach";
        return SUCCESS;
    }

    // Both entry points run the same check, so neither can skip it.
    @Override
    public String doDefault() throws Exception {
        return checkAccess();
    }

    @Override
    public String execute() throws Exception {
        return checkAccess();
    }
}
