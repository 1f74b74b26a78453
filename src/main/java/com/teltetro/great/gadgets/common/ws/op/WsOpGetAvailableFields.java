/*
 * Handles a request for the available fields by running a TaskGetAvailableFields task. execute
 * checks the connection parameters with SimpleJiraRestOpParamsValidation, then the two request
 * parameters, and returns null if either check fails. It then configures the task, runs it through
 * TaskOpHelper and returns the result as JSON. Exceptions are replaced by the string from the
 * parent module's handleException.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetAvailableFields;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.SimpleJiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Implements WebserviceOperation directly, so unlike WsOpComputeWbs it has no base class and
 * registers no API call.
 */
public class WsOpGetAvailableFields implements WebserviceOperation {

    private final static Logger log = LoggerFactory.getLogger(WsOpGetAvailableFields.class);

    private WsModuleGadgetServices parentModule;
    private JiraRestService jiraRestService;
    private TaskService taskService;

    /**
     * Used only in the connection validation step of execute.
     */
    private PersistenceService persistenceService;

    public WsOpGetAvailableFields(WsModuleGadgetServices parentModule,
                                  PersistenceService persistenceService,
                                  JiraRestService jiraRestService,
                                  TaskService taskService) {
        this.parentModule = parentModule;
        this.jiraRestService = jiraRestService;
        this.persistenceService = persistenceService;
        this.taskService = taskService;
    }

    public enum ParamKeys {
        executeSync,
        fieldTypesToRetrieve
    }

    /**
     * Both rules pass false for the flag, and execute reads both values with a default.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.fieldTypesToRetrieve, "fieldTypesToRetrieve", ParamValidationRule.Kind.LongParam, false, 10)
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {

            // Uses the simple variant of the connection validation rather than
            // JiraRestOpParamsValidation, which the other two operations use; on null execute
            // stops and returns null.
            JiraRestOpParamsValidationResult restParamsValidationResult = SimpleJiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);

            if (restParamsValidationResult == null)
                return null;

            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);

            if (!validationResults.areValid)
                return null;

            TaskGetAvailableFields task = new TaskGetAvailableFields();

            task.setJiraRestService(this.jiraRestService);

            // fieldTypesToRetrieve is declared as a LongParam but read as an integer, and defaults
            // to 0 when absent.
            task.setFieldTypesToRetrieve(validationResults.getintegerParam(ParamKeys.fieldTypesToRetrieve, 0));
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);

            // executeSync defaults to false and is passed with the task service to TaskOpHelper;
            // the TaskResult is serialized whatever its state.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            result = Util.webServiceResultToJSONString(taskResult);

        } catch (Exception ex) {

            // Covers failures in validation, task setup and execution alike.
            result = parentModule.handleException("Error getting available fields", ex, log);
        }

        return result;
    }
}
