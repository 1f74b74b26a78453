package com.teltetro.connect.base.rest.client;

/**
 * Creates the provider that performs the REST calls for one connection.
 */
public interface JiraRestServiceProviderFactory {

    /**
     * Each call builds a provider for the given connection.
     */
    JiraRestServiceProvider createRestServiceProvider(RestConnectionParams restConnectionParams);
}
