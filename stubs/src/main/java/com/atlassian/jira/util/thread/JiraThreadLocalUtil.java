// Stand-in for the Jira host API (com.atlassian.jira.util.thread): only the members the plug-in calls.
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

/** Sets up and clears the host's per-thread state around work on a thread the host did not start. */
public interface JiraThreadLocalUtil {
    void preCall();

    void postCall(Logger log);

    /** Told about problems found while clearing the thread; the plug-in always passes null. */
    interface WarningCallback {
    }
}
