/*
 * Answers a request for wallboard gadget data. execute checks the REST connection parameters,
 * validates the request against a static rule table that includes the shared data source keys from
 * HelpersWsOp, and builds the data source bean through HelpersWsOp.dataSourceInfoValidation. It
 * fills a TaskGetWallboardGadgetData with the sprint, estimation field, quick filters and swim
 * lane strategy, then runs it through TaskOpHelper either inline or through the task service. The
 * result is serialized to JSON, an API call is registered only when the task is done, and
 * exceptions become the parent module's handleException string.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetWallboardGadgetData;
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
import com.teltetro.great.gadgets.common.ws.enums.AgileBoardSwimLanesStrategyType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Handles one wallboard request per execute call; fields hold only the services and the parent
 * module given to the constructor.
 */
public class WsOpGetWallboardGadgetData extends BaseWebserviceOperation {

    private static final Logger log = LoggerFactory.getLogger(WsOpGetWallboardGadgetData.class);

    /**
     * The parent module serves the REST parameter check and the exception path; persistenceService
     * is only passed to that check.
     */
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private SystemResourcesService systemResourcesService;
    private TaskService taskService;

    public WsOpGetWallboardGadgetData(WsModuleGadgetServices parentModule, PersistenceService persistenceService,
                                      JiraRestService jiraRestService, SystemResourcesService systemResourcesService,
                                      TaskService taskService, LicenseService licenseService,
                                      SystemStatsService systemStatsService) {
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.systemResourcesService = systemResourcesService;
        this.taskService = taskService;
    }

    /**
     * Only this operation's own keys; the data source keys used in the rule table come from
     * HelpersWsOp.DataSourceParamKeys.
     */
    enum ParamKeys {
        sprintId, calculationField,
        quickFilters, cbIncludeSubTasks, cbShowSprintInfo,
        swimLanesStrategy, executeSync, extraFilteringJQL
    }

    /**
     * Every data source rule passes false as the fourth argument, and calculationField is the only
     * entry with true; sprintId is declared as a long parameter but is read back through
     * getIntegerParam.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[]{
            // data source
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.dataSourceType, "dataSourceType", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.filterName, "filterName", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.jqlString, "jqlString", ParamValidationRule.Kind.StringParam, false, 1792),
            new ParamValidationRule(HelpersWsOp.DataSourceParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, false, 20),

            new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.sprintId, "sprintId", ParamValidationRule.Kind.LongParam, false, 256),
            new ParamValidationRule(ParamKeys.calculationField, "calculationField", ParamValidationRule.Kind.StringParam, true, 256),
            new ParamValidationRule(ParamKeys.quickFilters, "quickFilters", ParamValidationRule.Kind.StringParam, false, 2056),
            new ParamValidationRule(ParamKeys.cbIncludeSubTasks, "cbIncludeSubTasks", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.cbShowSprintInfo, "cbShowSprintInfo", ParamValidationRule.Kind.BooleanParam, false, 10),
            new ParamValidationRule(ParamKeys.swimLanesStrategy, "swimLanesStrategy", ParamValidationRule.Kind.StringParam, false, 256),
            new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792)
    };

    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        String result;

        try {
            JiraRestOpParamsValidationResult restParamsValidationResult =
                    JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            // A null result means the REST connection check rejected the request, so no task is
            // built.
            if (restParamsValidationResult == null) {
                return null;
            }

            ParamsValidationResult validationResults = null;
            // The static table is used as it stands, with no rules added per request.
            validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            if (validationResults.areValid == false) {
                return null;
            }

            TaskGetWallboardGadgetData task = new TaskGetWallboardGadgetData();

            // The extra JQL is set on the task directly, not on the data source bean.
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            // The bean comes from the shared data source parameters and is given the response and
            // logger; the subtask flag is then set on the bean as well as on the task below, so
            // both carry the same value.
            DataSourceInfoBean dataSourceInfoBean = HelpersWsOp.dataSourceInfoValidation(validationResults, log, response);
            dataSourceInfoBean.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));
            task.setDataSourceInfoBean(dataSourceInfoBean);

            task.setJiraRestService(this.jiraRestService);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);

            task.setSprintId(validationResults.getIntegerParam(ParamKeys.sprintId));
            // The request's calculationField is what the task receives as its estimation field.
            task.setEstimationField(validationResults.getStringParam(ParamKeys.calculationField));
            task.setIncludeSubTasks(validationResults.getbooleanParam(ParamKeys.cbIncludeSubTasks, false));
            task.setShowSprintInfo(validationResults.getbooleanParam(ParamKeys.cbShowSprintInfo, false));

            String paramQuickFilters = validationResults.getStringParam(ParamKeys.quickFilters);
            // The list is filled by the same rule as in other ops: comma-separated pieces, each
            // kept only when Util.safelyParseInteger returns non-null, and an empty list when the
            // parameter is blank.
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

            // The match is exact and case-sensitive against each enum constant's toString. Any
            // other non-blank value, such as one differing only in case, selects NONE. A blank or
            // absent value skips the setter, so the task keeps whatever strategy it starts with.
            String paramSwimLanesStrategy = validationResults.getStringParam(ParamKeys.swimLanesStrategy);
            if (StringUtils.isNotBlank(paramSwimLanesStrategy)) {
                if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.ASSIGNEE.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.ASSIGNEE);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.STORIES.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.STORIES);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.EPIC.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.EPIC);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.PROJECT.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.PROJECT);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.QUERIES.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.QUERIES);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.PRIORITY.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.PRIORITY);
                } else if (paramSwimLanesStrategy.equals(AgileBoardSwimLanesStrategyType.REPORTER.toString())) {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.REPORTER);
                } else {
                    task.setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType.NONE);
                }
            }

            // When executeSync is absent it reads as false, and TaskOpHelper gets the task service
            // to run the task with.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);

            // Only a finished result counts as an API call; an unfinished one is still returned as
            // JSON.
            if (taskResult.isDone()) {
                this.registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // Any failure after the two validation steps, including in data source setup or task
            // execution, returns the handleException string instead of task JSON.
            result = this.parentModule.handleException("Error getting data for wallboard gadget", ex, log);
        }

        return result;
    }
}
