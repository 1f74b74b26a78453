// Stand-in for the Jira host API (com.atlassian.plugin.module): only the members the plug-in calls.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

/** Creates the modules whose class attribute starts with its prefix. */
public interface PrefixModuleFactory {
    String getPrefix();

    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor);
}
