/*
 * Returns the current offset from GMT, in hours, of the time zone named in the
 * calculateTimeZoneForGMT param. Java's TimeZone gives the offset in milliseconds at this instant,
 * and that value is divided into fractional hours and returned as JSON. Any exception goes to
 * parentModule.handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/************************************************************************************
 * Return the current offset in hours of the given time zone from GMT.
 *
 ***********************************************************************************/

public class WsOpClock implements WebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpClock.class);

	/* **************************
	 * Services
	 * **************************/
	private final WsModuleGadgetServices parentModule;

	/* **************************
	 * Constructor
	 ***************************/
	public WsOpClock(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	/* ***************************
	 * Execute
	 **************************/
	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
		String result = null;

		try {
			long offsetMillis = 0;
			String valueGmt = request.getParameter("calculateTimeZoneForGMT");
			log.debug(" -------------------------- " + valueGmt + "----------------------------"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// Uses the offset at the present instant, so any daylight saving in force now is
			// included; an id that TimeZone does not recognise resolves to GMT, giving 0.
			offsetMillis = TimeZone.getTimeZone(valueGmt).getOffset(Calendar.getInstance().getTimeInMillis());

			// Floating-point division keeps half-hour zones, so 19800000 ms gives 5.5.
			double offsetHours = offsetMillis / 3600000.0;

			log.debug("TimeZone Difference comes from model: before view" + offsetHours); //$NON-NLS-1$

			result = Util.webServiceResultToJSONString(offsetHours);

		} catch (Exception ex) {
			result = parentModule.handleException("Unhandled exception", ex, log); //$NON-NLS-1$
		}
		return result;
	}


}
