/*
 * Serves one web-service request that builds and runs a gadget data task over up to nine data
 * sources (slots A to I), each with its own formula, calculation field, expression and variable
 * flag, plus nine separate math formulas. execute first checks the REST connection parameters,
 * then checks every request parameter against paramValidationRules, and returns null if either
 * check fails. The checked values go into a TaskGetAdvancedFilterBasedGadgetData task as
 * index-aligned arrays. TaskOpHelper runs the task either synchronously or not, and the TaskResult
 * is serialised to JSON as the response.
 */
package com.teltetro.great.gadgets.common.ws.op;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.tasks.TaskGetAdvancedFilterBasedGadgetData;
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

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * One instance holds the injected services and builds a fresh task on every execute call. No
 * per-request state is kept in fields, so requests only share the injected services and the static
 * rule table.
 */
public class WsOpGetAdvancedFilterBasedGadgetData extends BaseWebserviceOperation {
    private static final Logger log = LoggerFactory.getLogger(WsOpGetAdvancedFilterBasedGadgetData.class);

    private SystemResourcesService systemResourcesService;
    /**
     * Used three ways: it is handed to the REST validation, it is handed to the task, and it turns
     * any exception thrown in execute into the response string.
     */
    private WsModuleGadgetServices parentModule;
    private PersistenceService persistenceService;
    private JiraRestService jiraRestService;
    private TaskService taskService;

    /**
     * Stores the services that execute later hands to the task or to the validators.
     * licenseService and systemStatsService go only to the superclass, which also supplies
     * registerApiCall.
     */
    public WsOpGetAdvancedFilterBasedGadgetData(WsModuleGadgetServices parentModule,
                                                PersistenceService persistenceService,
                                                JiraRestService jiraRestService,
                                                TaskService taskService,
                                                SystemResourcesService systemResourcesService,
                                                LicenseService licenseService,
                                                SystemStatsService systemStatsService) {
        super(licenseService, systemStatsService);
        this.parentModule = parentModule;
        this.persistenceService = persistenceService;
        this.jiraRestService = jiraRestService;
        this.taskService = taskService;
        this.systemResourcesService = systemResourcesService;
    }

    /**
     * Keys under which validated values are read back from ParamsValidationResult. Every constant
     * here needs a matching entry in paramValidationRules, because execute and
     * prepareDataSourceInfo read each key from the validation result.
     */
    static public enum ParamKeys {
        /**
         * Data source slots A to I. prepareDataSourcesInfo turns each slot into one
         * DataSourceInfoBean, in this letter order.
         */
        dataSourceTypeA, dataSourceTypeB, dataSourceTypeC, dataSourceTypeD, dataSourceTypeE, dataSourceTypeF, dataSourceTypeG, dataSourceTypeH, dataSourceTypeI,

        filterNameA, filterNameB, filterNameC, filterNameD, filterNameE, filterNameF, filterNameG, filterNameH, filterNameI,

        jqlStringA, jqlStringB, jqlStringC, jqlStringD, jqlStringE, jqlStringF, jqlStringG, jqlStringH, jqlStringI,

        /**
         * Only read when the slot's data source type is "team"; initializeDataSourceType ignores
         * it for other types.
         */
        teamIdA,teamIdB, teamIdC, teamIdD, teamIdE, teamIdF, teamIdG, teamIdH,  teamIdI,

        /**
         * Only read when the slot's data source type is "query", and then stored as the bean's
         * query id.
         */
        queryA, queryB, queryC, queryD, queryE, queryF, queryG, queryH,  queryI,

        formulaA, formulaB, formulaC, formulaD, formulaE, formulaF, formulaG, formulaH, formulaI,
        jiraExpressionA, jiraExpressionB, jiraExpressionC, jiraExpressionD, jiraExpressionE, jiraExpressionF, jiraExpressionG, jiraExpressionH, jiraExpressionI,
        calculationFieldA, calculationFieldB, calculationFieldC, calculationFieldD, calculationFieldE, calculationFieldF, calculationFieldG, calculationFieldH, calculationFieldI,
        /**
         * These keys are read from request parameters named cbVariableA to cbVariableI, not
         * useVariableA to useVariableI, as set in paramValidationRules.
         */
        useVariableA, useVariableB, useVariableC, useVariableD, useVariableE, useVariableF, useVariableG, useVariableH, useVariableI,

