/*
 * Serves the worklog-statistics request by turning request parameters into a configured
 * TaskGetWorklogStatisticsData and running it. execute first validates the Jira REST connection
 * parameters, then the operation's own parameters, and then works out the start and end dates from
 * the chosen time-interval type, in the remote server's time zone. The data source, field
 * selections and connection details are then set on the task. TaskOpHelper runs the task
 * synchronously or through the TaskService. An API call is registered with the base class only
 * when the task result is already done, and the TaskResult is serialized to JSON as the response.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetWorklogStatisticsData;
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
import com.teltetro.great.gadgets.common.ws.enums.TimeIntervalType;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpWorklogStatistics extends BaseWebserviceOperation {
	private static final Logger log = LoggerFactory.getLogger(WsOpWorklogStatistics.class);

	private final WsModuleGadgetServices parentModule;

	private final PersistenceService persistenceService;

	private final JiraRestService jiraRestService;
	private final TaskService taskService;

	public WsOpWorklogStatistics(WsModuleGadgetServices parentModule, PersistenceService persistenceService,
								 JiraRestService jiraRestService, TaskService taskService,
								 SystemResourcesService systemResourcesService,
								 LicenseService licenseService, SystemStatsService systemStatsService) {
		super(licenseService, systemStatsService);

		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.taskService = taskService;
	}

	public enum ParamKeys {
		executeSync,
		fieldIds,
		cbIncludeSubTasks,
		usedFieldNames,
		fieldsDisplayMode,
		startDate,
		endDate,
		numberOfDaysBack,
		timeIntervalType,
		filterBy,
		extraFilteringJQL
	}

	/**
	 * Combines the shared data-source parameters from HelpersWsOp with this operation's own keys.
	 * Only timeIntervalType is required. The date strings are capped at 10 characters, which is
	 * exactly the length of the dd/MM/yyyy form.
	 */
	static ParamValidationRule[] paramValidationRules = {
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType,"dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName,"filterName", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString,"jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.queryId,"queryId", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.epics,"epics", ParamValidationRule.Kind.StringParam, false, 4096),
			new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.initiatives,"initiatives", ParamValidationRule.Kind.StringParam, false, 4096),
			new ParamValidationRule(ParamKeys.executeSync,"executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),

			new ParamValidationRule(ParamKeys.cbIncludeSubTasks,"cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.fieldIds,"fieldIds", ParamValidationRule.Kind.StringParam, false, 2048),
			new ParamValidationRule(ParamKeys.usedFieldNames,"usedFieldNames", ParamValidationRule.Kind.StringParam, false, 2048),
			new ParamValidationRule(ParamKeys.fieldsDisplayMode,"fieldsDisplayMode", ParamValidationRule.Kind.StringParam, false, 2048),
			new ParamValidationRule(ParamKeys.startDate,"startDate", ParamValidationRule.Kind.StringParam, false, 10),
			new ParamValidationRule(ParamKeys.endDate,"endDate", ParamValidationRule.Kind.StringParam, false, 10),
			new ParamValidationRule(ParamKeys.numberOfDaysBack,"numberOfDaysBack", ParamValidationRule.Kind.LongParam, false, 10),
			new ParamValidationRule(ParamKeys.timeIntervalType,"timeIntervalType", ParamValidationRule.Kind.LongParam, true, 10),

			new ParamValidationRule(ParamKeys.filterBy,"filterBy", ParamValidationRule.Kind.StringParam, false, 256),
			new ParamValidationRule(ParamKeys.extraFilteringJQL,"extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
	};

	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
		String result;
		try {

			// Connection validation comes first because its restConnectionParams are needed for
			// the server time zone and for the task. A null result means the request is abandoned
			// without a body.
			JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(
					parentModule, persistenceService, request, response,
					log);
			if (restParamsValidationResult == null)
				return null;

			// Unlike the formula operation, no context object is passed here, so the rules must
			// not rely on one.
			ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			if (!validationResults.areValid)
				return null;

			TaskGetWorklogStatisticsData task = new TaskGetWorklogStatisticsData();

			task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

			String fieldIds = validationResults.getStringParam(ParamKeys.fieldIds);
			String usedFieldNames = validationResults.getStringParam(ParamKeys.usedFieldNames);

			Integer timeIntervalType = validationResults.getIntegerParam(ParamKeys.timeIntervalType);
			String startDateParam = validationResults.getStringParam(ParamKeys.startDate);
			String endDateParam = validationResults.getStringParam(ParamKeys.endDate);

			DateTime effectiveStartDate = null;
			DateTime effectiveEndDate = null;

			// Custom date strings are read as day/month/four-digit year and interpreted in the
			// remote Jira server's time zone, not the local JVM zone.
			final DateTimeFormatter customDatesFormatter = DateTimeFormat
					.forPattern("dd/MM/yyyy")
					.withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams));

			// If the interval type matches none of the branches below, neither date is set on the
			// task.
			if (timeIntervalType != null) {
				if (timeIntervalType == TimeIntervalType.UseANumberOfDaysBack.getValue()) {
					Integer numberOfDaysBack = validationResults.getIntegerParam(ParamKeys.numberOfDaysBack);
					if (numberOfDaysBack == null) {
						log.error("numberOfDaysBack is required");
						response.sendError(400, "numberOfDaysBack is required");
						return null;
					}

					// The end is the current instant converted to the server zone and moved to
					// 23:59:59.999 of that day. The start is N days earlier at midnight. For
					// example, with N = 7 the range covers eight calendar days, today included.
					effectiveEndDate = new DateTime().withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams)).withTime(23, 59, 59, 999);
					effectiveStartDate = effectiveEndDate.minusDays(numberOfDaysBack).withTimeAtStartOfDay();

					task.setStartDate(effectiveStartDate);
					task.setEndDate(effectiveEndDate);
				} else if (timeIntervalType == TimeIntervalType.UseCurrentMonth.getValue()) {
					effectiveEndDate = new DateTime().withZone(jiraRestService.getRemoteServerTimeZone(restParamsValidationResult.restConnectionParams)).withTime(23, 59, 59, 999);
					// The start is the first day of the current server-zone month at midnight, so
					// the range runs from then until the end of today.
					effectiveStartDate = effectiveEndDate.withDayOfMonth(1).withTimeAtStartOfDay();

					task.setStartDate(effectiveStartDate);
					task.setEndDate(effectiveEndDate);
				} else if (timeIntervalType == TimeIntervalType.UseStartDateOnly.getValue()) {
					// Only a lower bound is set for this type, at the start of the parsed day. The
					// end date stays unset, and the single-bound case below works the same way.
					task.setStartDate(customDatesFormatter.parseDateTime(startDateParam).withTimeAtStartOfDay());
				} else if (timeIntervalType == TimeIntervalType.UseEndDateOnly.getValue()) {
					task.setEndDate(customDatesFormatter.parseDateTime(endDateParam).withTime(23, 59, 59, 999));
				} else if (timeIntervalType == TimeIntervalType.UseCustomDates.getValue()) {
					// Both strings must be non-blank for custom dates. Otherwise a 400 is sent and
					// null returned before any parsing.
					if (StringUtils.isBlank(startDateParam) || StringUtils.isBlank(endDateParam)) {
						log.error("startDate and endDate are required");
						response.sendError(400, "startDate and endDate are required");
						return null;
					}

					task.setStartDate(customDatesFormatter.parseDateTime(startDateParam).withTimeAtStartOfDay());
					task.setEndDate(customDatesFormatter.parseDateTime(endDateParam).withTime(23, 59, 59, 999));
				}
			}

			// Builds the data-source description from the shared data-source parameters. Sub-tasks
			// are included only when cbIncludeSubTasks is true, and the default is false.
			DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidationForFilters(validationResults, log, response);
			dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));

			task.setJiraRestService(jiraRestService);
			task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
			task.setDataSourceInfo(dataSourceInfoBean);
			task.setIssueFieldIDsUsedInGadgetConfiguration(fieldIds);
			task.setFieldIDsUsedInPivotTable(usedFieldNames);
			task.setFieldsDisplayMode(validationResults.getStringParam(ParamKeys.fieldsDisplayMode));
			task.setFilterByFieldId(validationResults.getStringParam(ParamKeys.filterBy));

			// The same connection parameters are given to the task a second time through the
			// generic setParams, in addition to setRestConnectionParameters above.
			task.setParams(restParamsValidationResult.restConnectionParams);

			boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
			// With executeSync false, which is the default, the task is handed to the TaskService
			// and the result may not be finished yet.
			TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
			// Registering only completed results means an asynchronous run that is still pending
			// is not counted at this point.
			if(taskResult.isDone()) {
				registerApiCall(restParamsValidationResult.restConnectionParams);
			}

			result = Util.webServiceResultToJSONString(taskResult);
		} catch (Exception ex) {
			// Any failure, including date parsing errors from the formatter, is turned into the
			// module's error response text.
			result = parentModule.handleException("Unhandled exception", ex, log);
		}
		return result;
	}

}
