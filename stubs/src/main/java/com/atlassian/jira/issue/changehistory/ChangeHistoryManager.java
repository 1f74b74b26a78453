// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory): only the members the plug-in calls.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistories(Issue issue);
}
