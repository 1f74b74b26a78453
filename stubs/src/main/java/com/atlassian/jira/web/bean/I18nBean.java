// Stand-in for the Jira host API (com.atlassian.jira.web.bean): only the members the plug-in calls.
package com.atlassian.jira.web.bean;

import java.util.Locale;

public class I18nBean {
    /**
     * The locale is ignored here; Jira's I18nBean loads its texts for it.
     */
    public I18nBean(Locale locale) {
    }
}
