// Stand-in for the Jira host API (com.atlassian.migration.app): only the members the plug-in calls.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    APP_DATA_UGC,
    PRODUCT_DATA_OTHER,
    PRODUCT_DATA_UGC,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
