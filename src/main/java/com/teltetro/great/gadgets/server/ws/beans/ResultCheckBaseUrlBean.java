/*
 * Holds three independent flags describing the Jira base URL check, and is handed back as the
 * execution result of a task result. Each flag defaults to false, so a new bean reports nothing
 * available, no setup running and no failure until a setter is called.
 */
package com.teltetro.great.gadgets.server.ws.beans;

/**
 * The result containing if the base url is available in jira server
 */
public class ResultCheckBaseUrlBean {

    private boolean baseUrlSetupFailed;
    private boolean jiraBaseUrlAvailable;
    private boolean jiraBaseUrlSetupInProgress;

    public boolean isBaseUrlSetupFailed() {
        return baseUrlSetupFailed;
    }

    public void setBaseUrlSetupFailed(boolean baseUrlSetupFailed) {
        this.baseUrlSetupFailed = baseUrlSetupFailed;
    }

    public boolean isJiraBaseUrlAvailable() {
        return jiraBaseUrlAvailable;
    }

    public void setJiraBaseUrlAvailable(boolean jiraBaseUrlAvailable) {
        this.jiraBaseUrlAvailable = jiraBaseUrlAvailable;
    }

    public boolean isJiraBaseUrlSetupInProgress() {
        return jiraBaseUrlSetupInProgress;
    }

    public void setJiraBaseUrlSetupInProgress(boolean jiraBaseUrlSetupInProgress) {
        this.jiraBaseUrlSetupInProgress = jiraBaseUrlSetupInProgress;
    }
}
