/*
 * Loads the quick filters of one board through JiraRestService and keeps the list for getResult.
 * The task key includes the base URL only on cloud, so boards with the same ID on different cloud
 * instances get separate keys. boardId must be set before execute runs and must be an integer
 * string.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;

import java.util.List;

/**
 * Loads the quick filters of a JIRA board.
 *
 */
public class TaskGetQuickFiltersForBoard extends TaskBase {
    // -----------------------------------------------------------------------------------------------
    // Input data/dependencies
    // -----------------------------------------------------------------------------------------------
    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;

    private String          boardId;

    // -----------------------------------------------------------------------------------------------
    // Output data (result)
    // -----------------------------------------------------------------------------------------------
    private List<QuickFilterBean> resultList;

    @Override
    public String getTaskKey() {
        // The class name keeps this key apart from keys of other tasks that are built from the
        // same board ID.
        return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + '|' + TaskGetQuickFiltersForBoard.class.getSimpleName() + '|' + boardId;
    }

    @Override
    public TaskResult getResult() {
        final TaskResult result = getBaseResult();

        // resultList stays null if execute has not run or did not finish.
        result.setExecutionResult(resultList);

        return result;
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    protected void execute() throws Throwable {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric boardId, so the
        // task fails before any request is made.
        resultList = jiraRestService.getQuickFiltersOfBoard(Integer.parseInt(boardId), false, getRestConnectionParameters());
    }

    // -----------------------------------------------------------------------------------------------
    // Members getters/setters
    // -----------------------------------------------------------------------------------------------
    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public WsModuleGadgetServices getParentModule() {
        return parentModule;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setParentModule(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }
}
