// Stands in for the Jira host: the issues of the data file and their change histories.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Issues by key, and their change histories with the same field names and raw values (status ids, sprint
 * ids) that the REST changelog of the stand-in shows.
 */
public class StandInIssues implements IssueManager, ChangeHistoryManager {

    private final StandInData data;
    private final RestJson json;

    public StandInIssues(StandInData data) {
        this.data = data;
        this.json = new RestJson(data);
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        ObjectNode issue = data.issue(key);
        if (issue == null) {
            return null;
        }
        String issueKey = issue.path("key").asText();
        // Only the key is backed here, unlike Jira's issue objects, which carry all fields of the
        // issue.
        return () -> issueKey;
    }

    @Override
    public List<ChangeHistory> getChangeHistories(Issue issue) {
        List<ChangeHistory> result = new ArrayList<>();
        ObjectNode node = issue == null ? null : data.issue(issue.getKey());
        if (node == null) {
            return result;
        }
        for (JsonNode h : json.histories(node)) {
            Timestamp created = Timestamp.from(data.parseDate(h.path("created").asText()).toInstant());
            List<ChangeItemBean> items = new ArrayList<>();
            for (JsonNode item : h.path("items")) {
                items.add(new ChangeItemBean(item.path("field").asText(),
                        item.hasNonNull("from") ? item.path("from").asText() : null,
                        item.hasNonNull("to") ? item.path("to").asText() : null,
                        created));
            }
            result.add(new ChangeHistory(items));
        }
        return result;
    }
}
