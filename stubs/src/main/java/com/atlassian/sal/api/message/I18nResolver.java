// Stand-in for the Jira host API (com.atlassian.sal.api.message): only the members the plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
