// Stand-in for the Jira host API (com.atlassian.upm.api.license.entity): only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    /** Why the licence is not valid; none when it is valid. */
    Option<LicenseError> getError();

    Option<Integer> getEdition();

    Option<DateTime> getExpiryDate();
}
