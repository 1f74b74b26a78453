// Stand-in for the Jira host API (com.atlassian.jira.util): only the members the plug-in calls.
package com.atlassian.jira.util;

@FunctionalInterface
public interface Consumer<T> {
    void consume(T element);
}
