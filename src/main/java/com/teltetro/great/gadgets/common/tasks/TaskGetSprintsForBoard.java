/*
 * Loads the sprints of one board through JiraRestService, optionally drops future sprints, and
 * keeps the list for getResult. When the service returns null, the board is treated as having no
 * sprint support: the task returns an empty list with a message for the user. The key combines the
 * cloud base URL, the board ID and the future-sprints flag, so filtered and unfiltered lists are
 * cached apart.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the sprints defined in a JIRA Agile board
 *
 */
public class TaskGetSprintsForBoard extends TaskBase {
    // -----------------------------------------------------------------------------------------------
    // Input data/dependencies
    // -----------------------------------------------------------------------------------------------
    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;

    private String          boardId;

    // -----------------------------------------------------------------------------------------------
    // Output data (result)
    // -----------------------------------------------------------------------------------------------
    private List<SprintInfoBean> resultList;

    /**
     * Stays null unless execute finds that the board returns no sprint list.
     */
    private String messageForUser = null;

    /**
     * Defaults to true, so future sprints are kept unless the caller turns this off.
     */
    private Boolean includeFutureSprints = true;

    @Override
    public String getTaskKey() {
        // Unlike the quick filter key, this key has no class name. It is joined with spaces, for
        // example " 12 false" on a non-cloud server.
        return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + ' ' + boardId + ' ' + includeFutureSprints;
    }

    @Override
    public TaskResult getResult() {
        final TaskResult result = getBaseResult();

        // A blank message is left off, so the base result's own message is kept.
        if (!StringUtils.isBlank(messageForUser)) {
            result.setMessageForUser(messageForUser);
        }

        result.setExecutionResult(resultList);

        return result;
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    protected void execute() throws Throwable {
        // The service returns null for a board without sprint support, which is handled below.
        resultList = jiraRestService.getSprintsForBoard(getRestConnectionParameters(), Integer.parseInt(boardId));
        if (resultList != null && !includeFutureSprints) {
            // Only sprints whose state is exactly "future" are dropped. For example, active,
            // closed and future give active and closed.
            resultList = resultList.stream().filter(sprintInfoBean -> !sprintInfoBean.getState().equals("future")).collect(Collectors.toList());
        }

        // This check runs after the filter, which keeps a null list untouched, so a board without
        // sprint support still gets the message. It also gets an empty list, so the result is
        // never null once execute completes.
        if (resultList == null) {
            messageForUser = "This board does not support sprints";
            resultList = new ArrayList<>();
        }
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

    /**
     * Part of the task key, so changing it after the key has been used gives a different key.
     */
    public void setIncludeFutureSprints(Boolean includeFutureSprints) {
        this.includeFutureSprints = includeFutureSprints;
    }
}
