// Stand-in for the Jira host API (com.atlassian.jira.util.system): only the members the plug-in calls.
package com.atlassian.jira.util.system;

import com.atlassian.jira.web.bean.I18nBean;

import java.util.Map;

/** The stand-in host keeps its data in memory, and says so as its database type. */
public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {

    public ExtendedSystemInfoUtilsImpl(I18nBean i18nBean) {
    }

    @Override
    public Map<String, String> getProps(boolean showSensitiveInfo) {
        // Fixed single entry whatever showSensitiveInfo says; Jira's lists its full system info.
        return Map.of("Database type", "H2 (in-memory stand-in)");
    }
}
