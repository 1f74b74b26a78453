/*
 * Servlet that checks each GET and POST before handing it to a WsDispatcher. The caller must be
 * logged into Jira, must send the X-TelteTroAjax-Request header, and the UPM license must
 * validate; otherwise a 401 or a JSON error body is written instead of dispatching. Jira
 * components are fetched through ComponentAccessor in the constructor, while plugin services
 * arrive by field injection, so init() is where the two are wired together and where the one
 * gadget module is registered with three server-specific operations. destroy() drops the
 * dispatcher and shuts down the task service and system resources, logging any failure and
 * carrying on.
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
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.teltetro.connect.base.services.AddonInstalationsService;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.connect.base.services.tasks.TaskServiceImpl;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.JiraRestServiceImpl;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.server.services.GreatGadgetsUpmLicensingService;
import com.teltetro.great.gadgets.server.services.impl.GreatGadgetsServerResultsCacheServiceImpl;
import com.teltetro.great.gadgets.server.services.impl.JiraBaseUrlServiceImpl;
import com.teltetro.great.gadgets.server.services.impl.JiraServerDataServiceImpl;
import com.teltetro.great.gadgets.server.ws.op.WsOpCheckJiraBaseUrlAvailable;
import com.teltetro.great.gadgets.server.ws.op.WsOpGetFiltersJiraServer;
import com.teltetro.great.gadgets.server.ws.op.WsOpGetUserTimezoneInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.teodorbaciu.commons.ws.WebServiceModule;
import ro.teodorbaciu.commons.ws.WsDispatcher;

/**
 * 
 * It dispatches the incoming "WS" HTTP requests; All remote operations are performed through this servlet
 * 
 * 
 */
