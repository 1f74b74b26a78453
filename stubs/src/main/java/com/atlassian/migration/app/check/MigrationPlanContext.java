// Stand-in for the Jira host API (com.atlassian.migration.app.check): the plug-in uses it as a type only.
package com.atlassian.migration.app.check;

public class MigrationPlanContext {
}
