/*
 * Static helpers for Jira Server: an admin check on the logged-in user, and detection of this
 * app's gadgets on a dashboard by parsing each gadget's OpenSocial spec URI. hasGGGadgets passes
 * each portlet configuration of a dashboard to getGadgetTypeFromUri and stops at the first one
 * that yields a type.
 */
package com.teltetro.great.gadgets.server.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class JiraServerUtil {
  public static boolean isCurrentUserAdminOrSysAdmin() {
    final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    // Without a logged-in user the answer is false and the permission manager is never asked.
    if (currentUser == null) {
      return false;
    }

    final GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
    // Either global permission is enough on its own.
    return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser);
  }
  public static @Nullable String getGadgetTypeFromUri(Long dashboardId, long gadgetId, Option<URI> optUri, org.slf4j.Logger log) {
    // Every gadget is logged at warn level, with "null" shown when it has no URI.
    log.warn("Processing gadget {} '{}'",gadgetId, optUri.map(URI::toString).getOrElse("null"));
    if (optUri.isEmpty()) {
      log.debug("Skipping gadget id={} from dashboard '{}'", gadgetId, dashboardId);
      return null;
    }

    String uriStr = optUri.get().toString();
    final String prefix = "com.teltetro.great.gadgets.server:";
    // Example: for ".../com.teltetro.great.gadgets.server:pie/gadgets/x.xml" the method returns
    // "pie".
    int start = uriStr.indexOf("com.teltetro.great.gadgets.server:");
    if (start == -1) {
      log.info("Skipping gadget id={} from dashboard '{}' (uri={}) (not ours)", gadgetId, dashboardId, uriStr);
      return null;
    }

    int typeStart = start + prefix.length();
    // The search for "/gadgets" starts after the key, so only an occurrence following it counts;
    // if it comes right after the colon, the result is an empty string, not null.
    int end = uriStr.indexOf("/gadgets", typeStart);
    if (end == -1) {
      log.warn("Skipping gadget id={} from dashboard '{}' (uri={}) (found our sever app key but the format was not the expected one)", gadgetId, dashboardId, uriStr);
      return null;
    }

    return uriStr.substring(typeStart, end);

  }
  public static boolean hasGGGadgets(long dashboardId, PortletConfigurationManager portletConfigurationManager, org.slf4j.Logger log)  {
    try {
      // Errors from loading or parsing are logged and turn into false.
      List<PortletConfiguration> portletConfigurations = portletConfigurationManager.getByPortalPage(dashboardId);
      for (PortletConfiguration portletConfig : portletConfigurations) {
        String gadgetType = getGadgetTypeFromUri(dashboardId, portletConfig.getId(), portletConfig.getOpenSocialSpecUri(), log);
        // Any non-null type, even an empty one, counts as this app's gadget and ends the scan.
        if (gadgetType != null) {
          return true;
        }
      }
    }
    catch (Exception e) {
      log.error("Error checking for Great Gadgets on dashboard {}", dashboardId, e);
    }

    return false;
  }
}
