// Stand-in for the Jira host API (com.atlassian.jira.util.system): only the members the plug-in calls.
package com.atlassian.jira.util.system;

import java.util.Map;

public interface ExtendedSystemInfoUtils {
    Map<String, String> getProps(boolean showSensitiveInfo);
}
