// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory): only the members the plug-in calls.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Collections;
import java.util.List;

/** One change group of an issue: the fields changed together. */
public class ChangeHistory {
    private final List<ChangeItemBean> changeItemBeans;

    public ChangeHistory(List<ChangeItemBean> changeItemBeans) {
        this.changeItemBeans = Collections.unmodifiableList(changeItemBeans);
    }

    public List<ChangeItemBean> getChangeItemBeans() {
        return changeItemBeans;
    }
}
