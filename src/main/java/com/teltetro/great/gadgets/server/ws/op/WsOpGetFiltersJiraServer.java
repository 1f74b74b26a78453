/*
 * Serves the current user's Jira filters in pages. A filter-collecting task is created for the
 * logged-in user and run through the task helper, optionally synchronously. Its full result list
 * is then cut to the slice that follows the filtersReceived count already sent, at most 1600 per
 * call, and rendered as JSON.
 */
package com.teltetro.great.gadgets.server.ws.op;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.JiraFilterBean;
import com.teltetro.great.gadgets.server.tasks.TaskGetJiraFilters;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebUtil;
import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpGetFiltersJiraServer implements WebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetFiltersJiraServer.class);
    private final WsModuleGadgetServices parentModule;
    private final SearchRequestService searchRequestService;
    private final JiraAuthenticationContext authContext;
    private final TaskService taskService;
    private final JiraThreadLocalUtil threadLocalUtil;

    public WsOpGetFiltersJiraServer(WsModuleGadgetServices parentModule,
                                    JiraAuthenticationContext authContext,
                                    SearchRequestService searchRequestService,
                                    TaskService taskService,
                                    JiraThreadLocalUtil threadLocalUtil
    ) {
        this.parentModule = parentModule;
        this.authContext = authContext;
        this.searchRequestService = searchRequestService;
        this.taskService = taskService;
        this.threadLocalUtil = threadLocalUtil;
    }

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) {
        try {
            String sFiltersReceived = request.getParameter("filtersReceived");
            // filtersReceived is the number of filters the caller already holds and serves as the
            // start offset of the next slice.
            if (!WebUtil.validateParam(sFiltersReceived, "filtersReceived", true, 256)) {
                response.sendError(400, "filtersReceived is mandatory");
                return null;
            }

            String paramExecSync = request.getParameter("executeSync");
            boolean executeSync = paramExecSync != null && paramExecSync.equalsIgnoreCase("true");

            ApplicationUser currentUser = authContext.getLoggedInUser();
            TaskGetJiraFilters task = new TaskGetJiraFilters(searchRequestService, currentUser, threadLocalUtil);
            TaskResult result = TaskOpHelper.execute(task, taskService, executeSync);
            // A non-numeric filtersReceived throws NumberFormatException here, after the task has
            // run, and goes to the exception handler.
            limitResults(result, Integer.parseInt(sFiltersReceived), 1600);
            return Util.webServiceResultToJSONString(result);

        } catch (Exception ex) {
            return parentModule.handleException("Could not get filters", ex, log);
        }
    }

    /**
     * Take the whole list of filters from the background job and send only
     * a limited subset (pagination). At most "maxNumberOfFilters" will be sent to
     * the front end; if more remain, the result is marked as not done.
     */
    @SuppressWarnings("unchecked")
    protected void limitResults(TaskResult taskResult, int filtersReceived, int maxNumberOfFilters) {

        // Assumes the execution result is the full list of JiraFilterBean; the list is replaced
        // below by the slice to send.
        List<JiraFilterBean> listAllResults = (List<JiraFilterBean>) taskResult.getExecutionResult();
        int startIndex = filtersReceived;
        int endIndex = listAllResults.size();
        boolean itemsRemainForTransmission = false;
        // Example with 4000 filters and a page of 1600: filtersReceived 0 gives indexes 0 to 1600
        // and marks items as remaining; 3200 gives 3200 to 4000 with nothing remaining; 5000
        // leaves endIndex 4000 below the start and sends an empty list.
        if ((endIndex - filtersReceived) > maxNumberOfFilters) {
            endIndex = filtersReceived + maxNumberOfFilters;
            itemsRemainForTransmission = true;
        }
        // Done is only ever cleared here, never set, so a task that is still running stays not
        // done even when this slice is the last.
        if (taskResult.isDone() && itemsRemainForTransmission) {
            taskResult.setDone(false);
        }

        if (endIndex <= startIndex) {
            taskResult.setExecutionResult(new ArrayList<JiraFilterBean>());
            return;
        }
        // subList is a view of the whole list, so it is copied into a new ArrayList before being
        // stored as the result.
        List<JiraFilterBean> listFiltersToTransmit = new ArrayList<>(listAllResults.subList(startIndex, endIndex));
        taskResult.setExecutionResult(listFiltersToTransmit);
    }

}
