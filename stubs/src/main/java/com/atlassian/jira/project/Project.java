// Stand-in for the Jira host API (com.atlassian.jira.project): the plug-in only checks it for null.
package com.atlassian.jira.project;

public interface Project {
}
