/*
 * Handles a web service call that repairs dashboard permissions for one project. The caller must
 * be an admin or system admin, and the projectId parameter must parse to an existing project. A
 * permission-fixing task for that id is then run through the task helper with executeSync false,
 * and its result is rendered as JSON. Validation failures surface as IllegalArgumentException and
 * go to the parent module's exception handler.
 */
package com.teltetro.great.gadgets.server.ws.op;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.server.tasks.TaskFixDashboardPermissions;
import com.teltetro.great.gadgets.server.util.JiraServerUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * A web service operation for fixing dashboard permissions for the given project.
 * Only admins or system admins may run it.
 */
public class WsOpFixDashboardPermissions implements WebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpFixDashboardPermissions.class);
    private final WsModuleGadgetServices parentModule;
    private final TaskService taskService;

    public WsOpFixDashboardPermissions(WsModuleGadgetServices parentModule,
                                       TaskService taskService) {
        this.parentModule = parentModule;
        this.taskService = taskService;
    }

    @Override
    public String execute(ISBHttpServletRequest request,
                          ISBHttpServletResponse response) throws IOException {
        try {
            // The permission check comes before any parameter is read, so a non-admin gets 403
            // whatever projectId holds.
            if (!JiraServerUtil.isCurrentUserAdminOrSysAdmin()) {
                response.sendError(403, "User is not an admin or system admin");
                return null;
            }

            String projectIdParam = request.getParameter("projectId");
            Long projectId = validateAndGetProjectId(projectIdParam);

            // Create and execute task now
            TaskFixDashboardPermissions task = new TaskFixDashboardPermissions(projectId);
            // Unlike the other operations, this one reads no executeSync parameter; the helper is
            // always called with false.
            TaskResult result = TaskOpHelper.execute(task, taskService, false);

            return Util.webServiceResultToJSONString(result);

        } catch (Exception ex) {
            return parentModule.handleException("Error fixing dashboard permissions", ex, log);
        }
    }

    /**
     * Trims before parsing, so " 42 " becomes 42, then looks the project up. A null, blank,
     * non-numeric or unknown id throws IllegalArgumentException with a message naming the raw
     * parameter.
     */
    private Long validateAndGetProjectId(String projectIdParam) {
        try {
            if (projectIdParam == null || projectIdParam.trim().isEmpty()) {
                throw new IllegalArgumentException("The project id is required.");
            }

            long projectId = Long.parseLong(projectIdParam.trim());

            ProjectManager projectManager = ComponentAccessor.getProjectManager();
            Project project = projectManager.getProjectObj(projectId);
            if (project == null) {
                throw new IllegalArgumentException("No project found for id '" + projectIdParam + "'.");
            }
            return projectId;

        } catch (NumberFormatException ex) {
            // Only the parse failure is caught and rewrapped here; the IllegalArgumentExceptions
            // thrown above pass straight out, since they are not NumberFormatException instances.
            throw new IllegalArgumentException("The project id '" + projectIdParam + "' is not a valid number.", ex);
        }
    }
}
