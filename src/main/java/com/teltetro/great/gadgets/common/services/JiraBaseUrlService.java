/*
 * Provides the Jira base URL, looked up from an OAuth request with issuer and add-on key, reports
 * its availability and setup progress or failure, and runs setup.
 */
package com.teltetro.great.gadgets.common.services;

import com.teltetro.great.gadgets.common.services.beans.BaseUrlSetupInfo;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public interface JiraBaseUrlService {

	Optional<String> getJiraBaseUrl(HttpServletRequest oauthRequest, String issuer, String addonKey);
	
	boolean isJiraBaseUrlAvailable();
	
	boolean getBaseUrlSetupInProgress();
	
	Boolean getConnectionSetupFailed();

	void setupJiraBaseUrl(BaseUrlSetupInfo baseUrlSetupInfo);
	
}
