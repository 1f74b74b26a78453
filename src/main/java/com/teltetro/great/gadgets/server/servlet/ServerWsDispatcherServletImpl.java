/*
 * Handles authenticated web-service requests for the gadget plugin on Jira Server. The constructor
 * fetches Jira components from ComponentAccessor. init must run after Spring has set the autowired
 * fields and before any request: it wires those components into the injected services, builds one
 * WsServerModuleGadgetServices with four server-side operations, and installs it as the only
 * module of a new WsDispatcher. doGet and doPost check for a logged-in user, the ajax header and a
 * valid license, then attach the user key to the request and dispatch it. destroy drops the
 * dispatcher and releases task, system and SSL resources.
 */
package com.teltetro.great.gadgets.server.servlet;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.connect.base.services.tasks.TaskServiceImpl;
import com.teltetro.connect.server.rest.client.SSLUtil;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.server.services.GreatGadgetsUpmLicensingService;
import com.teltetro.great.gadgets.server.services.impl.GreatGadgetsServerResultsCacheServiceImpl;
import com.teltetro.great.gadgets.server.services.impl.JiraBaseUrlServiceImpl;
import com.teltetro.great.gadgets.server.services.impl.JiraServerDataServiceImpl;
import com.teltetro.great.gadgets.server.ws.op.WsOpCheckJiraBaseUrlAvailable;
import com.teltetro.great.gadgets.server.ws.op.WsOpFixDashboardPermissions;
import com.teltetro.great.gadgets.server.ws.op.WsOpGetFiltersJiraServer;
import com.teltetro.great.gadgets.server.ws.op.WsOpSearchFiltersJiraServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ws.WebServiceModule;
import ws.WsDispatcher;
import ws.ifs.ISBHttpServletImpl;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class ServerWsDispatcherServletImpl implements ISBHttpServletImpl {

    private final static Logger log = LoggerFactory.getLogger(ServerWsDispatcherServletImpl.class);

    /**
     * Created in init and set to null in destroy; doGet dereferences it, so it must be non-null
     * while requests are served.
     */
    private WsDispatcher wsDispatcher;

    @ComponentImport
    private final JiraAuthenticationContext authContext;

    @ComponentImport
    private final GroupManager groupManager;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final SearchRequestService searchRequestService;

    @ComponentImport
    private final ApplicationProperties applicationProperties;

    @ComponentImport
    private final ChangeHistoryManager changeHistoryManager;

    @ComponentImport
    private IssueManager issueManager;

    /**
     * Resolved by the field initializer, which runs before the constructor body, unlike the other
     * Jira components assigned in the constructor.
     */
    @ComponentImport
    private JiraThreadLocalUtil threadLocalUtil = ComponentAccessor.getComponent(JiraThreadLocalUtil.class);

    @Autowired
    private PersistenceService persistenceService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private JiraRestService jiraRestService;

    @Autowired
    private JiraServerDataServiceImpl jiraServerDataService;

    @Autowired
    private SystemResourcesService systemResourcesService;

    @Autowired
    private GreatGadgetsServerResultsCacheServiceImpl resultsCacheService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private SystemStatsService systemStatsService;

    @Autowired
    private GreatGadgetsUpmLicensingService upmLicensingService;

    @Autowired
    private JiraBaseUrlServiceImpl jiraBaseUrlService;

    /**
     * The autowired services are not yet set while the constructor runs, so they are used only
     * from init onward.
     */
    public ServerWsDispatcherServletImpl() {
        this.authContext = ComponentAccessor.getJiraAuthenticationContext();
        this.groupManager = ComponentAccessor.getGroupManager();
        this.userManager = ComponentAccessor.getUserManager();
        this.changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
        this.issueManager = ComponentAccessor.getIssueManager();
        this.searchRequestService = ComponentAccessor.getComponent(SearchRequestService.class);
        this.applicationProperties = ComponentAccessor.getComponent(ApplicationProperties.class);
    }

    @Override
    public void init() {
        // The base URL service gets the application properties before it is handed to the module
        // and to the base-URL-check operation further down.
        jiraBaseUrlService.setApplicationProperties(applicationProperties);

        wsDispatcher = new WsDispatcher("ws-dispatcher");

        // The Jira managers go into the injected data service, which the cache service and the
        // module then share.
        jiraServerDataService.setIssueManager(issueManager);
        jiraServerDataService.setChangeHistoryManager(changeHistoryManager);
        resultsCacheService.setJiraServerDataService(jiraServerDataService);

        // The final true marks the module as running in Jira Server; the subclass also returns
        // true from getRunningInJiraServer regardless of this flag.
        WsServerModuleGadgetServices wsModuleGadgetServices = new WsServerModuleGadgetServices(persistenceService, jiraRestService,
                jiraServerDataService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService, true);
        // Each name maps to an operation built with the Jira components it needs; three of the
        // four, all except search-filters, also receive the task service.
        wsModuleGadgetServices.registerOperation("ws-op-get-filters", new WsOpGetFiltersJiraServer(wsModuleGadgetServices,
                authContext, searchRequestService, taskService, threadLocalUtil));
        wsModuleGadgetServices.registerOperation("ws-op-search-filters", new WsOpSearchFiltersJiraServer(wsModuleGadgetServices,
                authContext, searchRequestService));
        wsModuleGadgetServices.registerOperation("ws-op-check-jira-base-url-available", new WsOpCheckJiraBaseUrlAvailable(wsModuleGadgetServices,
                jiraBaseUrlService, taskService));
        wsModuleGadgetServices.registerOperation("ws-op-fix-dashboard-permissions", new WsOpFixDashboardPermissions(wsModuleGadgetServices,
                taskService));

        // determineJiraBaseUrl in the module dereferences this service, so it has to be set before
        // the module handles any request.
        wsModuleGadgetServices.setBaseUrlService(jiraBaseUrlService);

        ArrayList<WebServiceModule> listModules = new ArrayList<WebServiceModule>();
        listModules.add(wsModuleGadgetServices);
        // The dispatcher receives a list holding exactly this one module.
        wsDispatcher.setListModules(listModules);

        log.info("successfully initialized the ws dispatcher servlet");
    }

    @Override
    public void destroy() {
        log.info("Begin releasing allocated resources ...");

        wsDispatcher = null;

        // The cast assumes the injected task service is a TaskServiceImpl; a failed cast or a
        // failure inside destroy is logged, and the releases after it still run.
        try {
            ((TaskServiceImpl) taskService).destroy();
        } catch(Exception e) {
            log.error("Error stopping task service, continuing releasing allocated resources", e);
        }

        try {
            // Wrapped on its own so that a failure here still lets the SSL socket factory be
            // released.
            systemResourcesService.releaseSystemResources();
        } catch (Exception e) {
            log.error("Error releasing system resource service, continuing with the execution of destroy()", e);
        }

        SSLUtil.releaseNoChecksSSLSocketFactory();

        log.info("All allocated resources have been successfully released");
    }

    @Override
    public void doGet(ISBHttpServletRequest req, ISBHttpServletResponse resp) throws IOException {

        final ApplicationUser currentUser = authContext.getLoggedInUser();
        // Anonymous callers get a 401 before the header or license is checked, so none of the JSON
        // error bodies below is written for them.
        if(currentUser == null) {
            resp.sendError(401,
                    "You need to be authenticated to call this webservice");

            return;
        }

        // FIRST PHASE: Check for the ajax request header
        // If it is missing respond with an error
        final boolean isAjaxFlag = isTelteTroAjaxRequest(req, resp);
        // The error body was already written by isTelteTroAjaxRequest when the header is blank;
        // a present value other than "true" returns without writing a body.
        if ( ! isAjaxFlag ){
            log.error("Missing ajax request flag!");
            return;
        }

        // SECOND PHASE: Check add-on license
        final GreatGadgetsUpmLicensingService.LicenseValidationResult licenseValidationResult = upmLicensingService.validateLicense(false);
        // Any status other than ValidLicense stops the request; the JSON body has invalidLicense
        // set to true, unlike the header error, which sets it to false.
        if (!licenseValidationResult.Status.equals(GreatGadgetsUpmLicensingService.LicenseStatus.ValidLicense)) {
            log.error("!!!! License error ...");

            final String errorResponse = formJsonErrorResponse(licenseValidationResult.getErrorMessage(), true);
            writeFlushedResponse(resp, errorResponse);

            return;
        }

        // THIRD PHASE: Process request
        final String userKey = currentUser.getKey();

        // pass through request and response objects to the corresponding web service module
        // by attaching required information as attributes
        req.setAttribute("jiraServerUserKey", userKey);

        // The dispatcher routes the request to the single registered module, which can read the
        // user key from the jiraServerUserKey attribute.
        wsDispatcher.dispatch(req, resp);
    }

    @Override
    public void doPost(ISBHttpServletRequest req, ISBHttpServletResponse resp) throws IOException {
        // POST goes through exactly the same authentication, header and license checks as GET.
        doGet(req, resp);
    }

    /**
     * Only the exact, case-sensitive value "true" passes; for example "TRUE" or "1" returns false
     * with no body written, while a missing or whitespace-only header gets the JSON error.
     */
    protected boolean isTelteTroAjaxRequest(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String xTeltetroHeader = request.getHeader("X-TelteTroAjax-Request");

        if(StringUtils.isBlank(xTeltetroHeader)) {
            // Incorrect webservice call: required header missing
            String errorResponse = formJsonErrorResponse("missing-teltetro-ajax-header");
            writeFlushedResponse(response, errorResponse);

            return false;
        }

        return xTeltetroHeader.equals("true");
    }

    protected void writeFlushedResponse(ISBHttpServletResponse response, String message) throws IOException {
        // The explicit close is followed by a second one from try-with-resources; PrintWriter
        // ignores a close once it is already closed.
        try (PrintWriter pw = response.getWriter()) {
            pw.print(message);
            pw.flush();
            pw.close();
        }
    }

    /**
     * The JSON is built by concatenation, so escapeJava keeps the string literal valid: say "x"
     * becomes say \"x\". A null message makes escapeJava return null, which ends up as the text
     * null inside the quotes.
     */
    protected String formJsonErrorResponse(String errorMessage, boolean invalidLicense) {
        final String escapedMessage = StringEscapeUtils.escapeJava(errorMessage);

        return "{\"success\":false,\"invalidLicense\":" + invalidLicense + "," +
                "\"errorMessage\":\"" + escapedMessage + "\"}";
    }

    protected String formJsonErrorResponse(String errorMessage) {
        // Used for errors unrelated to licensing, with invalidLicense set to false.
        return formJsonErrorResponse(errorMessage, false);
    }
}
