// Stand-in for the Jira host API (com.atlassian.migration.app.gateway): the plug-in only logs it.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
}
