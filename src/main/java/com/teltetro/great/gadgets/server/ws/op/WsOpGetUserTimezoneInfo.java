/*
 * Web-service operation that reports the requesting user's time zone ID and current UTC offset in
 * hours. It validates the jiraBaseURL parameter, resolves it through the parent module, and asks
 * JiraRestService for the user's zone ID with the request's cookies attached. The offset is then
 * converted and serialized with Gson inside an ObjectWrapper. Any exception is turned into a JSON
 * error from the parent module instead of propagating.
 */
package com.teltetro.great.gadgets.server.ws.op;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.op.BaseWebserviceOperation;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ObjectWrapper;
import ws.WebUtil;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/*
 * Retrieves the user timezone info (time difference with UTC in hours) 
 * 
 * Return json
 * 
 * {
 *     timeZoneName: The name of the user time zone,
 *     timeDifference: The time different of the user timezone compared to GMT
 * }
 * 
 */
public class WsOpGetUserTimezoneInfo extends BaseWebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpGetUserTimezoneInfo.class); 

	private WsModuleGadgetServices parentModule;

	private UserPreferencesManager userPreferencesManager;
	
	private JiraAuthenticationContext authenticationContext;
	
	private JiraRestService jiraRestService;
	
	/**
	 * Gson serializes this by field name, so the JSON keys are timeDifference and timeZoneName.
	 */
	private class UserTimezoneInfo {
		double timeDifference;
		String timeZoneName;
	}

	public WsOpGetUserTimezoneInfo(WsModuleGadgetServices parentModule, JiraRestService jiraRestService, LicenseService licenseService, SystemStatsService systemStatsService) {
		super(licenseService, systemStatsService);
		
		this.jiraRestService = jiraRestService;
		this.parentModule = parentModule;
		this.userPreferencesManager = ComponentAccessor.getUserPreferencesManager();
		this.authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
	}

	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) {										
		
		try {

			//
			// 1. Authenticate the user
			// 2. Get the time zone information
			//
						
			String jiraBaseUrl = request.getParameter("jiraBaseURL");
			
			// On failure a 400 is sent and null is returned, so no JSON body follows.
			if (!WebUtil.validateParam(jiraBaseUrl, "jiraBaseURL", true, 512)) {
				// this is validation on paramater within the valid range, fail otherwise
				response.sendError(400, "jiraBaseURL is required");
				return null;
			}
			
			jiraBaseUrl = this.parentModule.determineJiraBaseUrl(jiraBaseUrl, request).getUrl();							
			
			RestConnectionParams restConnectionParameters = new RestConnectionParams("", "", jiraBaseUrl);		
			// The incoming request's cookies go into the connection parameters used by
			// getUserTimezone.
			restConnectionParameters.setCookie(this.parentModule.generateCookiesString(request));
			
			// get local user zone (sample: Europe/Paris)			
			String localUserZone = this.jiraRestService.getUserTimezone(restConnectionParameters);			

			// The offset is taken at the current instant, so it includes daylight saving and can
			// differ through the year. An unrecognized ID makes TimeZone fall back to GMT, giving
			// 0.
			long utcOffsetMillis = TimeZone.getTimeZone(localUserZone).getOffset(Calendar.getInstance().getTimeInMillis());

			UserTimezoneInfo timezoneInfo = new UserTimezoneInfo();
			
			// Dividing by 3,600,000 as a double keeps fractional hours, for example 19,800,000 ms
			// for Asia/Kolkata gives 5.5.
			timezoneInfo.timeDifference = utcOffsetMillis/(60.0d * 60.0d * 1000.0d);
			// The ID is read back from the resolved TimeZone, so an unknown zone is reported as
			// GMT rather than as the string received.
			timezoneInfo.timeZoneName = TimeZone.getTimeZone(localUserZone).getID();

			// return format json
			Type wrapperType = new TypeToken<ObjectWrapper<UserTimezoneInfo>>() {}.getType();

			Gson gson = new Gson();		

			// The explicit TypeToken type tells Gson the generic wrapper holds a UserTimezoneInfo.
			return gson.toJson(new ObjectWrapper<UserTimezoneInfo>(timezoneInfo), wrapperType);

		} catch (Exception e) {			
			log.error("Error getting user timezone info", e);

			// getMessage may be null for some exceptions, and that null is passed on to the parent
			// module unchanged.
			return this.parentModule.formJsonErrorResponse(e.getMessage());
		}		
	}	
}
