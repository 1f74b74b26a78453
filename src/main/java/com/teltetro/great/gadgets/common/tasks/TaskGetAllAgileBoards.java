/*
 * Collects agile boards page by page from the Jira REST service and makes them the task result.
 * Callers set the service, the scrum-only flag and the search term before the task runs. execute
 * then fills the list that getResult wraps.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardBean;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;

import java.util.ArrayList;
import java.util.List;

public class TaskGetAllAgileBoards extends TaskBase {

    /**
     * This cap is checked before each page request and whole pages are added, so the total can go
     * past it. For example, pages of 30 boards give 60.
     */
    public static final int MAX_BOARDS_TO_RETRIEVE = 50;

    private JiraRestService jiraRestService;
    List<AgileBoardBean> resultList = new ArrayList<>();
    private boolean onlyScrumBoards = false;
    private String searchTerm = "";

    @Override
    public String getTaskKey() {
        // In cloud the key starts with the site base URL, so different sites get different keys.
        // The scrum flag and search term are also in the key, so each distinct query is cached
        // apart.
        return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" + TaskGetAllAgileBoards.class + "|" + onlyScrumBoards + "|" + searchTerm;
    }

    @Override
    public String getJiraBaseUrl() {
        return this.getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(resultList);
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        int pageNumber = 0;
        ArrayList<AgileBoardBean> boards = new ArrayList<>();
        while (boards.size() < MAX_BOARDS_TO_RETRIEVE) {
            SearchAgileBoardBeanResult restApiResult = this.jiraRestService
                    .getAgileBoardsOnServer(this.onlyScrumBoards, this.searchTerm, pageNumber, this.getRestConnectionParameters());

            // The counter is advanced before the stop checks, so requests use pages 0, 1, 2 and so
            // on.
            ++pageNumber;

            // An empty page ends the loop even when the service has not flagged the last page.
            if (restApiResult.boards.isEmpty()) {
                break;
            }
            boards.addAll(restApiResult.boards);

            if (restApiResult.isLast) {
                break;
            }
        }
        // The list is assigned only after the loop, so an exception from the service leaves the
        // previous list in place.
        this.resultList = boards;
    }

    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setResult(List<AgileBoardBean> result) {
        this.resultList = result;
    }

    public void setOnlyScrumBoards(boolean onlyScrumBoards) {
        this.onlyScrumBoards = onlyScrumBoards;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
