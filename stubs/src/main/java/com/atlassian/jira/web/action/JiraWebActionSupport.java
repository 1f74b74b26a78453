// Stand-in for the Jira host API (com.atlassian.jira.web.action): only the members the plug-in calls.
package com.atlassian.jira.web.action;

/** Base of webwork actions: each entry point answers the name of the view to show. */
public class JiraWebActionSupport {
    public static final String SUCCESS = "success";

    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public String execute() throws Exception {
        return SUCCESS;
    }
}
