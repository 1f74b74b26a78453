package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/************************************************************************************
 * Return the days remaining up to a given date using the user's time zone.
 *
 * @see ParamValidationRule
 * @see ParamsValidation
 ***********************************************************************************/

public class WsOpComputeDaysRemaining implements WebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpComputeDaysRemaining.class);

	/* **************************
	 * Services
	 * **************************/
	private final WsModuleGadgetServices parentModule;

	/* **************************
	 * Parameter keys
	 ***************************/
	public enum ParamKeys {
		userTimeZoneId, targetDate
	}

	/* **************************
	 * Parameter validation rules
	 ***************************/
	static ParamValidationRule[] paramValidationRules = { new ParamValidationRule(ParamKeys.targetDate, "targetDate", ParamValidationRule.Kind.StringParam, true, 20), //$NON-NLS-1$
			new ParamValidationRule(ParamKeys.userTimeZoneId, "userTimeZoneId", ParamValidationRule.Kind.StringParam, true, 120), //$NON-NLS-1$
	};

	/* **************************
	 * Constructor
	 ***************************/
	public WsOpComputeDaysRemaining(WsModuleGadgetServices parentModule) {
		this.parentModule = parentModule;
	}

	/* ***************************
	 * Execute
	 **************************/
	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
		String result = null;

		try {

			// Validate params (or exit)
			ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			if (!validationResults.areValid) { return null; }

			// Compute days remaining using the time zone of the user
			ZoneId timeZone = ZoneId.of(validationResults.getStringParam(ParamKeys.userTimeZoneId));
			ZonedDateTime userCurrentTime = ZonedDateTime.now(timeZone);
			LocalDate targetDate = JiraUtil.parseLocalDate(validationResults.getStringParam(ParamKeys.targetDate));
			// Counts calendar days between the user's current date and the target date. Any time
			// on the 1st with a target of the 3rd gives 2. A past target gives a negative count.
			long daysToTarget = ChronoUnit.DAYS.between(userCurrentTime.toLocalDate(), targetDate);

			result = Util.webServiceResultToJSONString(daysToTarget);

		} catch (Exception ex) {
			result = parentModule.handleException("Unhandled exception", ex, log); //$NON-NLS-1$
		}
		return result;
	}


}
