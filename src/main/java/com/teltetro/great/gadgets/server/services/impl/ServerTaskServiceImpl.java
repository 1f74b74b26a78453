/*
 * Extends the base task service so that each task carries the Jira user who submitted it. execute
 * reads the logged-in user on the calling thread, stores it on the task and registers this object
 * as the task's setup and cleanup helper before handing off to the base service. Through that
 * helper, preCall puts the stored user into the Jira authentication context and
 * ThreadLocalApplicationUser and then prepares Jira's thread-local state. postCall tears that
 * state down and clears the holder.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtilImpl;
import com.teltetro.connect.base.services.tasks.ITaskSetupAndCleanup;
import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskServiceImpl;
import com.teltetro.great.gadgets.server.services.util.ThreadLocalApplicationUser;

import org.apache.log4j.Logger;

public class ServerTaskServiceImpl extends TaskServiceImpl implements ITaskSetupAndCleanup {

    private final static Logger log = Logger.getLogger(ServerTaskServiceImpl.class);

    private final JiraThreadLocalUtilImpl jiraThreadLocalUtil = new JiraThreadLocalUtilImpl();

    private final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);

    @Override
    public TaskResult execute(Task taskToAdd) {
        // Read on the submitting thread; it may be null when nobody is logged in, and it is stored
        // on the task unchanged.
        final ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();

        taskToAdd.setTaskSetupAndCleanupHelper(this);
        taskToAdd.setUser(loggedInUser);

        return super.execute(taskToAdd);
    }

    @Override
    public void preCall(Task task) {
        // The cast assumes the task's user is the ApplicationUser stored by execute.
        jiraAuthenticationContext.setLoggedInUser((ApplicationUser)task.getUser());
        ThreadLocalApplicationUser.set((ApplicationUser)task.getUser());
        jiraThreadLocalUtil.preCall();
    }

    @Override
    public void postCall(Task task) {
        jiraThreadLocalUtil.postCall(log);
        ThreadLocalApplicationUser.set(null);
    }
}
