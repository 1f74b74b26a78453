// Stand-in for the Jira host API (com.atlassian.upm.api.license): only the members the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    /** The plug-in's licence; none when it has no licence. */
    Option<PluginLicense> getLicense();
}
