// Stand-in for the Jira host API (com.atlassian.jira.security.request): only the members the plug-in calls.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET
}
