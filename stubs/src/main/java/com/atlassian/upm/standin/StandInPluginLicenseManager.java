// Stand-in for the Jira host (UPM): answers "no licence" unless a test has set one.
package com.atlassian.upm.standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public class StandInPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    /** For tests only: the licence getLicense() answers from now on (null for none). */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
