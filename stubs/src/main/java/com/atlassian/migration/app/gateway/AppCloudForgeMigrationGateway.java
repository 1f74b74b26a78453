// Stand-in for the Jira host API (com.atlassian.migration.app.gateway): only the members the plug-in calls.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;

public interface AppCloudForgeMigrationGateway {
    PaginatedMapping getPaginatedMapping(String namespace, int pageSize);

    /** A new app data entry; what is written to it is uploaded when it is closed. */
    OutputStream createAppData();

    void completeExport();
}
