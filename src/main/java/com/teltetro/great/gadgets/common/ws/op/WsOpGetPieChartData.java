/*
 * Web service operation for pie chart data. It first validates the Jira REST connection from the
 * request, then the gadget parameters. From these it builds a filter-based gadget data task, hands
 * it with the executeSync flag to the task service through TaskOpHelper, and returns the task
 * result as JSON. A failure in either validation step returns null, and any other exception goes
 * to the parent module's handler.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetFilterBasedGadgetData;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

public class WsOpGetPieChartData implements WebserviceOperation {
	
	private static final Logger log = LoggerFactory.getLogger(WsOpGetFilterBasedGadgetData.class);
	private WsModuleGadgetServices parentModule;
	private PersistenceService persistenceService;
	private JiraRestService jiraRestService;
	private TaskService taskService;

	public WsOpGetPieChartData(WsModuleGadgetServices parentModule, PersistenceService persistenceService, JiraRestService jiraRestService, TaskService taskService) {
		this.parentModule = parentModule;
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.taskService = taskService;
	}

	public enum ParamKeys { formula, calculationField, transformationExpression, executeSync, filterName }
	
	/**
	 * One rule per ParamKeys constant, pairing it with the request parameter of the same name and
	 * a kind: executeSync is read as a boolean, the others as strings.
	 */
	static ParamValidationRule[] paramValidationRules = 
			new ParamValidationRule[] {
					new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
					new ParamValidationRule(ParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, true, 256),
					new ParamValidationRule(ParamKeys.formula, "formula", ParamValidationRule.Kind.StringParam, true, 10240),
					new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, true, 256),
					new ParamValidationRule(ParamKeys.transformationExpression, "transformationExpression", ParamValidationRule.Kind.StringParam, false, 1024)
			};

	@Override
	public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response)
			throws IOException {
		String result = null;
		try {
			// A null result means the connection check failed, so the operation stops before any
			// gadget parameter is read.
			JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
			if (restParamsValidationResult == null)
				return null;
			
			// Checks the request against paramValidationRules; if they do not pass, the operation
			// returns null without creating a task.
			ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
			if (!validationResults.areValid)
				return null;
			
			TaskGetFilterBasedGadgetData task = new TaskGetFilterBasedGadgetData();
			// Parameter names differ from task properties: transformationExpression becomes the
			// task's math transform.
			task.setMathTransform(validationResults.getStringParam(ParamKeys.transformationExpression));
			task.setFilterName(validationResults.getStringParam(ParamKeys.filterName));
			task.setJiraRestService(this.jiraRestService);
			task.setParentModule(this.parentModule);
			// The connection parameters come from the first validation step.
			task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
			task.setCalculationField(validationResults.getStringParam(ParamKeys.calculationField));
			task.setFormula(validationResults.getStringParam(ParamKeys.formula));
			// false is passed as the fallback for a missing executeSync parameter.
			boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
			// TaskOpHelper gets the task, the service and the executeSync flag; prepareJSONResult
			// then turns the resulting TaskResult into the response text.
			TaskResult taskResult = TaskOpHelper.execute(task, this.taskService, executeSync);
			result = TaskOpHelper.prepareJSONResult(taskResult);
		} catch (Exception ex) {
			result = this.parentModule.handleException("Unhandled exception", ex, log);
		}
		return result;
	}

}
