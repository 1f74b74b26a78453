// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

import java.util.Set;

/** The checks an app offers before a migration, and how to run one. */
public interface PreMigrationCheckRepository {
    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext);
}
