/*
 * Answers a request for team velocity chart data on an agile board. execute checks the REST
 * connection parameters first, then validates the request against the static rule table with a
 * board id rule added. It copies the validated values onto a new TaskGetVelocityChartData along
 * with the injected services, and runs the task through TaskOpHelper, either inline or through the
 * task service. The task result is serialized to JSON, and an API call is registered only when
 * that result reports done. Any exception raised on the way becomes the string built by the parent
 * module's handleException.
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
import com.teltetro.great.gadgets.common.tasks.TaskGetVelocityChartData;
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
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.DoneCriteria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Runs one velocity chart request per execute call; the only state it keeps between calls is the
 * services and the parent module handed to the constructor.
 */
public class WsOpGetVelocityChartData extends BaseWebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetVelocityChartData.class);

    /**
     * The parent module is used twice: by the REST parameter check at the start of execute and by
     * handleException when anything fails.
     */
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private ResultsCacheService resultsCacheService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    /**
     * The license and stats services go to the base operation, which uses them in registerApiCall;
     * the others are kept for execute.
     */
    public WsOpGetVelocityChartData(WsModuleGadgetServices parentModule, PersistenceService persistenceService,
                                       JiraRestService jiraRestService, SystemResourcesService systemResourcesService,
                                       TaskService taskService, ResultsCacheService resultsCacheService,
                                       LicenseService licenseService, SystemStatsService systemStatsService) {
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
        this.resultsCacheService = resultsCacheService;
    }

    /**
     * Keys that tie each validation rule to the later typed lookups on the validation result;
     * boardId has a key but no entry in the static table.
     */
    enum ParamKeys {
        boardId, teamId, numberOfSprintsToDisplayData, numberOfSprintsToCalculateVelocity,
        vsetting, additionalInfo, calculationField, sprintNameFilter, cacheDeletionThreshold,
        executeSync,

        cbIncludeSubTasks,
        cbIncludeActiveSprints, cbIgnoreTheTimeSpentBeforeSprintStart, cbIncludeIssuesResolvedBeforeSprintStart,

        cbDateRange,
        startDate,
        endDate,
        cbShowDataTable,
        integerResultCheckboxes,
        specificStatuses,
        cbSprintNameFilterWholeWord,
        quickFilters,
        cbCountOnlySubTasks,
        subtaskProcessingType,
        extraFilteringJQL
    }

    /**
     * The table is static and shared by every call, so execute must never write into it; its 23
     * entries each pair a key with the request name and kind used for parsing, and only the two
     * sprint counts and calculationField pass true as the fourth argument.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule(ParamKeys.numberOfSprintsToDisplayData, "numberOfSprintsToDisplayData", ParamValidationRule.Kind.LongParam, true, 20),
            new ParamValidationRule(ParamKeys.numberOfSprintsToCalculateVelocity, "numberOfSprintsToCalculateVelocity", ParamValidationRule.Kind.LongParam, true, 20),
            new ParamValidationRule(ParamKeys.vsetting, "vsetting", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.additionalInfo, "additionalInfo", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, true, 200),

            new ParamValidationRule(ParamKeys.sprintNameFilter, "sprintNameFilter", ParamValidationRule.Kind.StringParam, false, 200),
            new ParamValidationRule(ParamKeys.cacheDeletionThreshold, "cacheDeletionThreshold", ParamValidationRule.Kind.LongParam, false, 20),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIncludeActiveSprints, "cbIncludeActiveSprints", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIgnoreTheTimeSpentBeforeSprintStart, "cbIgnoreTheTimeSpentBeforeSprintStart", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIncludeIssuesResolvedBeforeSprintStart, "cbIncludeIssuesResolvedBeforeSprintStart", ParamValidationRule.Kind.BooleanParam, false, 10),

            new ParamValidationRule(ParamKeys.cbDateRange, "cbDateRange", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbShowDataTable, "cbShowDataTable", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.startDate, "startDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.endDate, "endDate", ParamValidationRule.Kind.StringParam, false, 120),
            new ParamValidationRule(ParamKeys.integerResultCheckboxes, "integerResultCheckboxes", ParamValidationRule.Kind.LongParam, false, 120),
            new ParamValidationRule(ParamKeys.specificStatuses, "specificStatuses", ParamValidationRule.Kind.StringParam, false, 4096),
            new ParamValidationRule(ParamKeys.cbSprintNameFilterWholeWord, "cbSprintNameFilterWholeWord", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.quickFilters, "quickFilters", ParamValidationRule.Kind.StringParam, false, 2048),
            new ParamValidationRule(ParamKeys.cbCountOnlySubTasks, "cbCountOnlySubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.subtaskProcessingType, "subtaskProcessingType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792)
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            // A null result means the REST connection check rejected the request; it was given the
            // response and logger, and execute stops here without building a task.
            if (restParamsValidationResult == null) {
                return null;
            }

            ParamsValidationResult validationResults = null;

            // Java arrays can't grow, so the rules are copied into an array one slot longer and
            // boardId fills the last slot (index 23 of 24), leaving the shared static table
            // unchanged for other calls.
            ParamValidationRule[] paramValidationRulesCopy = Arrays.copyOf(paramValidationRules, paramValidationRules.length + 1);
            paramValidationRulesCopy[paramValidationRules.length] = new ParamValidationRule(
                    ParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, true, 20);

            validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesCopy, true, log);

            // A failed parameter check also ends with null, before any service or task is touched.
            if (validationResults.areValid == false) {
                return null;
            }

            // Data Source
            DataSourceInfoBean dataSourceInfo = new DataSourceInfoBean();
            // This operation always reads from a board; unlike ops that accept a filter or JQL
            // source, nothing else is set on the bean.
            dataSourceInfo.setDataSourceType(DataSourceType.BOARD);

            // Only the data source type and the board id are set on the data source.
            dataSourceInfo.setBoardId(validationResults.getIntegerParam(ParamKeys.boardId));

            // Used only when cbDateRange is on: day first, then month, then a four-digit year,
            // each separated by slashes.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");

            TaskGetVelocityChartData task = new TaskGetVelocityChartData();
            // services
            task.setJiraRestService(this.jiraRestService);
            task.setResultsCacheService(this.resultsCacheService);
            task.setSystemResourcesService(systemResourcesService);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            // The done criterion defaults to board columns; only an integerResultCheckboxes value
            // of exactly 3 switches it, and a missing value reads as 0, so it keeps the default.
            DoneCriteria doneCriteria = DoneCriteria.STATUS_IN_BOARD_COLUMN;
            if (validationResults.getintegerParam(ParamKeys.integerResultCheckboxes, 0) == 3) {
                doneCriteria = DoneCriteria.SPECIFIC_STATUSES;
                String statuses = validationResults.getStringParam(ParamKeys.specificStatuses);
                // With criterion 3 but a blank status list, no status ids are set on the task, yet
                // the criterion stays SPECIFIC_STATUSES.
                if (StringUtils.isNotBlank(statuses)) {
                    task.setListSelectedStatusesIds(Util.convertStringOfCommaSeparatedIntegersToListOfIntegers(statuses));
                }
            }

            task.setDoneCriteria(doneCriteria);

            String paramQuickFilters = validationResults.getStringParam(ParamKeys.quickFilters);
            // Each comma-separated piece goes through Util.safelyParseInteger and is kept only
            // when that returns non-null; a blank or absent parameter leaves an empty list, so the
            // task always receives a list rather than null.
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

            // additional filter
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            task.setDataSourceInfo(dataSourceInfo);
            // The board id goes to the task twice, inside the data source bean and on its own
            // setter, so both must stay in step if either is changed.
            task.setBoardId(dataSourceInfo.getBoardId());
            task.setNumberOfSprintsToCalculateVelocity(validationResults.getIntegerParam(ParamKeys.numberOfSprintsToCalculateVelocity));
            task.setNumberOfSprintsToDisplayData(validationResults.getIntegerParam(ParamKeys.numberOfSprintsToDisplayData));
            // A missing sprint name filter reaches the task as an empty string, not null.
            task.setSprintNameFilter(validationResults.getstringParam(ParamKeys.sprintNameFilter, ""));
            task.setSprintNameFilterWholeWord(validationResults.getbooleanParam(ParamKeys.cbSprintNameFilterWholeWord, false));
            task.setCalculationField(validationResults.getStringParam(ParamKeys.calculationField));
            task.setShowDataTable(validationResults.getbooleanParam(ParamKeys.cbShowDataTable, false));

            Long paramCacheDeletionThreshold = validationResults.getLongParam(ParamKeys.cacheDeletionThreshold);
            // An absent cacheDeletionThreshold reaches the task as -1, so it always receives a
            // value; what -1 means is left to the task.
            if (paramCacheDeletionThreshold == null) {
                paramCacheDeletionThreshold = -1L;
            }
            task.setCacheDeletionThreshold(paramCacheDeletionThreshold);

            // HelpersWsOp turns the processing type string and the two subtask checkboxes into the
            // task's subtask flags; absent checkboxes count as false.
            HelpersWsOp.setSubtasksFlags(task,
                    validationResults.getStringParam(ParamKeys.subtaskProcessingType),
                    validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false),
                    validationResults.getbooleanParam(ParamKeys.cbCountOnlySubTasks, false));

            task.setIncludeActiveSprints(validationResults.getbooleanParam(ParamKeys.cbIncludeActiveSprints, false));
            task.setCbIgnoreTheTimeSpentBeforeSprintStart(validationResults.getbooleanParam(ParamKeys.cbIgnoreTheTimeSpentBeforeSprintStart, false));
            task.setCbIncludeIssuesResolvedBeforeSprintStart(validationResults.getbooleanParam(ParamKeys.cbIncludeIssuesResolvedBeforeSprintStart, false));
            boolean cbDateRange = validationResults.getbooleanParam(ParamKeys.cbDateRange, false);
            task.setCbDateRange(cbDateRange);
            // Dates are parsed only when the range checkbox is on. Both are read inside one try,
            // so if startDate fails, endDate is never parsed and both stay null; if only endDate
            // fails, startDate is kept and endDate is null. Any parse exception is swallowed, so a
            // bad date never fails the request.
            if (cbDateRange) {
                DateTime startDate = null, endDate = null;

                try {
                    startDate = formatter.parseDateTime(validationResults.getStringParam(ParamKeys.startDate));
                    endDate = formatter.parseDateTime(validationResults.getStringParam(ParamKeys.endDate));
                } catch (Exception ex) {
                }

                task.setStartDate(startDate);
                task.setEndDate(endDate);
            }

            // Without executeSync the flag is false, and TaskOpHelper gets the task service to run
            // it with.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // Only a finished result is counted as an API call; an unfinished one is still
            // serialized and returned.
            if (taskResult.isDone()) {
                this.registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // Errors from validation, task setup or execution all end here, and the caller gets
            // handleException's string instead of the task JSON.
            result = this.parentModule.handleException("Error getting data for team velocity chart", ex, log);
        }

        return result;
    }
}
