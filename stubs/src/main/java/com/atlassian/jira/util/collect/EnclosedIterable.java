// Stand-in for the Jira host API (com.atlassian.jira.util.collect): only the members the plug-in calls.
package com.atlassian.jira.util.collect;

import com.atlassian.jira.util.Consumer;

public interface EnclosedIterable<T> {
    void foreach(Consumer<T> sink);
}
