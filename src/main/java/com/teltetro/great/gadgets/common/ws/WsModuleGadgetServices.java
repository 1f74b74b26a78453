/*
 * Exposes a module of gadget web service operations: the constructor stores the shared services,
 * then registers each operation name against a handler object, most of them built from those same
 * services. Five handlers are inner classes that read the outer fields. Each one first validates
 * the REST connection parameters, then checks the request parameters against a static rule array,
 * and returns null if either check fails. Four of them build a task, hand it to TaskOpHelper with
 * the executeSync flag and turn the TaskResult into JSON. The epic search calls JiraRestService
 * directly instead.
 */
package com.teltetro.great.gadgets.common.ws;

import com.teltetro.connect.base.services.LicenseService;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.SystemStatsService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.JiraServerDataService;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.tasks.TaskGetAllAgileBoards;
import com.teltetro.great.gadgets.common.tasks.TaskGetAllJiraStatuses;
import com.teltetro.great.gadgets.common.tasks.TaskGetAzureSprintsForTeam;
import com.teltetro.great.gadgets.common.tasks.TaskGetQuickFiltersForBoard;
import com.teltetro.great.gadgets.common.tasks.TaskGetSprintsForBoard;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.JiraRestOpParamsValidationResult;
import com.teltetro.great.gadgets.common.util.ParamValidationRule;
import com.teltetro.great.gadgets.common.util.ParamsValidation;
import com.teltetro.great.gadgets.common.util.ParamsValidationResult;
import com.teltetro.great.gadgets.common.util.SimpleJiraRestOpParamsValidation;
import com.teltetro.great.gadgets.common.util.TaskOpHelper;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.EpicInfoBean;
import com.teltetro.great.gadgets.common.ws.op.WsOpAzureGetFilterNameByIdHandler;
import com.teltetro.great.gadgets.common.ws.op.WsOpAzureGetProjectNameByIdHandler;
import com.teltetro.great.gadgets.common.ws.op.WsOpCalculateCycleTimeControlChart;
import com.teltetro.great.gadgets.common.ws.op.WsOpCalculateCycleTimeTrend;
import com.teltetro.great.gadgets.common.ws.op.WsOpCalculateKanbanVelocity;
import com.teltetro.great.gadgets.common.ws.op.WsOpCalculateTimeInStatusChart;
import com.teltetro.great.gadgets.common.ws.op.WsOpCalculateWipAgingChart;
import com.teltetro.great.gadgets.common.ws.op.WsOpClock;
import com.teltetro.great.gadgets.common.ws.op.WsOpComputeDaysRemaining;
import com.teltetro.great.gadgets.common.ws.op.WsOpComputeWbs;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetAdvancedFilterBasedGadgetData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetAvailableFields;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetBoardNameById;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetCumulativeFlowChartData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetDualChartData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetFilterBasedGadgetData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetProjectById;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetProjectVersionById;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetProjectVersions;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetReleaseChartData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetTimeDifference;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetVelocityChartData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetWallboardGadgetData;
import com.teltetro.great.gadgets.common.ws.op.WsOpGetWipRunChartData;
import com.teltetro.great.gadgets.common.ws.op.WsOpPivotTable;
import com.teltetro.great.gadgets.common.ws.op.WsOpSearchProjectsByPattern;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateAdvancedMathFormula;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateFilter;
import com.teltetro.great.gadgets.common.ws.op.WsOpValidateMathFormula;
import com.teltetro.great.gadgets.common.ws.op.WsOpWorklogStatistics;
import com.teltetro.great.gadgets.common.ws.op.util.WsOpHandlerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.WebserviceOperation;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * Abstract, so it is created through a subclass that passes in the services and the
 * runInJiraServer flag.
 */
public abstract class WsModuleGadgetServices extends TeltetroBaseWebserviceModule {

	/**
	 * One static logger, handed to every validator and to handleException so that all operations
	 * in this module log under the same category.
	 */
	private static final Logger log = LoggerFactory.getLogger(WsModuleGadgetServices.class);
	
	
	
