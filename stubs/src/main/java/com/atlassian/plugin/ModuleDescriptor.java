// Stand-in for the Jira host API (com.atlassian.plugin): the plug-in uses it as a type only.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
}
