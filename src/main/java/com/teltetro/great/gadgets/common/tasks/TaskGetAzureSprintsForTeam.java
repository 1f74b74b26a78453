/*
 * Fetches the sprints of an Azure team for a gadget and can drop future sprints. The board ID, set
 * before execution, is split into project and team and passed to the Azure service. The resulting
 * list is what getResult reports, along with a user message when the service returns no list. A
 * non-Azure service always yields an empty list.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.AzureRestServiceImpl;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TaskGetAzureSprintsForTeam extends TaskBase {
    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;
    private String boardId;
    private List<SprintInfoBean> resultList;
    private String messageForUser = null;
    /**
     * Defaults to true. When false, sprints whose state equals the string form of
     * SprintState.FUTURE are filtered out.
     */
    private Boolean includeFutureSprints = true;

    @Override
    public String getTaskKey() {
        // The parts are space-separated, and the base URL prefix is added only in cloud.
        return (this.isCloudEnvironment()?this.getRestConnectionParameters().getJiraBaseUrl():"") +" " + boardId + " " + includeFutureSprints;
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        // Only a non-blank message is copied onto the result.
        if (!StringUtils.isBlank(this.messageForUser)) {
            result.setMessageForUser(this.messageForUser);
        }
        result.setExecutionResult(this.resultList);
        return result;
    }

    @Override
    public String getJiraBaseUrl() {
        return this.getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    protected void execute() throws Throwable {
        if (this.jiraRestService instanceof AzureRestServiceImpl) {
            // boardId must have the form project/team. For example, Sales/Alpha gives project
            // Sales and team Alpha; with no slash, taking the second part throws.
            String project = this.boardId.split("/")[0];
            String team = this.boardId.split("/")[1];
            this.resultList = ((AzureRestServiceImpl)this.jiraRestService).getSearchSprintsByTeam(project, team, "", this.getRestConnectionParameters());
            // The filter is skipped on a null list, so the null check below still sees it.
            if (this.resultList != null && !this.includeFutureSprints) {
                this.resultList = this.resultList.stream().filter(sprintInfoBean -> !SprintState.FUTURE.toString().equals(sprintInfoBean.getState())).collect(Collectors.toList());
            }
        } else {
            // A non-Azure service gets an empty list and no message.
            this.resultList = Collections.EMPTY_LIST;
        }
        // A null list from the Azure service is reported to the user as a board without sprint
        // support and replaced by an empty list.
        if (this.resultList == null) {
            this.messageForUser = "This board does not support sprints";
            this.resultList = Collections.EMPTY_LIST;
        }
    }

    public JiraRestService getJiraRestService() {
        return this.jiraRestService;
    }

    public WsModuleGadgetServices getParentModule() {
        return this.parentModule;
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

    public void setIncludeFutureSprints(Boolean includeFutureSprints) {
        this.includeFutureSprints = includeFutureSprints;
    }
}
