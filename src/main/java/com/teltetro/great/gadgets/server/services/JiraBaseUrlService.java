package com.teltetro.great.gadgets.server.services;

import com.teltetro.connect.base.rest.client.JiraBaseUrl;
import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;

import java.util.Optional;

import ws.ifs.ISBHttpServletRequest;

public interface JiraBaseUrlService {
    /**
     * Empty Optional means no base URL could be resolved for this request, received Jira base URL
     * and cookie.
     */
    Optional<JiraBaseUrl> getJiraBaseUrl(ISBHttpServletRequest request, String receivedJiraBaseUrl, String cookie);
    boolean isJiraBaseUrlAvailable();
    boolean getBaseUrlSetupInProgress();
    /**
     * Boxed Boolean, so it can return null as well as true or false.
     */
    Boolean getConnectionSetupFailed();
    void setupJiraBaseUrl(BaseUrlSetupInfo baseUrlSetupInfo);
}
