/*
 * Validates a gadget request in two stages, first the REST connection params and user key and then
 * the op-specific params, and turns the numeric radio choices and the unit string into enum
 * values. Those values and the data source description built by HelpersWsOp configure a
 * TaskGetWipAgingChartData. The task runs through TaskOpHelper, synchronously only when
 * executeSync is true, and its TaskResult is serialised to JSON as the response string. Each
 * validation failure returns null at once, so no task is built. An API call is registered only for
 * a result that reports done, and any exception becomes whatever parentModule.handleException
 * returns.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskGetWipAgingChartData;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.UnitMeasure;
import com.teltetro.great.gadgets.common.ws.enums.WipAgingChartAgeCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.WipAgingChartBandsGenerationMethod;

import java.io.IOException;

import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**************************************************************************************************
 * An operation that triggers a task to calculate the WIP Aging Chart data.
 * --------------------------------
 * Params to indicate where the data is (issue filter, JQL, queryId (from a JQL listener), board, team, epics or initiatives)
 * needs: dataSourceType, and the matching data source params (filterName, jqlString, queryId, boardId, teamId, epics, initiatives)
 * --------------------------------
 * Optional param to indicate whether to calculate synchronously or not.
 * needs: executeSync (true or false)
 * --------------------------------
 * Param required to indicate the time unit
 * needs: unitMeasure (DAYS, MINUTES, anything else means HOURS)
 * --------------------------------
 * Optional params to indicate whether to exclude weekends and include SubTasks.
 * needs: cbExcludeWeekends (true or false), cbIncludeSubTasks (true or false)
 * --------------------------------
 * Optional param to include the to-do issues
 * needs: cbIncludeToDo (true or false)
 * --------------------------------
 * Optional param to show the data table
 * needs: cbShowDataTable (true or false)
 * --------------------------------
 * Param required to indicate how the bands are generated
 * needs: radioBandsCalculation (a WipAgingChartBandsGenerationMethod value)
 * --------------------------------
 * Param required to indicate how aging is calculated
 * needs: radioAgeCalculationMethod (a WipAgingChartAgeCalculationMethod value)
 * --------------------------------
 * And finally an optional param to provide a JQL with filtering additions to put into the original JQL
 * needs: extraFilteringJQL
 * --------------------------------
 *
 * @see HelpersWsOp.DataSourceParamKeys
 * @see TaskGetWipAgingChartData
 * @see TaskOpHelper
 * @see HelpersWsOp
 ***************************************************************************************************/

public class WsOpCalculateWipAgingChart extends BaseWebserviceOperation {

	private static final Logger log = LoggerFactory.getLogger(WsOpCalculateWipAgingChart.class);

	// Services
	private WsModuleGadgetServices parentModule;
	/**
	 * Passed to the REST params validation together with parentModule; jiraRestService goes to the
	 * task and taskService goes to TaskOpHelper.
	 */
	private PersistenceService persistenceService;
	private JiraRestService jiraRestService;
	private ResultsCacheService resultsCacheService;
	private SystemResourcesService systemResourcesService;
	private TaskService taskService;

	/* **************************
	 * Parameter keys
	 ***************************/
	public enum ParamKeys {
		/**
		 * Each constant is the key used to read a value from ParamsValidationResult and is paired
		 * with one rule in paramValidationRules that carries the same name string.
		 */
		cbShowDataTable, unitMeasure, radioBandsCalculation, radioAgeCalculationMethod,
		cbExcludeWeekends, cbIncludeSubTasks, cbIncludeToDo, executeSync, extraFilteringJQL;
	}


