package com.teltetro.great.gadgets.server.services;

import com.teltetro.connect.base.rest.client.JiraBaseUrl;
import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;

import java.util.Optional;

import ws.ifs.ISBHttpServletRequest;

public interface JiraBaseUrlService {
    /**
     * Empty Optional means no base URL could be resolved for this request, access group and plugin
     * key.
     */
    Optional<JiraBaseUrl> getJiraBaseUrl(ISBHttpServletRequest request, String accessGroup, String plugin_key);
    boolean isJiraBaseUrlAvailable();
    boolean getBaseUrlSetupInProgress();
    /**
     * Boxed Boolean, so it can return null as well as true or false.
     */
    Boolean getConnectionSetupFailed();
    void setupJiraBaseUrl(BaseUrlSetupInfo baseUrlSetupInfo);
}
