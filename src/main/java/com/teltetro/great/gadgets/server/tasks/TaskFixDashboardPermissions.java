/*
 * Walks every dashboard known to PortalPageManager and finds those holding at least one gadget
 * recognised by JiraServerUtil.hasGGGadgets. On each of those it makes sure the project given at
 * construction has a view-and-edit project share. IDs are gathered into a set first and each page
 * is then loaded again by ID, so the loop runs over a fixed list. A Result object records the
 * total, processed and updated dashboards and is handed out by getResult. A failure while checking
 * or granting on one dashboard is logged and counted as not updated, so the remaining dashboards
 * are still handled.
 */
package com.teltetro.great.gadgets.server.tasks;

import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;
import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.server.util.JiraServerUtil;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Grants edit permission for the given project on all dashboards that contain Great Gadgets gadgets.
public class TaskFixDashboardPermissions extends Task {
  private static final Logger log = LoggerFactory.getLogger(TaskFixDashboardPermissions.class);
  /**
   * getResult hands out this same object, so counts read while execute is still running are
   * partial.
   */
  private final Result result = new Result();
  private final Long projectId;

  public TaskFixDashboardPermissions(Long projectId) {
    this.projectId = projectId;
  }

  @Override
  public String getJiraBaseUrl() {
    return "";
  }

  @Override
  public String getTaskKey() {
    // The project ID makes the key distinct per project; for project 10000 the key is
    // "task-fix-dashboard-permissions-10000".
    return "task-fix-dashboard-permissions-" + projectId;
  }

  @Override
  public com.teltetro.connect.base.services.tasks.TaskResult getResult() {
    TaskResult taskResult = getBaseResult();
    taskResult.setExecutionResult(result);
    return taskResult;

  }

  @Override
  protected void execute() throws OperationNotPermittedException {
    PortalPageManager portalPageManager = ComponentAccessor.getComponent(PortalPageManager.class);
    PortletConfigurationManager portletConfigurationManager = ComponentAccessor.getComponent(PortletConfigurationManager.class);

    HashSet<Long> dashboardIds = new HashSet<>();
    // Gather the IDs before we start processing dashboards
    portalPageManager.getAll().foreach(dashboard -> dashboardIds.add(dashboard.getId()));

    // The total is set once before the loop; dashboardProcessed rises for every dashboard,
    // dashboardsUpdated only when a share was actually added.
    result.countDashboards = dashboardIds.size();
    for (Long dashboardId : dashboardIds) {
      final PortalPage page = portalPageManager.getPortalPageById(dashboardId);
      result.dashboardProcessed++;
      if (JiraServerUtil.hasGGGadgets(dashboardId, portletConfigurationManager, log)) {
        if (grantEditPermission(page, portalPageManager)) {
          result.dashboardsUpdated++;
        }
      }
    }
  }

  /**
   * @return true if the permissions have been modified
   */
  private boolean grantEditPermission(PortalPage portalPage, PortalPageManager portalPageManager) {
    try {
      SharedEntity.SharePermissions currentPerms = portalPage.getPermissions();
      String projectIdParam = String.valueOf(projectId);
      boolean hasProjectEditPermission = false;
      // A share counts only if it has the PROJECT type, a param1 equal to the project ID as a
      // decimal string, and edit rights, so a view-only share for the same project still leads to
      // a new VIEW_EDIT share.
      for (SharePermission perm : currentPerms) {
        if (ShareType.Name.PROJECT.equals(perm.getType())) {
          if (projectIdParam.equals(perm.getParam1())) {
            if (perm.isEdit()) {
              hasProjectEditPermission = true;
            }
          }
        }
      }

      if (hasProjectEditPermission) {
        return false;
      }

      // The existing shares are copied into a new set and the added one sits beside them, so no
      // current share is removed.
      HashSet<SharePermission> newPerms = new HashSet<>(currentPerms.getPermissionSet());
      // With param2 null the share covers the whole project rather than one project role.
      newPerms.add(new SharePermissionImpl(ShareType.Name.PROJECT, projectIdParam, null, ShareRights.VIEW_EDIT));

      // The builder copies the existing page and replaces only its permissions before update
      // persists it.
      PortalPage updated = PortalPage.portalPage(portalPage)
          .permissions(new SharedEntity.SharePermissions(newPerms))
          .build();
      portalPageManager.update(updated);
      log.info("Granted edit permission on dashboard '{}'", portalPage.getId());
      return true;

    } catch (Exception e) {
      // Any exception returns false, so this dashboard is not added to dashboardsUpdated.
      log.error("Failed to grant edit permission on dashboard '{}'", portalPage.getId(), e);
      return false;
    }
  }
  static class Result {
    long countDashboards;
    long dashboardProcessed;
    long dashboardsUpdated;
  }
}
