/*
 * Specializes the common gadget web-service module for Jira Server. It resolves the Jira base URL
 * through a separately set base URL service, turns exceptions into JSON error strings that carry
 * an error ID in most cases, and reports that it runs in Jira Server. The base URL service field
 * starts as null, so setBaseUrlService must be called before determineJiraBaseUrl is used.
 */
package com.teltetro.great.gadgets.server.servlet;

import com.teltetro.connect.base.rest.client.JiraBaseUrl;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.server.services.JiraBaseUrlService;

import java.net.ConnectException;
import java.util.Optional;

import org.slf4j.Logger;

import ws.ifs.ISBHttpServletRequest;

public class WsServerModuleGadgetServices extends WsModuleGadgetServices {

    /**
     * Set only through setBaseUrlService; the dispatcher servlet calls it in init after
     * constructing this module.
     */
    private JiraBaseUrlService baseUrlService;

    public WsServerModuleGadgetServices(final PersistenceService persistenceService, final JiraRestService jiraRestService,
                                        final JiraServerDataService jiraServerDataService, final SystemResourcesService systemResourcesService,
                                        final TaskService taskService, final ResultsCacheService resultsCacheService,
                                        final LicenseService licenseService, final SystemStatsService systemStatsService,
                                        boolean runInJiraServer) {
        super(persistenceService, jiraRestService, jiraServerDataService, systemResourcesService, taskService,
                resultsCacheService, licenseService, systemStatsService, runInJiraServer);
    }

    @Override
    public JiraBaseUrl determineJiraBaseUrl(String receivedJiraBaseUrl, ISBHttpServletRequest request) {

        // The service receives the request, the client-supplied URL and a cookie string built from
        // the request by the inherited generateCookiesString.
        final Optional<JiraBaseUrl> optJiraBaseUrl =
                baseUrlService.getJiraBaseUrl(request, receivedJiraBaseUrl, generateCookiesString(request));
        if ( optJiraBaseUrl.isPresent() ) {
            return optJiraBaseUrl.get();
        }

        // When the service finds nothing, the client-supplied URL is used as is, paired with
        // false.
        return new JiraBaseUrl(receivedJiraBaseUrl, false);
    }

    /**
     * Message by case: an HttpRequestException gives only its own message, with no ID. A
     * ConnectException gives an ID plus the fixed connection text, without the exception message.
     * Any other exception gives an ID plus its message, e.g. "Error ID 123456789 - boom". Every
     * case logs the exception under messageForLogs.
     */
    @Override
    public String handleException(String messageForLogs, final Exception ex, final Logger log) {

        StringBuilder userMessageBuilder = new StringBuilder(256);

        // no error ID for exceptions originating from a http request
        if ( ! (ex instanceof HttpRequestException)) {
            // The ID is a System.nanoTime reading, a nanosecond counter with an arbitrary origin
            // rather than a sequence number.
            long errorId = System.nanoTime();

            // enrich the unknown error exception message with an id
            userMessageBuilder
                .append("Error ID ")
                .append(errorId).append(" - ");

            if ( ex instanceof ConnectException ) {
                userMessageBuilder.append(
                        "Could not open a connection to the Jira server in which the plugin runs. " +
                                "Please check your network configuration and/or firewall and make sure that the Jira process is allowed to open connections to the address on which it was configured to listen. " +
                                "For additional debug information see the Jira logs."
                );
            }
        }

        // attach message to the error output (except for connection exceptions)
        if ( ! (ex instanceof ConnectException) ) {
            // If getMessage returns null, StringBuilder appends the text null.
            userMessageBuilder.append(ex.getMessage());
        }

        String errorMessage = userMessageBuilder.toString();

        // always compose detailed message for the server logs
        log.error(messageForLogs, ex);

        // formJsonErrorResponse is not defined in this class and comes from the base module.
        return formJsonErrorResponse(errorMessage);

    }

    @Override
    public boolean getRunningInJiraServer() {
        // Fixed at true here, whatever runInJiraServer value was passed to the constructor.
        return true;
    }

    public void setBaseUrlService(JiraBaseUrlService baseUrlService) {
        this.baseUrlService = baseUrlService;
    }
}
