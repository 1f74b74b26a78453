// Stand-in for the Jira host API (com.atlassian.jira.license): only the members the plug-in calls.
package com.atlassian.jira.license;

public interface LicenseDetails {
    boolean isCommercial();

    boolean isCommunity();

    boolean isDemonstration();

    boolean isDeveloper();

    boolean isNonProfit();

    boolean isOpenSource();

    boolean isPersonalLicense();

    boolean isStarter();
}
