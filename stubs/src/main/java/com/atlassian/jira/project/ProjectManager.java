// Stand-in for the Jira host API (com.atlassian.jira.project): only the members the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectObj(Long id);
}
