/*
 * Reports on and acts on the state of the Jira base URL through JiraBaseUrlService. execute starts
 * setup with the given setup info only when the URL is neither available nor already being set up.
 * getResult copies the availability, in-progress and failure flags into a ResultCheckBaseUrlBean.
 * Both methods ask the service afresh, so the result shows the service state when getResult is
 * called, not when execute ran.
 */
package com.teltetro.great.gadgets.server.tasks;

import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;
import com.teltetro.great.gadgets.server.services.JiraBaseUrlService;
import com.teltetro.great.gadgets.server.ws.beans.ResultCheckBaseUrlBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Check if the Jira Base URL is available and start its setup when it is neither available nor in progress
 */
public class TaskCheckJiraBaseUrlAvailable extends Task {
  private static final Logger log = LoggerFactory.getLogger(TaskCheckJiraBaseUrlAvailable.class);
  private final JiraBaseUrlService jiraBaseUrlService;
  private final BaseUrlSetupInfo setupInfo;

  public TaskCheckJiraBaseUrlAvailable(final JiraBaseUrlService jiraBaseUrlService, final BaseUrlSetupInfo setupInfo) {
    this.jiraBaseUrlService = jiraBaseUrlService;
    this.setupInfo = setupInfo;
  }

  @Override
  public String getJiraBaseUrl() {
    return "";
  }

  @Override
  public String getTaskKey() {
    return "task-check-jira-base-url-available";
  }

  @Override
  public TaskResult getResult() {
    TaskResult result = getBaseResult();

    ResultCheckBaseUrlBean check = new ResultCheckBaseUrlBean();
    check.setJiraBaseUrlAvailable(jiraBaseUrlService.isJiraBaseUrlAvailable());
    check.setJiraBaseUrlSetupInProgress(jiraBaseUrlService.getBaseUrlSetupInProgress());
    // null => no status available
    Boolean baseUrlSetupFailed = jiraBaseUrlService.getConnectionSetupFailed();
    // The failure flag is copied only when the service reports one, so a null leaves the bean's
    // own default in place.
    if (baseUrlSetupFailed != null) {
      check.setBaseUrlSetupFailed(baseUrlSetupFailed);
    }

    result.setExecutionResult(check);
    return result;
  }

  @Override
  protected void execute() {
    final boolean setupInProgress = jiraBaseUrlService.getBaseUrlSetupInProgress();
    boolean setupFailed = false;
    final boolean baseUrlFound = jiraBaseUrlService.isJiraBaseUrlAvailable();
    // A null failure status keeps setupFailed at false; the value only feeds the log message and
    // plays no part in deciding whether to start setup.
    if (jiraBaseUrlService.getConnectionSetupFailed() != null) {
      setupFailed = jiraBaseUrlService.getConnectionSetupFailed();
    }

    // Both conditions must hold to start setup: no URL found and no setup running starts it, while
    // a missing URL with a setup already running only logs.
    if (!baseUrlFound && !setupInProgress) {
      log.info("Starting jira base url setup for " + setupInfo.toString());
      jiraBaseUrlService.setupJiraBaseUrl(setupInfo);
    } else {
      // baseUrlFound is concatenated into the message text, while the other two values fill the {}
      // placeholders in order.
      log.info("Great Gadgets Base URL detection error: Did not start base url setup because it is either already available (" + baseUrlFound + ") or it is in progress ({}) or it has failed ({})", setupInProgress, setupFailed);
    }
  }
}