        /**
         * The math formulas and their flags are numbered 1 to 9 rather than lettered. execute
         * passes them as their own nine-entry arrays, in numeric order.
         */
        mathFormula1, mathFormula2,mathFormula3,mathFormula4,mathFormula5,mathFormula6,mathFormula7,mathFormula8,mathFormula9,
        useFormula1, useFormula2,useFormula3,useFormula4,useFormula5,useFormula6,useFormula7,useFormula8,useFormula9,

        /**
         * Read with false supplied beside the key, then handed to TaskOpHelper.execute to choose
         * how the task is run.
         */
        executeSync,
        extraFilteringJQL,
    }

    /**
     * One rule per ParamKeys constant, binding it to a request parameter name and a kind. Within
     * each group every argument except the key and name is the same. A new slot therefore needs a
     * rule added to every group, or reading its key from the validation result will not be backed
     * by a checked parameter. The useVariable rules map to cbVariable names, so a client sends
     * cbVariableA and the code reads useVariableA.
     */
    static ParamValidationRule[] paramValidationRules = new ParamValidationRule[] {
        new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.extraFilteringJQL, "extraFilteringJQL", ParamValidationRule.Kind.StringParam, false, 1792),

        new ParamValidationRule(ParamKeys.dataSourceTypeA,          "dataSourceTypeA",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeB,          "dataSourceTypeB",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeC,          "dataSourceTypeC",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeD,          "dataSourceTypeD",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeE,          "dataSourceTypeE",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeF,          "dataSourceTypeF",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeG,          "dataSourceTypeG",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeH,          "dataSourceTypeH",      ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.dataSourceTypeI,          "dataSourceTypeI",      ParamValidationRule.Kind.StringParam, false, 256),

        new ParamValidationRule(ParamKeys.filterNameA,          "filterNameA",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameB,          "filterNameB",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameC,          "filterNameC",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameD,          "filterNameD",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameE,          "filterNameE",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameF,          "filterNameF",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameG,          "filterNameG",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameH,          "filterNameH",              ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.filterNameI,          "filterNameI",              ParamValidationRule.Kind.StringParam, false, 256),

        new ParamValidationRule(ParamKeys.jqlStringA,          "jqlStringA",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringB,          "jqlStringB",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringC,          "jqlStringC",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringD,          "jqlStringD",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringE,          "jqlStringE",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringF,          "jqlStringF",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringG,          "jqlStringG",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringH,          "jqlStringH",                ParamValidationRule.Kind.StringParam, false, 1792),
        new ParamValidationRule(ParamKeys.jqlStringI,          "jqlStringI",                ParamValidationRule.Kind.StringParam, false, 1792),

        new ParamValidationRule(ParamKeys.teamIdA,          "teamIdA",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdB,          "teamIdB",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdC,          "teamIdC",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdD,          "teamIdD",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdE,          "teamIdE",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdF,          "teamIdF",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdG,          "teamIdG",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdH,          "teamIdH",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.teamIdI,          "teamIdI",                ParamValidationRule.Kind.StringParam, false, 256),

        new ParamValidationRule(ParamKeys.queryA,          "queryA",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryB,          "queryB",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryC,          "queryC",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryD,          "queryD",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryE,          "queryE",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryF,          "queryF",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryG,          "queryG",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryH,          "queryH",                ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.queryI,          "queryI",                ParamValidationRule.Kind.StringParam, false, 256),

