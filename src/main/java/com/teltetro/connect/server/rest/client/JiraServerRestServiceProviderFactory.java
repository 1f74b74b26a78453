/*
 * Creates a new JiraServerRestServiceProvider on each call from the given connection parameters,
 * letting callers that work through the factory interface obtain Server providers, all of which
 * share that class's static HTTP clients.
 */
package com.teltetro.connect.server.rest.client;

import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;
import com.teltetro.connect.base.rest.client.JiraRestServiceProviderFactory;
import com.teltetro.connect.base.rest.client.RestConnectionParams;

public class JiraServerRestServiceProviderFactory implements JiraRestServiceProviderFactory {

    @Override
    public JiraRestServiceProvider createRestServiceProvider(RestConnectionParams restConnectionParams) {
        return new JiraServerRestServiceProvider(restConnectionParams);
    }
}
