// Stand-in for the Jira host API (com.atlassian.jira.util.thread): the stand-in host keeps no per-thread state, so both calls do nothing.
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

public final class JiraThreadLocalUtils {

    private JiraThreadLocalUtils() {
    }

    public static void preCall() {
    }

    public static void postCall(Logger log, JiraThreadLocalUtil.WarningCallback warningCallback) {
    }
}