        new ParamValidationRule(ParamKeys.formulaA,             "formulaA",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaB,             "formulaB",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaC,             "formulaC",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaD,             "formulaD",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaE,             "formulaE",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaF,             "formulaF",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaG,             "formulaG",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaH,             "formulaH",             ParamValidationRule.Kind.StringParam, false, 10240),
        new ParamValidationRule(ParamKeys.formulaI,             "formulaI",             ParamValidationRule.Kind.StringParam, false, 10240),

        new ParamValidationRule(ParamKeys.calculationFieldA,    "calculationFieldA",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldB,    "calculationFieldB",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldC,    "calculationFieldC",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldD,    "calculationFieldD",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldE,    "calculationFieldE",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldF,    "calculationFieldF",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldG,    "calculationFieldG",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldH,    "calculationFieldH",    ParamValidationRule.Kind.StringParam, false, 256),
        new ParamValidationRule(ParamKeys.calculationFieldI,    "calculationFieldI",    ParamValidationRule.Kind.StringParam, false, 256),

        new ParamValidationRule(ParamKeys.jiraExpressionA,      "jiraExpressionA",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionB,      "jiraExpressionB",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionC,      "jiraExpressionC",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionD,      "jiraExpressionD",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionE,      "jiraExpressionE",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionF,      "jiraExpressionF",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionG,      "jiraExpressionG",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionH,      "jiraExpressionH",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.jiraExpressionI,      "jiraExpressionI",      ParamValidationRule.Kind.StringParam, false, 1024),

        new ParamValidationRule(ParamKeys.mathFormula1,      "mathFormula1",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula2,      "mathFormula2",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula3,      "mathFormula3",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula4,      "mathFormula4",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula5,      "mathFormula5",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula6,      "mathFormula6",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula7,      "mathFormula7",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula8,      "mathFormula8",      ParamValidationRule.Kind.StringParam, false, 1024),
        new ParamValidationRule(ParamKeys.mathFormula9,      "mathFormula9",      ParamValidationRule.Kind.StringParam, false, 1024),

        new ParamValidationRule(ParamKeys.useFormula1,      "useFormula1",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula2,      "useFormula2",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula3,      "useFormula3",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula4,      "useFormula4",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula5,      "useFormula5",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula6,      "useFormula6",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula7,      "useFormula7",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula8,      "useFormula8",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useFormula9,      "useFormula9",      ParamValidationRule.Kind.BooleanParam, false, 10),

