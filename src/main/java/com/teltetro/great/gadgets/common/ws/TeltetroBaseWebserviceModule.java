package com.teltetro.great.gadgets.common.ws;

import com.teltetro.connect.base.rest.client.JiraBaseUrl;

import org.slf4j.Logger;

import ws.WebServiceModule;
import ws.WsDispatcher;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletRequest.ISBCookie;

/**
 * Base of the plug-in's web service modules: the error JSON, the forwarding of the caller's
 * cookies and the Jira base URL the operations call.
 */
public abstract class TeltetroBaseWebserviceModule extends WebServiceModule {

	/**
	 * Set once at construction.
	 */
	private final boolean runInJiraServer;

	public TeltetroBaseWebserviceModule(boolean runInJiraServer) {
		this.runInJiraServer = runInJiraServer;
	}

	public boolean getRunningInJiraServer() {
		return runInJiraServer;
	}

	/**
	 * Logs the failure and returns the JSON error with the exception's message.
	 */
	public String handleException(String messageForLogs, Exception ex, Logger log) {
		log.error(messageForLogs, ex);

		// The exception's message can be null; it is passed on as it is.
		return formJsonErrorResponse(ex.getMessage());
	}

	/**
	 * The dispatcher's error JSON, e.g. {"success":false,"invalidLicense":false,"errorMessage":"..."}.
	 */
	public String formJsonErrorResponse(String errorMessage) {
		return WsDispatcher.formJsonErrorResponse(errorMessage);
	}

	/**
	 * The caller's cookies as a Cookie header value ("name=value; name2=value2"), empty when there
	 * are none.
	 */
	public String generateCookiesString(ISBHttpServletRequest request) {
		ISBCookie[] cookies = request.getCookies();
		if (cookies == null)
			return "";

		StringBuilder cookiesString = new StringBuilder();
		for (ISBCookie cookie : cookies) {
			// The "; " separator goes only between cookies, never before the first.
			if (cookiesString.length() > 0)
				cookiesString.append("; ");
			// Names and values are copied unencoded, as the request returned them.
			cookiesString.append(cookie.getName()).append('=').append(cookie.getValue());
		}

		return cookiesString.toString();
	}

	/**
	 * The URL the client sent, not checked; the server module finds the one Jira answers on.
	 */
	public JiraBaseUrl determineJiraBaseUrl(String receivedJiraBaseUrl, ISBHttpServletRequest request) {
		return new JiraBaseUrl(receivedJiraBaseUrl, false);
	}
}