@Scanned
public class AuthenticatedWsDispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(AuthenticatedWsDispatcherServlet.class);

	/**
	 * Null until init() builds it, and set back to null by destroy().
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
     * The field initializer runs before the constructor body, so this lookup happens first; init()
     * passes it to the filters operation.
     */
    @ComponentImport
    private JiraThreadLocalUtil threadLocalUtil = ComponentAccessor.getComponent(JiraThreadLocalUtil.class);

	/**
	 * Injected fields are assigned after the constructor returns, so they are only usable from
	 * init() onward.
	 */
	@Inject
	private PersistenceService persistenceService;

	@Inject
	private TaskService taskService;

	@Inject
	private JiraRestService jiraRestService;

	@Inject
	private JiraServerDataServiceImpl jiraServerDataService;

	@Inject
	private SystemResourcesService systemResourcesService;

	@Inject
	private AddonInstalationsService addonInstalationsService;

	@Inject
	private GreatGadgetsServerResultsCacheServiceImpl resultsCacheService;

	@Inject
	private LicenseService licenseService;

	@Inject
	private SystemStatsService systemStatsService;

	@Inject
	private GreatGadgetsUpmLicensingService upmLicensingService;

    @Inject
    private JiraBaseUrlServiceImpl jiraBaseUrlService;

	/**
	 * Final fields must be assigned here, so the Jira components are read from ComponentAccessor
	 * rather than injected; init() and doGet rely on them being non-null.
	 */
	public AuthenticatedWsDispatcherServlet() {
		super();
		
		// ensure that the JIRA injected components are retrieved 
		authContext = ComponentAccessor.getJiraAuthenticationContext();
		groupManager = ComponentAccessor.getGroupManager();
		userManager = ComponentAccessor.getUserManager();		
		changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
		issueManager = ComponentAccessor.getIssueManager();
		searchRequestService = ComponentAccessor.getComponent(SearchRequestService.class);
		applicationProperties = ComponentAccessor.getComponent(ApplicationProperties.class);
	}

	public void init() {
		
		// save the reference of the application properties loaded by JIRA 	
		jiraBaseUrlService.setApplicationProperties(applicationProperties);
		
		// create the ws dispatcher component
		this.wsDispatcher = new WsDispatcher("ws-dispatcher");
							
		// some components have to be updated with injected or JIRA components
		((JiraRestServiceImpl)jiraRestService).setAddonInstalationsService(addonInstalationsService);
		// The cast on the line above requires the injected JiraRestService to be a
		// JiraRestServiceImpl, or init fails with a ClassCastException. The data service then
		// receives Jira managers that come from ComponentAccessor rather than injection.
		jiraServerDataService.setIssueManager(issueManager);
		jiraServerDataService.setChangeHistoryManager(changeHistoryManager);
		// The results cache and the gadget module share this same data service instance.
		resultsCacheService.setJiraServerDataService(jiraServerDataService);		
			
		// ===========================================================================================================================		
		//
		// Create ws operations and register them with the ws dispatcher
		//
		// ===========================================================================================================================		
		WsModuleGadgetServices wsModuleGadgetServices = new WsModuleGadgetServices(persistenceService, jiraRestService, jiraServerDataService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService, true);
		
		// get user timezone info
		// ------------------------------
		WsOpGetUserTimezoneInfo wsOpGetUserTimezoneInfo = new WsOpGetUserTimezoneInfo(wsModuleGadgetServices, jiraRestService, licenseService, systemStatsService);								
		// The string key is the operation name that requests refer to; the two operations below
		// are registered on the same module.
		wsModuleGadgetServices.registerOperation("ws-op-get-user-timezone-info", wsOpGetUserTimezoneInfo);
				
		// get filters on JIRA Server edition
		// ------------------------------
		wsModuleGadgetServices.registerOperation("ws-op-get-filters", new WsOpGetFiltersJiraServer(wsModuleGadgetServices, authContext, searchRequestService, taskService, threadLocalUtil));

        // check JIRA base URL connectivity
        // ------------------------------
        wsModuleGadgetServices.registerOperation("ws-op-check-jira-base-url-available", new WsOpCheckJiraBaseUrlAvailable(wsModuleGadgetServices, jiraBaseUrlService, taskService));

        // set base url service
        // --------------------------------		
        wsModuleGadgetServices.setBaseUrlService(jiraBaseUrlService);
		
		// The dispatcher gets a list holding exactly one module, so any operation it can reach
		// must be registered on wsModuleGadgetServices above.
		ArrayList<WebServiceModule> listModules = new ArrayList<WebServiceModule>();
		listModules.add(wsModuleGadgetServices);
		
		wsDispatcher.setListModules(listModules);
		
		log.info("successfully initialized the ws dispatcher servlet");
	}

	public void destroy() {
		
		//
		// Try to release all allocated resources
		//
		
		log.info("Begin releasing allocated resources ...");
		
		this.wsDispatcher = null;
		
		// stop all threads and services

		try {
			( (TaskServiceImpl) taskService).destroy();
		} catch (Exception e) {
			// Each shutdown step has its own try, so a failure here still lets system resources be
			// released. A ClassCastException from the TaskServiceImpl cast is caught here too.
			log.error("Error stopping task service, continuing releasing allocated resources", e);
		}

		try {
			systemResourcesService.releaseSystemResources();									
		} catch (Exception e) {
			log.error("Error releasing system resource service, continuing with the execution of destroy()", e);
		}	

		// Logged even when a step above failed, because those failures are only logged.
		log.info("All allocated resources have been succesfully released");
	}	

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

		// getLoggedInUser returns null for an anonymous request, which takes the 401 branch.
		ApplicationUser currentUser = this.authContext.getLoggedInUser();

		if (currentUser == null) {

			// user is not logged in
			resp.sendError(401, "You need to be authenticated to call this webservice");
			
			return;
		} else {

			// the user is logged in 
			final boolean isAjaxRequest = isTelteTroAjaxRequest(req, resp);

			// With a blank header, isTelteTroAjaxRequest has already written a JSON error. With a
			// header present but not exactly "true", only this log line is produced and no body is
			// written.
			if (!isAjaxRequest) {				
				log.error("Missing ajax request flag!");
				return;
			}

			//
			// authorization provided ( user authctication ok and ajax request )
			//
			// validate the subscription status
			GreatGadgetsUpmLicensingService.LicenseValidationResult licenseValidationResult = upmLicensingService.validateLicense(false);

			// Any status other than ValidLicense stops the request. The client then gets
			// invalidLicense true, for example
			// {"success":false,"invalidLicense":true,"errorMessage":"..."}.
			if (!licenseValidationResult.Status.equals(GreatGadgetsUpmLicensingService.LicenseStatus.ValidLicense)) {				
		    	
				log.error("!!!! License error ...");
		    			   			    	
		    	// send error response to the client				
				final String errorResponse = formJsonErrorResponse(licenseValidationResult.getErrorMessage(), true);
				
				writeFlushedResponse(resp, errorResponse);
				
				return;
			}
			
			// we are in the clear 
			wsDispatcher.dispatch(req, resp);			
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST goes through the same login, header and license checks as GET.
		doGet(req, resp);		
	}

	/**
	 * Returns true only when the X-TelteTroAjax-Request header is exactly "true", case
	 * sensitive; a blank header also writes the error body and closes the writer.
	 */
	protected boolean isTelteTroAjaxRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		// X-TelteTroAjax-Request

		final String xTeltetroHeader = request.getHeader("X-TelteTroAjax-Request");
				
		// isBlank treats null, the empty string and whitespace-only values as a missing header.
		if (StringUtils.isBlank(xTeltetroHeader)) {

			// missing ajax header, send error response to the user			
			final String errorResponse = formJsonErrorResponse("missing-teltetro-ajax-header");
			
			writeFlushedResponse(response, errorResponse);	
			
			return false;
		}
		
		return xTeltetroHeader.equals("true");
	}	

	/**
	 * Printing, flushing and closing the writer commits the response, so nothing more can be
	 * written and callers return right after.
	 */
	protected void writeFlushedResponse(final HttpServletResponse response, String message) throws IOException {

		// send error response to the client
		final PrintWriter pw = response.getWriter();

		try { 
			
			pw.print(message);
			pw.flush();
			pw.close();
			
		} finally {
			if (pw != null)
				pw.close();
		}
	}	

	protected String formJsonErrorResponse(final String errorMessage, boolean invalidLicense) {

		// escapeJava escapes quotes and backslashes, so say "hi" becomes say \"hi\" and stays
		// inside the JSON string. A null message comes back as null, which concatenation turns
		// into the text null.
		final String escapedMessage = StringEscapeUtils.escapeJava(errorMessage);

		// send error response back
		return "{\"success\":false,\"invalidLicense\":" + invalidLicense +  ",\"errorMessage\":\"" + escapedMessage + "\"}";
	}

	/**
	 * Used for the missing-header case, where invalidLicense is false.
	 */
	protected String formJsonErrorResponse(final String errorMessage) {
		return formJsonErrorResponse(errorMessage, false);
	}
}