        new ParamValidationRule(ParamKeys.useVariableA,      "cbVariableA",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableB,      "cbVariableB",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableC,      "cbVariableC",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableD,      "cbVariableD",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableE,      "cbVariableE",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableF,      "cbVariableF",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableG,      "cbVariableG",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableH,      "cbVariableH",      ParamValidationRule.Kind.BooleanParam, false, 10),
        new ParamValidationRule(ParamKeys.useVariableI,      "cbVariableI",      ParamValidationRule.Kind.BooleanParam, false, 10),

    };

    /**
     * Builds one slot's bean from raw strings. The type string picks the DataSourceType, and only
     * the team and query cases copy their ids. Filter name and JQL are copied whatever the type.
     * For example, ("team", "f1", null, "T7", "Q2") gives AZURE_TEAM with teamId "T7", filterId
     * "f1", a null JQL string and no query id.
     */
    private DataSourceInfoBean initializeDataSourceType(String dataSource, String filterName, String jqlString, String selAzureTeamId, String selAzureQueryId) {
        DataSourceInfoBean dataSourceInfo = new DataSourceInfoBean();

        // A null type returns an empty bean with no filter, JQL or sub-task setting.
        // prepareDataSourceInfo never passes null, because it replaces blank types with "filter".
        if (dataSource == null) return dataSourceInfo;

        // String switch matching is exact and case-sensitive, so "Filter" or "JQL " matches no
        // case. Then no type is set here, but the filter id, JQL and sub-task flag below are still
        // applied.
        switch (dataSource) {
            case "filter"   :       dataSourceInfo.setDataSourceType(DataSourceType.FILTER); break;
            case "jql"      :       dataSourceInfo.setDataSourceType(DataSourceType.JQL); break;
            case "team"     :
                dataSourceInfo.setDataSourceType(DataSourceType.AZURE_TEAM);
                dataSourceInfo.setTeamId(selAzureTeamId);
                break;
            case "query"    :
                dataSourceInfo.setDataSourceType(DataSourceType.AZURE_QUERY);
                dataSourceInfo.setQueryId(selAzureQueryId);
                break;
        }

        // Set after the switch so that every non-null type keeps the slot's filter name and JQL,
        // even AZURE_TEAM and AZURE_QUERY beans.
        dataSourceInfo.setFilterId(filterName);
        dataSourceInfo.setJqlString(jqlString);
        // Every bean built past the null check has sub-tasks turned on. No request parameter can
        // change this.
        dataSourceInfo.setIncludeSubTasks(true);

        return dataSourceInfo;
    }

    /**
     * Returns the JSON string for the task result, the string from parentModule.handleException if
     * anything throws, or null when either validation step rejects the request.
     */
    @Override
    public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
        // Stays null unless the try block reaches serialisation or the catch block runs, so an
        // early return null leaves it unused.
        String result = null;

        try {
            // Runs before the per-parameter checks. A null result stops the request, and a
            // non-null one supplies the restConnectionParams used twice below.
            JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(parentModule, persistenceService, request, response, log);
            if (restParamsValidationResult == null) return null;

            ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRules, true, log);
            // areValid false means at least one rule failed. The method then returns null without
            // building a task.
            if (!validationResults.areValid) return null;

            // A new task per request, so setters below never touch state from another call.
            TaskGetAdvancedFilterBasedGadgetData task = new TaskGetAdvancedFilterBasedGadgetData();

            task.setSystemResourcesService(systemResourcesService);
            // Read into the task directly, alongside the per-slot JQL carried in the data source
            // beans.
            task.setExtraFilteringJQL(validationResults.getStringParam(ParamKeys.extraFilteringJQL));

            task.setJiraRestService(jiraRestService);
            task.setParentModule(parentModule);
            task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
            task.setDataSourcesInfo(prepareDataSourcesInfo(validationResults));

            // getStringParams keeps argument order, so math formula n lands at index n-1.
            task.setMathFormulas(validationResults.getStringParams(ParamKeys.mathFormula1, ParamKeys.mathFormula2, ParamKeys.mathFormula3, ParamKeys.mathFormula4, ParamKeys.mathFormula5, ParamKeys.mathFormula6, ParamKeys.mathFormula7, ParamKeys.mathFormula8, ParamKeys.mathFormula9));
            task.setCalculationFields(validationResults.getStringParams(ParamKeys.calculationFieldA, ParamKeys.calculationFieldB, ParamKeys.calculationFieldC, ParamKeys.calculationFieldD, ParamKeys.calculationFieldE, ParamKeys.calculationFieldF, ParamKeys.calculationFieldG, ParamKeys.calculationFieldH, ParamKeys.calculationFieldI));
            task.setFormulas(validationResults.getStringParams(ParamKeys.formulaA, ParamKeys.formulaB, ParamKeys.formulaC, ParamKeys.formulaD, ParamKeys.formulaE, ParamKeys.formulaF, ParamKeys.formulaG, ParamKeys.formulaH, ParamKeys.formulaI));
            task.setJiraExpressions(validationResults.getStringParams(ParamKeys.jiraExpressionA, ParamKeys.jiraExpressionB, ParamKeys.jiraExpressionC, ParamKeys.jiraExpressionD, ParamKeys.jiraExpressionE, ParamKeys.jiraExpressionF, ParamKeys.jiraExpressionG, ParamKeys.jiraExpressionH, ParamKeys.jiraExpressionI));

            task.setUseVariableFlags(validationResults.getbooleanParams(false, ParamKeys.useVariableA, ParamKeys.useVariableB, ParamKeys.useVariableC, ParamKeys.useVariableD, ParamKeys.useVariableE, ParamKeys.useVariableF, ParamKeys.useVariableG, ParamKeys.useVariableH, ParamKeys.useVariableI));
            task.setUseFormulaFlags(validationResults.getbooleanParams(false, ParamKeys.useFormula1, ParamKeys.useFormula2, ParamKeys.useFormula3, ParamKeys.useFormula4, ParamKeys.useFormula5, ParamKeys.useFormula6, ParamKeys.useFormula7, ParamKeys.useFormula8, ParamKeys.useFormula9));

            // With the parameter absent this is read with the false value supplied beside the key.
            boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
            // TaskOpHelper runs the task through taskService, and executeSync selects the mode.
            // The returned TaskResult is serialised whether or not the task has finished.
            TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);


            // The API call is registered only for a result that reports done. A result that is not
            // done is still returned to the caller, but it is not counted here.
            if (taskResult.isDone()) {
                registerApiCall(restParamsValidationResult.restConnectionParams);
            }

            // Reached only after both validations passed and the task was handed to TaskOpHelper.
            result = Util.webServiceResultToJSONString(taskResult);
        } catch (Exception ex) {
            // Any exception from validation, task setup, execution or serialisation lands here.
            // The string returned by parentModule.handleException becomes the response instead of
            // propagating.
            result = parentModule.handleException("Unhandled exception", ex, log);
        }

        return result;
    }

    private DataSourceInfoBean[] prepareDataSourcesInfo(final ParamsValidationResult validationResults) {
        return new DataSourceInfoBean[]{
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeA, ParamKeys.filterNameA, ParamKeys.jqlStringA, ParamKeys.teamIdA, ParamKeys.queryA),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeB, ParamKeys.filterNameB, ParamKeys.jqlStringB, ParamKeys.teamIdB, ParamKeys.queryB),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeC, ParamKeys.filterNameC, ParamKeys.jqlStringC, ParamKeys.teamIdC, ParamKeys.queryC),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeD, ParamKeys.filterNameD, ParamKeys.jqlStringD, ParamKeys.teamIdD, ParamKeys.queryD),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeE, ParamKeys.filterNameE, ParamKeys.jqlStringE, ParamKeys.teamIdE, ParamKeys.queryE),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeF, ParamKeys.filterNameF, ParamKeys.jqlStringF, ParamKeys.teamIdF, ParamKeys.queryF),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeG, ParamKeys.filterNameG, ParamKeys.jqlStringG, ParamKeys.teamIdG, ParamKeys.queryG),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeH, ParamKeys.filterNameH, ParamKeys.jqlStringH, ParamKeys.teamIdH, ParamKeys.queryH),
                prepareDataSourceInfo(validationResults, ParamKeys.dataSourceTypeI, ParamKeys.filterNameI, ParamKeys.jqlStringI, ParamKeys.teamIdI, ParamKeys.queryI),
        };
    }

    /**
     * Reads one slot's five parameters and delegates to initializeDataSourceType. The key
     * arguments must all belong to the same letter, or values from different slots would be mixed
     * into one bean.
     */
    private DataSourceInfoBean prepareDataSourceInfo(ParamsValidationResult validationResults, ParamKeys keyDataSourceType, ParamKeys keyFilterName, ParamKeys keyJqlString, ParamKeys keyAzureTeamId, ParamKeys keyAzureQueryId) {
        // May be null or blank when the client sends no type for this slot.
        String dataSourceType = validationResults.getStringParam(keyDataSourceType);

        // isBlank treats null, empty and whitespace-only values alike. For example, a type of "
        // " becomes "filter" and gives a FILTER bean, while "jql" passes through unchanged and
        // gives JQL.
        return initializeDataSourceType(
                StringUtils.isBlank(dataSourceType) ? "filter" : dataSourceType,
                validationResults.getStringParam(keyFilterName),
                validationResults.getStringParam(keyJqlString),
                validationResults.getStringParam(keyAzureTeamId),
                validationResults.getStringParam(keyAzureQueryId)
        );
    }
}
