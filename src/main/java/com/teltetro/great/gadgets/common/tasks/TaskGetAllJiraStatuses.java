/*
 * Loads Jira statuses and returns one status per name. With no preferred IDs it uses the service's
 * own name-unique list. Otherwise it fetches all statuses, and when several share a name it keeps
 * one whose ID is preferred over the others. The preferred IDs are set before execution and also
 * become part of the task key.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TaskGetAllJiraStatuses extends TaskBase {
    private JiraRestService jiraRestService;
    private List<Integer> preferredStatusIds;

    List<JiraStatusBean> resultList;

    @Override
    public String getTaskKey() {
        String baseKey = (this.isCloudEnvironment() ? this.getRestConnectionParameters().getJiraBaseUrl() : "") + "JiraStatuses";
        if (this.preferredStatusIds != null && !this.preferredStatusIds.isEmpty()) {
            // IDs are joined in list order, so [1,2] and [2,1] produce different keys even though
            // they give the same result.
            return baseKey + "|" + this.preferredStatusIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        return baseKey;
    }

    @Override
    public String getJiraBaseUrl() {
        return this.getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(this.resultList);
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        // A null or empty preference list falls back to the service's name-deduplicated list.
        if (this.preferredStatusIds == null || this.preferredStatusIds.isEmpty()) {
            resultList = this.jiraRestService.getAllStatusesAsUniqueListByName(this.getRestConnectionParameters());
            return;
        }

        List<JiraStatusBean> allStatuses = this.jiraRestService.getAllStatuses(this.getRestConnectionParameters());
        List<JiraStatusBean> statusesToProcess = new ArrayList<>();
        Set<Integer> preferredIdsSet = new HashSet<>(this.preferredStatusIds);
        // LinkedHashMap keeps insertion order, so the result lists preferred statuses first, in
        // service order, and then the rest.
        Map<String, JiraStatusBean> uniqueByName = new LinkedHashMap<>();

        for (JiraStatusBean status : allStatuses) {
            if (preferredIdsSet.contains(status.getId())) {
                // If two preferred statuses share a name, the one that comes first in the service
                // list wins.
                uniqueByName.putIfAbsent(status.getName(), status); // only add if new
            } else {
                statusesToProcess.add(status);
            }
        }

        // Add remaining statuses if names weren't already in the map
        for (JiraStatusBean status : statusesToProcess) {
            // Example: with preferred [5] and statuses (1, Done) and (5, Done), ID 5 enters in the
            // first loop, so ID 1 is skipped here.
            uniqueByName.putIfAbsent(status.getName(), status);
        }

        this.resultList = new ArrayList<>(uniqueByName.values());
    }

    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setPreferredStatusIds(List<Integer> preferredStatusIds) {
        this.preferredStatusIds = preferredStatusIds;
    }

    public void setResult(List<JiraStatusBean> result) {
        this.resultList = result;
    }
}
