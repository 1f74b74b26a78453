package com.teltetro.connect.base.rest.client;

/**
 * The cloud region that holds an installation's cached data. A connection to Jira Server has no
 * region (RestConnectionParams.getCloudRegion() gives null) and the server services ignore it, so
 * no region is named here.
 */
public enum SupportedCloudRegion {
}