	/**
	 * These service references are assigned only in the constructor. Both the registered handlers
	 * and the inner operation classes read them, so they must be set before initOperations runs.
	 */
	private PersistenceService persistenceService;
	private JiraRestService jiraRestService;
	private JiraServerDataService jiraServerDataService;
	private ResultsCacheService resultsCacheService;
	private SystemResourcesService systemResourcesService;
	private TaskService taskService;
	private LicenseService licenseService;
	private SystemStatsService systemStatsService;
	
	
	/**
	 * Stores the services and registers every operation. The assignments come before
	 * initOperations because each handler constructor receives these fields, and any field not yet
	 * assigned would reach it as null.
	 */
	public WsModuleGadgetServices(final PersistenceService persistenceService,
								  final JiraRestService jiraRestService,
								  final JiraServerDataService jiraServerDataService,
								  final SystemResourcesService systemResourcesService,
								  final TaskService taskService,
								  final ResultsCacheService resultsCacheService,
								  final LicenseService licenseService,
								  final SystemStatsService systemStatsService,
																	final boolean runInJiraServer) {
		
		// The base class receives only the runInJiraServer flag; the services are kept in this
		// class.
		super(runInJiraServer);
		
		this.persistenceService = persistenceService;
		this.jiraRestService = jiraRestService;
		this.jiraServerDataService = jiraServerDataService;
		this.systemResourcesService = systemResourcesService;
		this.taskService = taskService;
		this.resultsCacheService = resultsCacheService;
		this.licenseService = licenseService;
		this.systemStatsService = systemStatsService;
		// Registration happens here, after the field assignments. If it were moved into a hook
		// called while super(...) is still running, every service field would still be null.
		initOperations();
	}
	
	
	
	
	/**
	 * Binds operation name strings to handler instances. The names do not always match the class
	 * names: for example, "ws-op-get-sprint-burndown-chart-data" is served by
	 * WsOpGetDualChartData. Renaming a key changes what callers must send, even if the class stays
	 * the same.
	 */
	private void initOperations() {
		
		// The time zone difference and clock handlers take only this module and none of the
		// services.
		registerOperation("ws-get-time-zone-difference", new WsOpGetTimeDifference(this));
		
		registerOperation("ws-op-clock", new WsOpClock(this));
		
		// External handlers take different service subsets in different argument orders. Release
		// burndown, WIP run and cumulative flow also take jiraServerDataService, which no other
		// handler here receives.
		registerOperation("ws-op-get-release-burndown-chart-data", new WsOpGetReleaseChartData(this, persistenceService, this.jiraRestService, resultsCacheService, jiraServerDataService, taskService, systemResourcesService));
		registerOperation("ws-op-get-wip-run-chart-data", new WsOpGetWipRunChartData(this, persistenceService, this.jiraRestService, resultsCacheService, jiraServerDataService, taskService, systemResourcesService));
		registerOperation("ws-op-get-sprint-burndown-chart-data", new WsOpGetDualChartData(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService, resultsCacheService));
		
		// These four operations use the inner classes below. Being non-static, they reach the
		// outer services through WsModuleGadgetServices.this.
		registerOperation("ws-op-get-agile-boards-server", new WsOpGetAgileBoards());
		registerOperation("ws-op-get-all-jira-statuses", new WsOpGetAllJiraStatuses());
		
		registerOperation("ws-op-get-sprints-for-board", new WsOpGetSprintsForBoard());
		registerOperation("ws-op-search-issues", new WsOpSearchIssues());
		registerOperation("ws-op-get-quick-filters-for-board", new WsOpGetQuickFiltersForBoard());
		registerOperation("ws-op-get-filter-based-gadget-data", new WsOpGetFilterBasedGadgetData(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService));
		registerOperation("ws-op-get-pivot-table-gadget-data", new WsOpPivotTable(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService));
		registerOperation("ws-op-get-worklog-statistics-gadget-data", new WsOpWorklogStatistics(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService));
		registerOperation("ws-op-get-advanced-filter-based-gadget-data", new WsOpGetAdvancedFilterBasedGadgetData(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService));
		registerOperation("ws-op-get-available-fields", new WsOpGetAvailableFields(this, persistenceService, this.jiraRestService, taskService));
		registerOperation("ws-op-compute-days-remaining", new WsOpComputeDaysRemaining(this));
		registerOperation("ws-op-wbs", new WsOpComputeWbs(this, persistenceService, this.jiraRestService, taskService, systemResourcesService, licenseService, systemStatsService));
		registerOperation("ws-op-get-velocity-chart-data", new WsOpGetVelocityChartData(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		
		registerOperation("ws-op-validate-filter", new WsOpValidateFilter(this, persistenceService, this.jiraRestService));
		registerOperation("ws-op-validate-math-formula", new WsOpValidateMathFormula(this, persistenceService, this.jiraRestService));
		registerOperation("ws-op-validate-advanced-math-formula", new WsOpValidateAdvancedMathFormula(this, persistenceService, this.jiraRestService));
		
		registerOperation("ws-op-calculate-kanban-velocity", new WsOpCalculateKanbanVelocity(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		registerOperation("ws-op-calculate-cycle-time-trend", new WsOpCalculateCycleTimeTrend(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		registerOperation("ws-op-calculate-cycle-time-control-chart", new WsOpCalculateCycleTimeControlChart(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		registerOperation("ws-op-calculate-time-in-status", new WsOpCalculateTimeInStatusChart(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		registerOperation("ws-op-calculate-wip-aging-chart", new WsOpCalculateWipAgingChart(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, resultsCacheService, licenseService, systemStatsService));
		
		registerOperation("ws-op-get-cumulative-flow-chart-data", new WsOpGetCumulativeFlowChartData(this, persistenceService, this.jiraRestService, resultsCacheService, jiraServerDataService, taskService, systemResourcesService));
		
		registerOperation("ws-op-get-wallboard-data", new WsOpGetWallboardGadgetData(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, licenseService, systemStatsService));
		
		registerOperation("ws-op-search-projects", new WsOpSearchProjectsByPattern(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, licenseService, systemStatsService));
		registerOperation("ws-op-get-version-by-id", new WsOpGetProjectVersionById(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, licenseService, systemStatsService));
		registerOperation("ws-op-get-project-versions", new WsOpGetProjectVersions(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, licenseService, systemStatsService));
		registerOperation("ws-op-get-project-by-id", new WsOpGetProjectById(this, persistenceService, this.jiraRestService, systemResourcesService, taskService, licenseService, systemStatsService));
		registerOperation("ws-op-get-board-name-by-id", new WsOpGetBoardNameById(this, persistenceService, this.jiraRestService, taskService));
		
		// The factory holds the four shared dependencies once, and create wraps each Azure handler
		// object with them into a registrable operation.
		WsOpHandlerFactory handlersFactory = new WsOpHandlerFactory(persistenceService, this, taskService, jiraRestService);		
		registerOperation("ws-op-azure-get-project-name-by-id", handlersFactory.create(new WsOpAzureGetProjectNameByIdHandler()));
		registerOperation("ws-op-azure-get-filter-name-by-id", handlersFactory.create(new WsOpAzureGetFilterNameByIdHandler()));
		
		
		
	}
	
	
	
	
	
	
	
	/**
	 * This override is deliberately empty because registration has already happened in the
	 * constructor. Registering here as well would bind every name a second time.
	 */
	@Override
	protected void initializeWsOperations() {
		// init done in the constructor directly
	}
	
	/**
	 * The fixed identifier of this module as a whole; the individual operation names above sit
	 * inside it.
	 */
	@Override
	public String getWebserviceModuleName() {
		return "ws-module-gadget-services";
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Rules for the Jira sprint lookup, and also for the quick filter operation. boardId is the
	 * only entry with true in the fourth argument, and it is typed LongParam. Changing this array
	 * affects both operations.
	 */
	static ParamValidationRule[] paramValidationRulesWsOpGetSprintsForBoard = {
									new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
									new ParamValidationRule(ParamKeys.boardId, "boardId", ParamValidationRule.Kind.LongParam, true, 20),
									new ParamValidationRule(ParamKeys.includeFutureSprints, "includeFutureSprints", ParamValidationRule.Kind.BooleanParam, false, 10)
								};
	
	/**
	 * Same keys as the Jira rule set, but boardId is a StringParam with a larger last argument,
	 * because the Azure branch passes the board id through as text.
	 */
	static ParamValidationRule[] paramAzureValidationRulesWsOpGetSprintsForBoard = {
			new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
			new ParamValidationRule(ParamKeys.boardId, "boardId", ParamValidationRule.Kind.StringParam, true, 512),
			new ParamValidationRule(ParamKeys.includeFutureSprints, "includeFutureSprints", ParamValidationRule.Kind.BooleanParam, false, 10)
		};
	
	/**
	 * Returns the sprints of one board. It picks an Azure or a Jira task depending on which kind
	 * of connection parameters the request resolved to.
	 */
	private class WsOpGetSprintsForBoard implements WebserviceOperation {


		@Override
		public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
			try {
				
				// A null result means the connection check failed. The operation then returns null
				// at once and does no further work.
				JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(WsModuleGadgetServices.this, persistenceService, request, response, log);
				if(null == restParamsValidationResult) return null;
				
				// The Azure branch is taken whenever the resolved connection carries Azure
				// parameters, so the Azure rule set is applied only then. Otherwise the LongParam
				// rule for boardId is enforced.
				if(null != restParamsValidationResult.restConnectionParams.getAzureRestConnectionParams()) {
					ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramAzureValidationRulesWsOpGetSprintsForBoard, true, log);
					if(!validationResults.areValid) return null;
					
					TaskGetAzureSprintsForTeam task = new TaskGetAzureSprintsForTeam();
					task.setJiraRestService(jiraRestService);
					task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
					// The Azure board id is used as the validated string, unchanged.
					task.setBoardId(validationResults.getStringParam(ParamKeys.boardId));
					task.setIncludeFutureSprints(validationResults.getbooleanParam(ParamKeys.includeFutureSprints, false));
					
	
					// If executeSync is missing, it defaults to false. The flag goes straight to
					// TaskOpHelper, which decides how the task is run.
					boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
					TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
					// Both branches serialize the TaskResult in the same way, so callers get one
					// response shape whichever backend answered.
					return Util.webServiceResultToJSONString(taskResult);
					
				} else {
				
					ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesWsOpGetSprintsForBoard, true, log);
					if(!validationResults.areValid) return null;
					
					TaskGetSprintsForBoard task = new TaskGetSprintsForBoard();
					task.setJiraRestService(jiraRestService);
					task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
					// The numeric id is turned back into a string because setBoardId takes a
					// String, as the Azure branch shows. For example, boardId=42 becomes "42".
					task.setBoardId(validationResults.getIntegerParam(ParamKeys.boardId).toString());
					task.setIncludeFutureSprints(validationResults.getbooleanParam(ParamKeys.includeFutureSprints, false));
					
	
					boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
					TaskResult taskResult = TaskOpHelper.execute(task, taskService, executeSync);
					return Util.webServiceResultToJSONString(taskResult);
				}
				
			}  catch (Exception ex) {

				// Any exception thrown in either branch, including one from task construction or
				// execution, is passed to handleException with this message.
				return handleException("Error getting sprint", ex, log);
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * searchTerm, epics and initiatives are all entered with false in the fourth argument. There
	 * is no executeSync rule, because this operation runs no task.
	 */
	static ParamValidationRule[] paramValidationRulesWsOpSearchIssues = {
									new ParamValidationRule(ParamKeys.searchTerm, "searchTerm", ParamValidationRule.Kind.StringParam, false, 512),
									new ParamValidationRule(ParamKeys.epics, "epics", ParamValidationRule.Kind.StringParam, false, 4096),
									new ParamValidationRule(ParamKeys.initiatives, "initiatives", ParamValidationRule.Kind.BooleanParam, false, 10)
								};
	
	
	/**
	 * Finds epics either by an explicit list of keys or by a search term, and returns the
	 * resulting EpicInfoBean list as JSON.
	 */
	private class WsOpSearchIssues implements WebserviceOperation {

		
		@Override
		public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
			try {
				
				JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(WsModuleGadgetServices.this, persistenceService, request, response, log);
				if(null == restParamsValidationResult) return null;
				
				ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesWsOpSearchIssues, true, log);
				if(!validationResults.areValid) return null;
				
				List<EpicInfoBean> epicList;

			    // epics decides the mode. Any non-blank value selects batch lookup and the
			    // searchTerm and initiatives parameters are then ignored.
			    String epics = validationResults.getStringParam(ParamKeys.epics);
			    // A value made only of separators still counts as non-blank. For example, " , "
			    // splits into blanks that are all filtered out, and getEpicsByKeys is called with
			    // an empty list.
			    if (StringUtils.isNotBlank(epics)) {
			        // Batch mode: fetch specific epics by key
			        List<String> listKeys = Arrays.stream(epics.split(","))
			            .map(String::trim)
			            .filter(key -> !key.isEmpty())
			            .collect(Collectors.toList());
			        // Split and trim example: "ABC-1, ,ABC-2 " becomes the list [ABC-1, ABC-2],
			        // passed with the resolved connection parameters.
			        epicList = jiraRestService.getEpicsByKeys(listKeys, restParamsValidationResult.restConnectionParams);
			    } else {
			        // Search mode
			        epicList = jiraRestService.searchEpics(validationResults.getStringParam(ParamKeys.searchTerm), validationResults.getbooleanParam(ParamKeys.initiatives, false), restParamsValidationResult.restConnectionParams);
			    }
			    
				// The bean list itself is serialized, not a TaskResult wrapper, so this response
				// shape differs from the task-based operations.
				return Util.webServiceResultToJSONString(epicList);
				
				
			} catch (Exception ex) {

				// Errors from both modes share the message "Error searching epics".
				return handleException("Error searching epics", ex, log);
			}
		}

		
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns the quick filters of a Jira board. It has no Azure branch, so the board id must pass
	 * the LongParam rule.
	 */
	private class WsOpGetQuickFiltersForBoard implements WebserviceOperation {


		@Override
		public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
			try {
				
				JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(WsModuleGadgetServices.this, persistenceService, request, response, log);
				if(null == restParamsValidationResult) return null;
				
				// Reuses the sprint rule array, so any edit there also changes what this operation
				// accepts. includeFutureSprints passes validation here but is never read.
				ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesWsOpGetSprintsForBoard, true, log);
				if(!validationResults.areValid) return null;
				
				TaskGetQuickFiltersForBoard task = new TaskGetQuickFiltersForBoard();
				task.setJiraRestService(jiraRestService);
				task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
				// The same number-to-string conversion as the Jira sprint branch, e.g. 7 becomes
				// "7".
				task.setBoardId(validationResults.getIntegerParam(ParamKeys.boardId).toString());
				

				boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
				TaskResult result = TaskOpHelper.execute(task, taskService, executeSync);
				return Util.webServiceResultToJSONString(result);
				
			}  catch (Exception ex) {

				return handleException("Error getting quick filter for board", ex, log);
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * All three parameters are entered with false in the fourth argument, so a request with none
	 * of them still passes this step.
	 */
	static ParamValidationRule[] paramValidationRulesWsOpGetAllAgileBoards = {
									new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
									new ParamValidationRule(ParamKeys.onlyScrumBoards, "onlyScrumBoards", ParamValidationRule.Kind.BooleanParam, false, 10),
									new ParamValidationRule(ParamKeys.searchTerm, "searchTerm", ParamValidationRule.Kind.StringParam, false, 512)
								};
	
	
	/**
	 * Lists agile boards, optionally limited to scrum boards and filtered by a search term,
	 * through a TaskGetAllAgileBoards run via TaskOpHelper.
	 */
	private class WsOpGetAgileBoards implements WebserviceOperation {


		@Override
		public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
			try {
				
				JiraRestOpParamsValidationResult restParamsValidationResult = JiraRestOpParamsValidation.validate(WsModuleGadgetServices.this, persistenceService, request, response, log);
				if(null == restParamsValidationResult) return null;
				
				ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesWsOpGetAllAgileBoards, true, log);
				if(!validationResults.areValid) return null;
				
				
				TaskGetAllAgileBoards task = new TaskGetAllAgileBoards();
				task.setJiraRestService(jiraRestService);
				task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
				// If onlyScrumBoards is missing, it defaults to false. searchTerm is passed on
				// exactly as validation returned it, which may mean absent.
				task.setOnlyScrumBoards(validationResults.getbooleanParam(ParamKeys.onlyScrumBoards, false));
				task.setSearchTerm(validationResults.getStringParam(ParamKeys.searchTerm));
				
				boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
				TaskResult result = TaskOpHelper.execute(task, taskService, executeSync);
				return Util.webServiceResultToJSONString(result);
				
			}  catch (Exception ex) {

				return handleException("Error getting all agile boards", ex, log);
			}
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * The shared parameter keys that every rule array and getter here refers to. Each rule also
	 * repeats the key as a literal name string, so renaming a constant also means updating those
	 * strings.
	 */
	public enum ParamKeys { boardId, executeSync, onlyScrumBoards, searchTerm, includeFutureSprints, epics, initiatives, preferredStatusIds }
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * preferredStatusIds is a single string, turned into ids by Util.parseStatusIds after
	 * validation.
	 */
	static ParamValidationRule[] paramValidationRulesWsOpGetAllJiraStatuses = {
									new ParamValidationRule(ParamKeys.executeSync, "executeSync", ParamValidationRule.Kind.BooleanParam, false, 10),
									new ParamValidationRule(ParamKeys.preferredStatusIds, "preferredStatusIds", ParamValidationRule.Kind.StringParam, false, 4096)
								};
	
	
	/**
	 * Returns the Jira statuses, passing the preferred status ids on to the task.
	 */
	private class WsOpGetAllJiraStatuses implements WebserviceOperation {


		@Override
		public String execute(ISBHttpServletRequest request, ISBHttpServletResponse response) throws IOException {
			try {
				
				// This is the only operation in this class that checks the connection with
				// SimpleJiraRestOpParamsValidation rather than JiraRestOpParamsValidation. A null
				// result still ends the request.
				JiraRestOpParamsValidationResult restParamsValidationResult = SimpleJiraRestOpParamsValidation.validate(WsModuleGadgetServices.this, persistenceService, request, response, log);
				if(null == restParamsValidationResult) return null;
				
				ParamsValidationResult validationResults = ParamsValidation.validate(null, request, response, paramValidationRulesWsOpGetAllJiraStatuses, true, log);
				if(!validationResults.areValid) return null;
				
				
				TaskGetAllJiraStatuses task = new TaskGetAllJiraStatuses();
				task.setJiraRestService(jiraRestService);
				task.setRestConnectionParameters(restParamsValidationResult.restConnectionParams);
				// The raw parameter is parsed here, before the task is built, so the task receives
				// the parsed ids and never the original string.
				task.setPreferredStatusIds(Util.parseStatusIds(validationResults.getStringParam(ParamKeys.preferredStatusIds)));
				
				
				boolean executeSync = validationResults.getbooleanParam(ParamKeys.executeSync, false);
				TaskResult result = TaskOpHelper.execute(task, taskService, executeSync);
				return Util.webServiceResultToJSONString(result);
				
			}  catch (Exception ex) {

				// Failures anywhere in this handler are reported through handleException with the
				// message "Error getting Jira statuses".
				return handleException("Error getting Jira statuses", ex, log);
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
}