	/* **************************
	 * Parameter validation rules
	 ***************************/
	static ParamValidationRule[] paramValidationRules = {
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId, "queryId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.teamId, "teamId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics, "epics", ParamValidationRule.Kind.StringParam, false, 4096),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives, "initiatives", ParamValidationRule.Kind.StringParam, false, 4096),
			new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.cbShowDataTable, "cbShowDataTable", ParamValidationRule.Kind.BooleanParam, false, 20),
			new ParamValidationRule(ParamKeys.unitMeasure, "unitMeasure", ParamValidationRule.Kind.StringParam, true, 120),
			new ParamValidationRule(ParamKeys.cbExcludeWeekends, "cbExcludeWeekends", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.cbIncludeToDo, "cbIncludeToDo", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.radioBandsCalculation, "radioBandsCalculation", ParamValidationRule.Kind.LongParam, true, 120),
			new ParamValidationRule(ParamKeys.radioAgeCalculationMethod, "radioAgeCalculationMethod", ParamValidationRule.Kind.LongParam, true, 120),
			new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
	};

	/* **************************
	 * Constructor
	 ***************************/
	public WsOpCalculateWipAgingChart(WsModuleGadgetServices parentModule, PersistenceService persistenceService, JiraRestService jiraRestService, SystemResourcesService systemResourcesService, TaskService taskService, ResultsCacheService resultsCacheService, LicenseService licenseService, SystemStatsService systemStatsService) {
		// The license and stats services are handed to the base operation rather than kept in
		// fields here.
		super(licenseService, systemStatsService);
		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.systemResourcesService = systemResourcesService;
		this.taskService = taskService;
		this.resultsCacheService = resultsCacheService;
	}

	/* ***************************
	 * Execute
	 **************************/
	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
		// Stays null on every early return, so a rejected request gets no JSON body from this
		// method.
		String result = null;

		try {

			// Validate basic params (rest connection params and userKey) or exit
			JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
			// A null result means the connection params or user key failed; returning here keeps
			// the op-specific checks and the task from running without a REST connection.
			if (restParamsValidationResult == null) { return null; }

			// Validate op-specific params or exit
			ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			// Checks the request against paramValidationRules, where only unitMeasure and the two
			// radio params carry the true flag, matching the params the header calls required.
			if (!validationResults.areValid) { return null; }

			// Instantiate the task we're going to run
			TaskGetWipAgingChartData task = new TaskGetWipAgingChartData();

			// Optional JQL that the task adds to the original query; it is passed on as read, with
			// no further checks here.
			task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

			//  data source params using the same approach in op-specific params, here it is using a generic method.
			DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);
			dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

			Integer paramRadioBandsCalculation = validationResults.getIntegerParam(ParamKeys.radioBandsCalculation);
			// Only 1 and 2 are accepted, matching the two band generation methods mapped below; a
			// value of 3 gets the same 400 reply as a missing param.
			if (paramRadioBandsCalculation == null || (paramRadioBandsCalculation < 1 || paramRadioBandsCalculation > 2)) {
				log.error("Param radioBandsCalculation is required"); //$NON-NLS-1$
				response.sendError(400, "Param radioBandsCalculation is required");	  //$NON-NLS-1$
				return null;
			}

			Integer paramRadioAgeCalculationMethod = validationResults.getIntegerParam(ParamKeys.radioAgeCalculationMethod);
			// Accepts 1 to 5, one value per age calculation method mapped below; 0 or 6 is
			// rejected with a 400 just like a missing param.
			if (paramRadioAgeCalculationMethod == null || (paramRadioAgeCalculationMethod < 1 || paramRadioAgeCalculationMethod > 5)) {
				log.error("Param radioAgeCalculationMethod is required"); //$NON-NLS-1$
				response.sendError(400, "Param radioAgeCalculationMethod is required");	  //$NON-NLS-1$
				return null;
			}

			// The rule marks unitMeasure as required, so it is read without a null check; matching
			// uses String.equals against the enum strings, so any other text, including a
			// different letter case, falls back to HOURS.
			String paramUnitMeasure = validationResults.getStringParam(ParamKeys.unitMeasure);
			UnitMeasure unitMeasure = UnitMeasure.HOURS;
			if (paramUnitMeasure.equals(UnitMeasure.DAYS.toString())) {
				unitMeasure = UnitMeasure.DAYS;
			} else if (paramUnitMeasure.equals(UnitMeasure.MINUTES.toString())) {
				unitMeasure = UnitMeasure.MINUTES;
			}

			DateTimeFormat.forPattern("dd/MM/yyyy");

			// The task calls Jira through this service, using the connection params produced by
			// the first validation stage.
			task.setJiraRestService(jiraRestService);
			task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

			// Maps the validated integer onto the enum by comparing it with each constant's value;
			// if neither constant matches, the task receives null.
			WipAgingChartBandsGenerationMethod paramBandCalculationMethod = null;
			if (paramRadioBandsCalculation.equals(WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES.getValue())) {
				paramBandCalculationMethod = WipAgingChartBandsGenerationMethod.BY_ISSUE_STATUSES;
			} else if (paramRadioBandsCalculation.equals(WipAgingChartBandsGenerationMethod.BY_DATA_BOARD_COLUMNS.getValue())) {
				paramBandCalculationMethod = WipAgingChartBandsGenerationMethod.BY_DATA_BOARD_COLUMNS;
			}
			task.setBandsCalculationMethod(paramBandCalculationMethod);

			// Same mapping for the five age methods; the range check above admits only 1 to 5, and
			// a value that matches no constant leaves null.
			WipAgingChartAgeCalculationMethod paramAgeCalculationMethod = null;
			if (paramRadioAgeCalculationMethod.equals(WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN.getValue())) {
				paramAgeCalculationMethod = WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN;
			} else if (paramRadioAgeCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_FIRST_ENTRANCE_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN.getValue())) {
				paramAgeCalculationMethod = WipAgingChartAgeCalculationMethod.TIME_SINCE_FIRST_ENTRANCE_IN_CURRENT_CATEGORY_STATUS_OR_COLUMN;
			} else if (paramRadioAgeCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_ISSUE_CREATION.getValue())) {
				paramAgeCalculationMethod = WipAgingChartAgeCalculationMethod.TIME_SINCE_ISSUE_CREATION;
			} else if (paramRadioAgeCalculationMethod.equals(WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_STATUS_OR_COLUMN.getValue())) {
				paramAgeCalculationMethod = WipAgingChartAgeCalculationMethod.ALL_TIME_OCCURRENCES_IN_CURRENT_STATUS_OR_COLUMN;
			} else if (paramRadioAgeCalculationMethod.equals(WipAgingChartAgeCalculationMethod.TIME_SINCE_LAST_ENTRY.getValue())) {
				paramAgeCalculationMethod = WipAgingChartAgeCalculationMethod.TIME_SINCE_LAST_ENTRY;
			}
			task.setAgeCalculationMethod(paramAgeCalculationMethod);

			task.setUnitMeasure(unitMeasure);
			// Each optional checkbox defaults to false when the request omits it.
			task.setShowDataTable(validationResults.getbooleanParam(ParamKeys.cbShowDataTable, false));
			task.setIncludeToDo(validationResults.getbooleanParam(ParamKeys.cbIncludeToDo, false));
			task.setExcludeWeekends(validationResults.getbooleanParam(ParamKeys.cbExcludeWeekends, false));
			task.setDataSourceInfo(dataSourceInfoBean);

			// An absent or false executeSync means the task is not run synchronously.
			boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);

			TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
			// Only a finished result registers an API call here, so a result that is not yet done
			// when this returns is not counted by this call.
			if (taskResult.isDone()) {
				registerApiCall(restParamsValidationResult.restConnectionParams);
			}
			// The whole TaskResult, done or not, is serialised as the response body.
			result = Util.webServiceResultToJSONString(taskResult);

		} catch (Exception ex) {
			// Any exception thrown above, including an IOException from sendError, ends here, and
			// the handler's return value becomes the response.
			result = parentModule.handleException("Unhandled exception", ex, log); //$NON-NLS-1$
		}
		return result;
	}

}
