/*
 * Checks that an issuer is registered for a Jira base URL and add-on key, then loads its shared
 * secret. On either failure it sends HTTP 400 on the response and returns null, so callers must
 * stop when null comes back.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.services.PersistenceService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class PersistenceServiceHelper {

	public static String checkIssuerIsStoredAndLoadSharedSecret(PersistenceService persistenceService, HttpServletResponse response, String jiraBaseUrl, String issuer, String addonKey) throws IOException {
		if (persistenceService.isIssuerStored(issuer, jiraBaseUrl, addonKey) == false) {
			String errorMessage = String.format("issuer=%s not found for jiraBaseURL=%s", issuer, jiraBaseUrl);
	        response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
	        return null;
		}
		String sharedSecret = persistenceService.loadSharedSecret(issuer, jiraBaseUrl, addonKey);
		if (StringUtils.isBlank(sharedSecret)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "could not load shared value");
			return null;
		}
		return sharedSecret;
	}

	
}
