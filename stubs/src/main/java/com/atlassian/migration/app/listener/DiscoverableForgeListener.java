// Stand-in for the Jira host API (com.atlassian.migration.app.listener): only the members the plug-in calls.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Set;
import java.util.UUID;

/** An app that takes part in a migration to a Forge app in the cloud. */
public interface DiscoverableForgeListener {
    Set<AccessScope> getDataAccessScopes();

    UUID getForgeAppId();

    String getForgeEnvironmentName();

    String getServerAppKey();

    String getCloudAppKey();

    void onStartAppMigration(AppCloudForgeMigrationGateway gateway, MigrationDetailsV1 migrationDetails);
}
