/*
 * Handles one request for dual chart data for a single sprint on a board and returns the task
 * result as a JSON string. It first checks the Jira connection parameters, then validates the
 * request parameters against the rule table, and then maps the sprint-end criteria string to its
 * enum. It then copies every option onto a fresh TaskGetDualChartData, runs the task through
 * TaskOpHelper (synchronously or not, as the caller asks) and serializes the TaskResult. A null
 * return means an error status has already been written to the response; any exception is turned
 * into the returned text by the parent module.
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
import com.teltetro.great.gadgets.common.tasks.TaskGetDualChartData;
import com.teltetro.great.gadgets.common.util.HelpersWsOp;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;
import com.teltetro.great.gadgets.common.ws.enums.IdealSeriesCalculationMethod;
import com.teltetro.great.gadgets.common.ws.enums.SprintEndDateCriteria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Keeps only the services injected at construction; each execute call builds its own task and
 * local values, so no request data is held in fields between calls.
 */
public class WsOpGetDualChartData extends BaseWebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetDualChartData.class);
    /**
     * These services are handed to the task or to the validators; persistenceService is used here
     * only by the Jira connection validation.
     */
    private SystemResourcesService systemResourcesService;
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private ResultsCacheService resultsCacheService;
    private TaskService taskService;

    public WsOpGetDualChartData(
            WsModuleGadgetServices parentModule,
            PersistenceService persistenceService,
            JiraRestService jiraRestService, TaskService taskService,
            SystemResourcesService systemResourcesService,
            LicenseService licenseService,
            SystemStatsService systemStatsService,
            ResultsCacheService resultsCacheService
    ) {
        // The base class receives the license and stats services; registerApiCall, called after a
        // finished task, is inherited from it.
        super(licenseService, systemStatsService);

        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * Keys used to read values back out of the validation result; each constant has a matching
     * rule in paramValidationRules below.
     */
    public enum ParamKeys {
        sprintId,
        calculationField,
        boardId,
        sprintEndCriteria,
        executeSync,
        cacheDeletionThreshold,
        cbIncludeSubTasks,
        cbShowDataTable,
        idealSeriesCalculationMethod,
        considerWeekendsAsWorkingDays,

        integerResultCheckboxes,
        userProvidedScopeValue,
        specificStatuses,
        cbIgnoreTheTimeSpentBeforeSprintStart,

        quickFilters,
        cbCountOnlySubTasks,
        subtaskProcessingType,
        extraFilteringJQL
    }

    /**
     * Each rule gives the key, the request parameter name, the expected kind, whether it is
     * required, and a numeric limit. Only sprintId, calculationField, boardId and
     * sprintEndCriteria are required; every other value is read with a default or null-checked in
     * execute.
     */
    static ParamValidationRule[] paramValidationRules = {
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, true, 256),
            new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, true, 256),
            new ParamValidationRule(ParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, true, 20),
            new ParamValidationRule(ParamKeys.sprintEndCriteria, "sprintEndCriteria", ParamValidationRule.Kind.StringParam, true, 20),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIgnoreTheTimeSpentBeforeSprintStart, "cbIgnoreTheTimeSpentBeforeSprintStart", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbShowDataTable, "cbShowDataTable", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(ParamKeys.idealSeriesCalculationMethod, "idealSeriesCalculationMethod", ParamValidationRule.Kind.StringParam, false, 20),
            new ParamValidationRule(ParamKeys.considerWeekendsAsWorkingDays, "considerWeekendsAsWorkingDays", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule(ParamKeys.integerResultCheckboxes, "integerResultCheckboxes", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.specificStatuses, "specificStatuses", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.userProvidedScopeValue, "userProvidedScopeValue", ParamValidationRule.Kind.FloatParam, false, 9999999),

            new ParamValidationRule(ParamKeys.quickFilters, "quickFilters", ParamValidationRule.Kind.StringParam, false, 2056),
            new ParamValidationRule(ParamKeys.cbCountOnlySubTasks, "cbCountOnlySubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.subtaskProcessingType, "subtaskProcessingType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),
    };


    /**
     * Returns the JSON result, or null when a validator or the sprint-end check has already sent
     * an error on the response.
     */
    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            // Must run before parameter validation; its restConnectionParams are passed to the
            // task and later to registerApiCall.
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(
                            parentModule,
                            persistenceService,
                            request, response, log
                    );
            if (restParamsValidationResult == null) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // -------------------------------------------------------------
            // params extraction and validation
            // -------------------------------------------------------------
            ParamsValidationResult validationResults =
                    ParamsValidation.validate(null, request, response,
                            paramValidationRules, true, log);
            // Stops the request at the first failed rule, so the code below can rely on required
            // parameters being present.
            if (!validationResults.areValid) {
                return null; // no need to set response error as it is done inside in case of error
            }

            // sprintEndCriteria is required, so paramSprintEndCriteria is non-null here and equals() is
            // called on it directly.
            String paramSprintEndCriteria = validationResults.getStringParam(ParamKeys.sprintEndCriteria);
            // Every branch below either assigns this or returns, so it is non-null after the
            // if/else. For example, a value equal to SPRINT_CLOSURE_DATE.getValue() selects
            // SPRINT_CLOSURE_DATE, and any other unmatched string ends in a 400.
            SprintEndDateCriteria sprintEndDateCriteria = null;
            if (paramSprintEndCriteria.equals(SprintEndDateCriteria.SPRINT_END_DATE.getValue())) {
                sprintEndDateCriteria = SprintEndDateCriteria.SPRINT_END_DATE;
            } else if (paramSprintEndCriteria.equals(SprintEndDateCriteria.SPRINT_CLOSURE_DATE.getValue())) {
                sprintEndDateCriteria = SprintEndDateCriteria.SPRINT_CLOSURE_DATE;
            } else {
                // The raw request value is echoed in the error text, and null is returned so no
                // JSON body follows.
                response.sendError(400, "Unknown value '" + paramSprintEndCriteria + "'  specified for sprint end criteria");
                return null; // we set error 400
            }
            log.debug("specified sprint-end criteria: " + sprintEndDateCriteria);

            // -----------------------------------------
            // now actual work
            // -----------------------------------------
            TaskGetDualChartData task = new TaskGetDualChartData();

            // calculationField is required, so this is non-null when it is compared with equals
            // below.
            String calculationFieldParam = validationResults.getStringParam(ParamKeys.calculationField);

            String paramIdealSeriesCalculationMethod = validationResults.getStringParam(ParamKeys.idealSeriesCalculationMethod);
            // BY_CURRENT_SCOPE stays in place when the parameter is absent or matches neither key,
            // so an unknown value falls back to it instead of being rejected.
            IdealSeriesCalculationMethod idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CURRENT_SCOPE;
            if (paramIdealSeriesCalculationMethod != null) {
                if (paramIdealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_INITIAL_SCOPE.getKey())) {
                    idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_INITIAL_SCOPE;
                } else if (paramIdealSeriesCalculationMethod.equals(IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE.getKey())) {
                    idealSeriesCalculationMethod = IdealSeriesCalculationMethod.BY_CUSTOM_SCOPE;
                    // Defaults to 0 when userProvidedScopeValue is absent. For example, 2.5 with
                    // calculationField "allTimeFields" becomes 2.5 * 3600 = 9000.
                    Float userProvidedScopeValueParam = validationResults.getfloatParam(ParamKeys.userProvidedScopeValue, 0f);
                    if ((calculationFieldParam.equals("fieldOriginalTimeEstimate")) || (calculationFieldParam.equals("allTimeFields")) || (calculationFieldParam.equals("fieldRemainingTimeEstimate"))) {
                        // as time estimates are in hours, we convert hours back to seconds
                        userProvidedScopeValueParam = userProvidedScopeValueParam * 3600;
                    }
                    // The custom scope value is set only for BY_CUSTOM_SCOPE; with the other
                    // methods the task's setter is never called.
                    task.setUserProvidedScopeValue(userProvidedScopeValueParam);
                }
            }

            task.setJiraRestService(jiraRestService);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            task.setParamBoardId(validationResults.getIntegerParam(ParamKeys.boardId));
            task.setParamSprintId(validationResults.getIntegerParam(ParamKeys.sprintId));
            task.setCalculationField(calculationFieldParam);
            // The task receives both the raw sprint-end string and the enum picked from it above.
            task.setParamEndDate(paramSprintEndCriteria);
            task.setSprintEndDateCriteria(sprintEndDateCriteria);
            task.setSystemResourcesService(systemResourcesService);

            // Subtask handling is decided by HelpersWsOp from the processing-type string and the
            // two checkboxes, both of which default to false when absent.
            HelpersWsOp.setSubtasksFlags(
                    task,
                    validationResults.getStringParam(ParamKeys.subtaskProcessingType),
                    validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false),
                    validationResults.getbooleanParam(ParamKeys.cbCountOnlySubTasks, false)
            );

            task.setCbIgnoreTheTimeSpentBeforeSprintStart(
                    validationResults.getbooleanParam(ParamKeys.cbIgnoreTheTimeSpentBeforeSprintStart, false)
            );
            task.setConsiderWeekendsAsWorkingDays(
                    validationResults.getbooleanParam(ParamKeys.considerWeekendsAsWorkingDays, false)
            );
            task.setShowDataTable(
                    validationResults.getbooleanParam(ParamKeys.cbShowDataTable, false)
            );

            // Optional parameter; when it is absent -1 is passed to the task in its place.
            Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            if (paramCacheDeletionThreshold == null) {
                paramCacheDeletionThreshold = -1l;
            }
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);
            task.setResultsCacheService(resultsCacheService);

            task.setIdealSeriesCalculationMethod(idealSeriesCalculationMethod);

            // Builds the quick-filter id list from a comma-separated string. Entries for which
            // Util.safelyParseInteger returns null are skipped, and a blank or absent parameter
            // leaves the list empty but non-null.
            String paramQuickFilters = validationResults.getStringParam(ParamKeys.quickFilters);
            List<Integer> listQuickFilterIds = new ArrayList<>();
            if (StringUtils.isNotBlank(paramQuickFilters)) {
                for (String quickFilter : paramQuickFilters.split(",")) {
                    Integer idQuickFilter = Util.safelyParseInteger(quickFilter);
                    if (idQuickFilter != null) {
                        listQuickFilterIds.add(idQuickFilter);
                    }
                }
            }
            task.setListSelectedQuickFilters(listQuickFilterIds);
            // Passed through as received, which is null when the parameter is absent.
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // checkbox value 3 selects specific statuses as the done criteria
            DoneCriteria doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;
            // integerResultCheckboxes defaults to 0; only the value 3 switches to
            // SPECIFIC_STATUSES, and any other value keeps STATUS_IN_BOARD_COLUMN.
            if (validationResults.getintegerParam(ParamKeys.integerResultCheckboxes, 0) == 3) {
                doneCriteria = DoneCriteria.SPECIFIC_STATUSES;

                String statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                // With value 3 but a blank status list, no status ids are set on the task,
                // although the done criteria still becomes SPECIFIC_STATUSES.
                if (StringUtils.isNotBlank(statuses)) {
                    task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                }
            }
            task.setDoneCriteria(doneCriteria);

//        -----------------------------------------
//        Running the actual task
//        -----------------------------------------
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            // executeSync defaults to false when absent; the flag and the task service are handed
            // to TaskOpHelper, which returns the TaskResult.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // The API call is registered only for a finished task; an unfinished result is still
            // serialized and returned.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            // The whole TaskResult is serialized, whether or not it is done.
            result = Util.webServiceResultToJSONString(taskResult);

            if (log.isDebugEnabled()) {
                log.debug("Sprint Burnup/Burndown chart result: '{}'", result);
            }
        } catch (Exception ex) {
            // Any exception thrown in the try block, including an IOException from sendError,
            // becomes the returned text through the parent module.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }

}
