/*
 * Runs as a task that collects wallboard gadget data, either from an agile board or from a
 * JQL-based data source, and stores it as a WallboardGadgetBean for getResult to return. The
 * setters configure the task before execute runs doWork. doWork first resolves the estimation
 * field, then loads issues: for boards, through scrum or kanban fetches with sprint and
 * quick-filter handling; otherwise, through one JQL query capped by an issue-count limit. It then
 * assigns every issue to a swim lane according to the chosen strategy, adds a fallback "none"
 * lane, drops empty lanes and sorts the issues into columns. Each swim-lane branch fills the
 * shared statusIds set, and the filter column step reads it, so swim lanes must be built before
 * columns.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraPriorityBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.SwimLaneBean;
import com.teltetro.great.gadgets.common.ws.beans.WallboardGadgetBean;
import com.teltetro.great.gadgets.common.ws.enums.AgileBoardSwimLanesStrategyType;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.SprintState;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All configuration comes through setters and is read only while doWork runs. The result exists
 * only after doWork reaches its final step.
 */
public class TaskGetWallboardGadgetData extends TaskBase {
    private static final Logger log = LoggerFactory.getLogger(TaskGetWallboardGadgetData.class);

    /**
     * Every Jira request made by this task goes through this service, using the connection
     * parameters from the base class.
     */
    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;

    /**
     * The value -2 selects all active sprints of the board in processScrumBoard, and any other
     * value is sent as a concrete sprint id. It must be non-null whenever a scrum board is
     * processed, because the comparison with -2 unboxes it.
     */
    private Integer sprintId;
    /**
     * Mapped by computeEstimationFieldInfo. It must be non-null, since a switch on a null String
     * throws a NullPointerException.
     */
    private String estimationField;
    private boolean includeSubTasks = false;
    private boolean showSprintInfo = false;
    /**
     * Ids are matched against the board's own quick filters, so ids the board does not have are
     * ignored. The list is also part of the task key as a comma-joined string.
     */
    private List<Integer> listSelectedQuickFilters = new ArrayList<>();

    /**
     * NONE means no lanes are built apart from the fallback lane, which then counts every issue.
     */
    private AgileBoardSwimLanesStrategyType swimLanesStrategyType = AgileBoardSwimLanesStrategyType.NONE;
    private DataSourceInfoBean dataSourceInfoBean;
    /**
     * A blank value means no extra filtering. For boards it becomes one more quick-filter JQL. For
     * other sources it is ANDed with the base JQL. It is also passed to the cloud sub-task lookup.
     */
    private String extraFilteringJQL = "";

    /**
     * Holds the current status id of each loaded issue as a String. It is filled during swim-lane
     * assignment and later used by processFilterColumns to look up status categories.
     */
    private final Set<String> statusIds = new HashSet<>();
    /**
     * Gives getResult a read of the bean written at the end of doWork. It stays null until then,
     * including when doWork throws before that step.
     */
    private final AtomicReference<WallboardGadgetBean> taskResult = new AtomicReference<>();

    @Override
    public String getTaskKey() {
        try {
            return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|" +
                    dataSourceInfoBean.getType().toString() + "|" +
                    dataSourceInfoBean.getBoardId() + "|" +
                    dataSourceInfoBean.getFilterId() + "|" +
                    dataSourceInfoBean.getIncludeSubTasks() + "|" +
                    sprintId + "|" +
                    estimationField + "|" + includeSubTasks + "|" + showSprintInfo + "|" + swimLanesStrategyType + "|" + getRestConnectionParameters().getUserKey() + "|" +
                    Util.generateMD5HashForStrings(
                            Util.getListOfIntegerElementsSeparatedByComma(listSelectedQuickFilters),
                            dataSourceInfoBean.getJqlString(), extraFilteringJQL);
        } catch (NoSuchAlgorithmException e) {
            // getTaskKey declares no checked exceptions, so a missing MD5 algorithm surfaces as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        // The execution result is null until doWork has stored its bean.
        TaskResult result = getBaseResult();
        result.setExecutionResult(taskResult.get());
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        // Times doWork with wall-clock milliseconds. If doWork throws, the exception propagates
        // and nothing is logged. getTaskKey is computed again just for the log line.
        long start = System.currentTimeMillis();
        doWork();
        long end = System.currentTimeMillis();
        String completionMessage = String.format("%d ms for key %s", end - start, getTaskKey());
        log.info(completionMessage);
    }

    public void setSprintId(Integer sprintId) {
        this.sprintId = sprintId;
    }

    public void setEstimationField(String estimationField) {
        this.estimationField = estimationField;
    }

    public void setIncludeSubTasks(boolean includeSubTasks) {
        this.includeSubTasks = includeSubTasks;
    }

    public void setShowSprintInfo(boolean showSprintInfo) {
        this.showSprintInfo = showSprintInfo;
    }

    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public WsModuleGadgetServices getParentModule() {
        return parentModule;
    }

    public DataSourceInfoBean getDataSourceInfoBean() {
        return dataSourceInfoBean;
    }

    public void setDataSourceInfoBean(DataSourceInfoBean dataSourceInfoBean) {
        this.dataSourceInfoBean = dataSourceInfoBean;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setParentModule(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }

    public void setSwimLanesStrategyType(AgileBoardSwimLanesStrategyType swimLanesStrategyType) {
        this.swimLanesStrategyType = swimLanesStrategyType;
    }

    public void setListSelectedQuickFilters(List<Integer> listSelectedQuickFilters) {
        this.listSelectedQuickFilters = listSelectedQuickFilters;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }

    /**
     * Maps the estimationField setting to a field id plus calculation type. The story-point
     * options look up their custom field id from Jira, while the time options use fixed system
     * field ids, with "allTimeFields" passing three ids joined by commas. "fieldIssueCount" reuses
     * the original-estimate field id with the ISSUE_COUNT type. An unknown value that is not a
     * custom field yields a bean whose id and type are both null, not a null bean.
     */
    private CalculationFieldBean computeEstimationFieldInfo() throws IOException, HttpRequestException {
        String calculationFieldId = null;
        CalculationFieldType calculationFieldType = null;
        switch (estimationField) {
            case "none": {
                break;
            }
            case "fieldStoryPoints": {
                calculationFieldId = jiraRestService.getStoryPointsCustomFieldId(getRestConnectionParameters());
                calculationFieldType = CalculationFieldType.STORY_POINTS;
                break;
            }
            case "fieldStoryPointEstimateNextGen": {
                calculationFieldId = jiraRestService.getStoryPointsCustomFieldIdForNextGenProjects(getRestConnectionParameters());
                calculationFieldType = CalculationFieldType.STORY_POINT_ESTIMATE_NEXT_GEN;
                break;
            }
            case "fieldOriginalTimeEstimate": {
                calculationFieldId = "timeoriginalestimate";
                calculationFieldType = CalculationFieldType.ORIGINAL_TIME_ESTIMATE;
                break;
            }
            case "allTimeFields": {
                calculationFieldId = "timeoriginalestimate,timeestimate,timespent";
                calculationFieldType = CalculationFieldType.ALL_TIME_FIELDS;
                break;
            }
            case "fieldIssueCount": {
                calculationFieldId = "timeoriginalestimate";
                calculationFieldType = CalculationFieldType.ISSUE_COUNT;
                break;
            }
            default: {
                if (JiraUtil.isCustomField(estimationField)) {
                    calculationFieldId = estimationField;
                    calculationFieldType = CalculationFieldType.CUSTOM_FIELD;
                }
                break;
            }
        }

        // Only "none" returns null, so every downstream fetch receives no estimation field in that
        // case.
        return estimationField.equals("none") ? null : new CalculationFieldBean(calculationFieldId, calculationFieldType);
    }

    /**
     * Appends scrum board issues to listIssues and, when showSprintInfo is set, appends sprint
     * details to listSprintsInfo. The trailing booleans sent to each fetch are: server deployment,
     * reporter lanes selected, and "not anonymous", which is the negation of the anonymous-access
     * flag.
     */
    private void processScrumBoard(List<IssueInfoBean> listIssues, List<SprintInfoBean> listSprintsInfo,
                                   CalculationFieldBean estimationFieldInfo, List<String> listQuickFilterJQLs,
                                   ArrayList<JiraStatusBean> mappedBoardStatuses, boolean hasAnonymousAccessToAllProjectsOfBoard,
                                   JiraDeploymentType jiraDeploymentType) throws Exception {
        // sprint provided; now depending on it do something different
        if (sprintId == -2) {
            List<Integer> listActiveSprints = new ArrayList<>();
            int latestSprint = -1;
            for (SprintInfoBean sprint : jiraRestService.getSprintsForBoard(getRestConnectionParameters(), dataSourceInfoBean.getBoardId())) {
                // The sprint state string is compared against the enum's toString form.
                if (sprint.getState().equals(SprintState.ACTIVE.toString())) {
                    listActiveSprints.add(sprint.getId());

                    // Sprint info is gathered in the same pass, only for active sprints and only
                    // when showSprintInfo is set.
                    if (showSprintInfo) {
                        listSprintsInfo.add(sprint);
                    }

                    if (latestSprint < sprint.getId()) {
                        latestSprint = sprint.getId();
                    }
                }
            }

            // add issue details from all active sprints
            for (Integer sprintId : listActiveSprints) {
                // Makes one fetch per active sprint, appending each result. If no sprint is
                // active, listIssues is left unchanged.
                listIssues.addAll(jiraRestService.getIssueDetailsFromScrumBoard(dataSourceInfoBean.getBoardId(),
                        sprintId, estimationFieldInfo, listQuickFilterJQLs, includeSubTasks, mappedBoardStatuses, false,
                        jiraDeploymentType.equals(JiraDeploymentType.SERVER),
                        swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER,
                        !hasAnonymousAccessToAllProjectsOfBoard, isCloudEnvironment(), getRestConnectionParameters()));
            }
        } else {
            if (showSprintInfo) {
                // A null result from the sprint lookup is skipped, so listSprintsInfo can stay
                // empty even when showSprintInfo is set.
                SprintInfoBean sprintInfo = jiraRestService.getSprintDetails(sprintId, getRestConnectionParameters());
                if (sprintInfo != null) {
                    listSprintsInfo.add(sprintInfo);
                }
            }

            listIssues.addAll(jiraRestService.getIssueDetailsFromScrumBoard(dataSourceInfoBean.getBoardId(), sprintId,
                    estimationFieldInfo, listQuickFilterJQLs, includeSubTasks, mappedBoardStatuses, false,
                    jiraDeploymentType.equals(JiraDeploymentType.SERVER),
                    swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER,
                    !hasAnonymousAccessToAllProjectsOfBoard, isCloudEnvironment(), getRestConnectionParameters()));
        }
    }

    /**
     * Finds parent issues that belong to next-gen projects and appends their sub-tasks to
     * listIssues. The keys of sub-tasks already loaded are passed along with the parent keys.
     */
    private void handleSubTasksForCloud(List<IssueInfoBean> listIssues, CalculationFieldBean estimationFieldInfo)
            throws Exception {
        // In cloud, fetch sub tasks of Next Gen projects separately
        ArrayList<String> listParentKeys = new ArrayList<>();
        ArrayList<String> listSubTasksKeys = new ArrayList<>();
        Map<String, Boolean> mapFoundProjects = new HashMap<>();
        for (IssueInfoBean issue : listIssues) {
            if (!issue.isSubTask()) {
                // The project key is the part of the issue key before the first "-". For example,
                // "ABC-12" yields "ABC".
                String projectKey = issue.getKey().substring(0, issue.getKey().indexOf("-"));

                Boolean isNextGenProject = mapFoundProjects.get(projectKey);
                // Caches the next-gen check per project key, so each project is queried once
                // however many of its issues are loaded.
                if (isNextGenProject == null) {
                    mapFoundProjects.put(projectKey, jiraRestService.isNextGenProject(projectKey, getRestConnectionParameters()));
                    isNextGenProject = mapFoundProjects.get(projectKey);
                }
                if (isNextGenProject) {
                    listParentKeys.add(issue.getKey());
                }
            } else {
                listSubTasksKeys.add(issue.getKey());
            }
        }
        // Appending happens only after the loop has finished, so listIssues is not modified while
        // it is being iterated.
        listIssues.addAll(jiraRestService.getSubTasksDetailsByParentList(estimationFieldInfo, listParentKeys,
                listSubTasksKeys, swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER, extraFilteringJQL,
                getRestConnectionParameters()));
    }

    /**
     * Fills listIssues (and listSprintsInfo for scrum boards) from a board, applying the column
     * statuses, the selected quick filters and the extra JQL.
     */
    private void processBoardData(Map<String, AgileBoardColumnBean> mapBoardColumnsWithConfiguration, List<IssueInfoBean> listIssues,
                                  List<SprintInfoBean> listSprintsInfo, CalculationFieldBean estimationFieldInfo,
                                  JiraDeploymentType jiraDeploymentType)
            throws Exception {
        // Every status mapped to any column becomes a JiraStatusBean that carries only its id,
        // with an empty name and category.
        ArrayList<JiraStatusBean> mappedBoardStatuses = new ArrayList<>();
        for (AgileBoardColumnBean columnStatuses : mapBoardColumnsWithConfiguration.values()) {
            columnStatuses.getMappedStatusIds().forEach(x -> mappedBoardStatuses.add(new JiraStatusBean(x, "", "")));
        }

        List<String> listQuickFilterJQLs = new ArrayList<>();
        // The board's quick filters are fetched only when at least one is selected.
        if (!listSelectedQuickFilters.isEmpty()) {
            for (QuickFilterBean quickFilter : jiraRestService.getQuickFiltersOfBoard(dataSourceInfoBean.getBoardId(),
                    true, getRestConnectionParameters())) {
                if (listSelectedQuickFilters.contains(quickFilter.getId())) {
                    listQuickFilterJQLs.add(quickFilter.getJql());
                }
            }
        }

        if (StringUtils.isNotBlank(extraFilteringJQL)) {
            listQuickFilterJQLs.add(extraFilteringJQL);
        }

        // True only on cloud, with a blank user key, and when the base URL is in the whitelist
        // constant. The fetches receive its negation.
        boolean hasAnonymousAccessToAllProjectsOfBoard = jiraDeploymentType.equals(JiraDeploymentType.CLOUD) &&
                StringUtils.isBlank(getRestConnectionParameters().getUserKey()) &&
                Constants.listWhitelistedURLsForAnonymousAccess.contains(getRestConnectionParameters().getJiraBaseUrl());

        String boardType = jiraRestService.getTypeOfBoardById(dataSourceInfoBean.getBoardId(), getRestConnectionParameters());
        // Next-gen boards are reclassified: a null sprint list or any exception from the sprint
        // lookup makes the board kanban, and any non-null list makes it scrum.
        if (boardType.equals(JiraBoardType.NEXT_GENERATION.toString())) {
            try {
                if (jiraRestService.getSprintsForBoard(getRestConnectionParameters(), dataSourceInfoBean.getBoardId()) == null) {
                    boardType = JiraBoardType.KANBAN.toString();
                } else {
                    boardType = JiraBoardType.SCRUM.toString();
                }
            } catch (Exception e) {
                boardType = JiraBoardType.KANBAN.toString();
            }
        }

        // Board types other than scrum and kanban add no issues here.
        if (boardType.equals(JiraBoardType.SCRUM.toString())) {
            processScrumBoard(listIssues, listSprintsInfo, estimationFieldInfo, listQuickFilterJQLs, mappedBoardStatuses,
                    hasAnonymousAccessToAllProjectsOfBoard, jiraDeploymentType);
        } else if (boardType.equals(JiraBoardType.KANBAN.toString())) {
            listIssues.addAll(jiraRestService.getIssueDetailsFromKanbanBoard(dataSourceInfoBean.getBoardId(),
                    estimationFieldInfo, listQuickFilterJQLs, includeSubTasks, mappedBoardStatuses, false,
                    jiraDeploymentType.equals(JiraDeploymentType.SERVER),
                    swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER,
                    !hasAnonymousAccessToAllProjectsOfBoard, isCloudEnvironment(), getRestConnectionParameters()));
        }

        // Runs only after the main fetch, because it scans the issues already loaded to find
        // next-gen parents.
        if (includeSubTasks && jiraDeploymentType.equals(JiraDeploymentType.CLOUD)) {
            handleSubTasksForCloud(listIssues, estimationFieldInfo);
        }
    }

    /**
     * Assigns each non-epic issue to the lane of its parent, each sub-task to the lane of its
     * parent's parent, and each epic to its own lane. It returns how many issues fell back to the
     * "none" lane. The passes must run in this order, because sub-tasks rely on the
     * issue-to-parent map built in the first pass. Example: epic E-1, story S-2 with parent E-1,
     * and sub-task T-3 with parent S-2 all end up in lane E-1, whose count becomes 3.
     */
    private int handleEpicSwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues)
            throws Exception {
        // handle swimlanes for 'epic' case
        Map<String, String> mapParentTasksIssuesWithParentEpic = new HashMap<>();
        List<IssueInfoBean> listSubtasks = new ArrayList<>();
        List<IssueInfoBean> listEpics = new ArrayList<>();

        int countItemsOnFallbackSwimLane = 0;

        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            if (!issue.isSubTask()) {
                // A hierarchy level of 1 is what marks an issue as an epic here.
                if (issue.getHierarchyLevel() == 1) {
                    // epic
                    listEpics.add(issue);
                } else {
                    // normal or bug
                    if (!StringUtils.isBlank(issue.getParentKey())) {
                        // has parent
                        issue.setLaneIdentifier(issue.getParentKey());

                        if (!mapSwimLanes.containsKey(issue.getParentKey())) {
                            // The lane starts with an empty display name, which is filled from the
                            // summary lookup at the end.
                            mapSwimLanes.put(issue.getParentKey(), new SwimLaneBean("",
                                    "/browse/" + issue.getParentKey(), null, issue.getParentKey()));
                        }
                        mapSwimLanes.get(issue.getParentKey()).incrementCountOfContainingItems();
                        mapParentTasksIssuesWithParentEpic.put(issue.getKey(), issue.getParentKey());
                    } else {
                        // does not have parent
                        issue.setLaneIdentifier("none");
                        countItemsOnFallbackSwimLane++;
                    }
                }
            } else {
                // subtask
                listSubtasks.add(issue);
            }
        }

        // process subtasks
        for (IssueInfoBean subtask : listSubtasks) {
            if (!StringUtils.isBlank(subtask.getParentKey())) {
                // If the sub-task's parent has no recorded epic (for example, the parent is not
                // loaded or has no parent), the map lookup yields null. The lane identifier is
                // then set to null rather than "none", and the issue is counted toward the
                // fallback lane.
                subtask.setLaneIdentifier(mapParentTasksIssuesWithParentEpic.get(subtask.getParentKey()));

                if (mapSwimLanes.get(mapParentTasksIssuesWithParentEpic.get(subtask.getParentKey())) != null) {
                    mapSwimLanes.get(mapParentTasksIssuesWithParentEpic.get(subtask.getParentKey()))
                            .incrementCountOfContainingItems();
                } else {
                    countItemsOnFallbackSwimLane++;
                }
            } else {
                subtask.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        // process epics
        for (IssueInfoBean issue : listEpics) {
            // An epic is counted as an item of its own lane, even when no child issue references
            // it.
            issue.setLaneIdentifier(issue.getKey());

            if (!mapSwimLanes.containsKey(issue.getKey())) {
                mapSwimLanes.put(issue.getKey(), new SwimLaneBean("",
                        "/browse/" + issue.getKey(), null, issue.getKey()));
            }
            mapSwimLanes.get(issue.getKey()).incrementCountOfContainingItems();
        }

        // retrieve and send back summaries
        List<String> list = new ArrayList<>(mapSwimLanes.keySet());
        // Fetches all lane summaries in one request. A key missing from the returned map leaves
        // that lane's display name null.
        Map<String, String> mapIssueKeysToSummaries = jiraRestService.getSummaryForListOfIssueKeys(
                list, getRestConnectionParameters());
        for (String key : mapSwimLanes.keySet()) {
            mapSwimLanes.get(key).setDisplayName(mapIssueKeysToSummaries.get(key));
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Creates a lane for every priority Jira returns, keyed by the id as a String, before
     * assigning issues. Priorities that no issue uses keep a count of 0 and are removed later in
     * doWork.
     */
    private int handlePrioritySwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues)
            throws Exception {
        // handle swimlanes for 'priority' case
        int countItemsOnFallbackSwimLane = 0;
        for (JiraPriorityBean priority : jiraRestService.getJiraPriorities(getRestConnectionParameters())) {
            mapSwimLanes.put(String.valueOf(priority.getId()),
                    new SwimLaneBean(priority.getName(), priority.getIconUrl(), priority.getStatusColor(),
                            String.valueOf(priority.getId())));
        }

        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            if (!StringUtils.isBlank(issue.getPriorityId())) {
                // An issue whose priority id has no matching lane still gets that id as its lane
                // identifier, but it is counted nowhere, neither in a lane nor in the fallback.
                issue.setLaneIdentifier(issue.getPriorityId());

                if (mapSwimLanes.get(issue.getPriorityId()) != null) {
                    mapSwimLanes.get(issue.getPriorityId()).incrementCountOfContainingItems();
                }
            } else {
                issue.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Groups issues by the project key taken from the issue key. Lane names start as the key and
     * are replaced by project names fetched in one request.
     */
    private int handleProjectSwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues)
            throws Exception {
        // handle swimlanes for 'project' case
        int countItemsOnFallbackSwimLane = 0;
        List<String> projectKeys = new ArrayList<>();
        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            String projectKey = JiraUtil.extractProjectKeyFromIssueKey(issue.getKey());
            // Keeps the keys unique in first-seen order for the project lookup.
            if (!projectKeys.contains(projectKey)) {
                projectKeys.add(projectKey);
            }

            // Runs before the blank check, so a blank key still gets a lane. That lane is never
            // counted and is dropped by doWork's empty-lane removal.
            if (!mapSwimLanes.containsKey(projectKey)) {
                mapSwimLanes.put(projectKey, new SwimLaneBean(projectKey, "/browse/" + projectKey, null, projectKey));
            }

            if (!StringUtils.isBlank(projectKey)) {
                issue.setLaneIdentifier(projectKey);

                if (mapSwimLanes.get(projectKey) != null) {
                    mapSwimLanes.get(projectKey).incrementCountOfContainingItems();
                }
            } else {
                issue.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        List<Project> projects = jiraRestService.getProjectsByKeys(projectKeys, getRestConnectionParameters(),
                isCloudEnvironment());
        for (Project project : projects) {
            // Names are replaced only for the projects the lookup returns; the other lanes keep
            // the key as their name.
            mapSwimLanes.get(project.getKey()).setDisplayName(project.getName());
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Uses the assignee account id with every ":" removed as the lane key. For example, "abc:123"
     * becomes "abc123". The lane title comes from the first issue seen for that assignee. A null
     * or blank id sends the issue to the fallback lane.
     */
    private int handleAssigneeSwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues) {
        // handle swimlanes for 'assignee' case
        int countItemsOnFallbackSwimLane = 0;
        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            String safeAssigneeAccountId = issue.getAssigneeAccountId() != null ?
                    issue.getAssigneeAccountId().replaceAll(":", "") : issue.getAssigneeAccountId();
            if (!StringUtils.isBlank(safeAssigneeAccountId)) {
                mapSwimLanes.computeIfAbsent(safeAssigneeAccountId, k -> new SwimLaneBean(issue.getAssigneeDisplayName(),
                        null, null, k));

                issue.setLaneIdentifier(safeAssigneeAccountId);
                if (mapSwimLanes.get(safeAssigneeAccountId) != null) {
                    mapSwimLanes.get(safeAssigneeAccountId).incrementCountOfContainingItems();
                }
            } else {
                issue.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Mirrors the assignee strategy, but uses the reporter account id and display name.
     */
    private int handleReporterSwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues) {
        // handle swimlanes for 'reporter' case
        int countItemsOnFallbackSwimLane = 0;
        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            String safeReporterAccountId = issue.getReporterAccountId() != null ?
                    issue.getReporterAccountId().replaceAll(":", "") : issue.getReporterAccountId();
            if (!StringUtils.isBlank(safeReporterAccountId)) {
                mapSwimLanes.computeIfAbsent(safeReporterAccountId, k -> new SwimLaneBean(issue.getReporterDisplayName(),
                        null, null, k));

                issue.setLaneIdentifier(safeReporterAccountId);
                if (mapSwimLanes.get(safeReporterAccountId) != null) {
                    mapSwimLanes.get(safeReporterAccountId).incrementCountOfContainingItems();
                }
            } else {
                issue.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Makes every non-sub-task issue its own lane titled by its summary, and places sub-tasks in
     * their parent's lane. Lanes that hold only the issue itself are then dissolved into the
     * fallback lane. Example: story S-1 with two loaded sub-tasks keeps a lane with count 3, while
     * story S-2 with none has count 1, is removed, and adds 1 to the fallback count.
     */
    private int handleStoriesSwimLanes(Map<String, SwimLaneBean> mapSwimLanes, List<IssueInfoBean> listIssues) {
        // handle swimlanes for 'stories' case
        int countItemsOnFallbackSwimLane = 0;
        List<IssueInfoBean> listSubtasks = new ArrayList<>();
        Map<String, IssueInfoBean> mapIssuesAddedAsSwimLanes = new HashMap<>();

        for (IssueInfoBean issue : listIssues) {
            statusIds.add(String.valueOf(issue.getStatusCurrent()));

            if (!issue.isSubTask()) {
                // normal issue, create swimlane for it
                if (mapSwimLanes.get(issue.getKey()) == null) {
                    mapSwimLanes.put(issue.getKey(), new SwimLaneBean(issue.getSummary(),
                            "/browse/" + issue.getKey(), null, issue.getKey()));
                    mapIssuesAddedAsSwimLanes.put(issue.getKey(), issue);

                }
                if (!StringUtils.isBlank(issue.getKey())) {
                    issue.setLaneIdentifier(issue.getKey());

                    if (mapSwimLanes.get(issue.getKey()) != null) {
                        mapSwimLanes.get(issue.getKey()).incrementCountOfContainingItems();
                    }
                }
            } else {
                // subtask
                listSubtasks.add(issue);
            }
        }

        for (IssueInfoBean subtask : listSubtasks) {
            if (!StringUtils.isBlank(subtask.getParentKey())) {
                // The identifier is set to the parent key even when the parent is not loaded. In
                // that case no lane exists, and the sub-task is counted only toward the fallback
                // lane.
                subtask.setLaneIdentifier(subtask.getParentKey());

                if (mapSwimLanes.get(subtask.getParentKey()) != null) {
                    mapSwimLanes.get(subtask.getParentKey()).incrementCountOfContainingItems();
                } else {
                    countItemsOnFallbackSwimLane++;
                }
            } else {
                subtask.setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
            }
        }

        // remove swimlanes that contain only one item (the one that was added as swimlane on its own)
        Iterator<Map.Entry<String, SwimLaneBean>> it = mapSwimLanes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SwimLaneBean> entry = it.next();
            if (entry.getValue().getCountOfContainingItems() <= 1) {
                // Every lane in this map was created by this method together with an entry in
                // mapIssuesAddedAsSwimLanes, so the lookup finds the issue that owned the lane.
                mapIssuesAddedAsSwimLanes.get(entry.getKey()).setLaneIdentifier("none");
                countItemsOnFallbackSwimLane++;
                it.remove();
            }
        }

        return countItemsOnFallbackSwimLane;
    }

    /**
     * Builds an index from status id to column list, then places each issue in the column mapped
     * to its current status. Every column gets a list, even an empty one. Issues whose status is
     * mapped to no column are left out of all columns.
     */
    private void processBoardColumns(Map<String, AgileBoardColumnBean> mapBoardColumnsWithConfiguration,
                                     List<IssueInfoBean> listIssues, Map<String, List<IssueInfoBean>> mapColumnsWithIssues) {
        HashMap<Integer, ArrayList<IssueInfoBean>> columnIssuesByStatus = new HashMap<>();

        mapBoardColumnsWithConfiguration.forEach((columnKey, agileBoardColumnBean) -> {
            ArrayList<IssueInfoBean> columnIssues = new ArrayList<>(100);
            mapColumnsWithIssues.put(columnKey, columnIssues);
            agileBoardColumnBean.getMappedStatusIds().forEach(statusId -> {
                // putIfAbsent means a status mapped to several columns goes only to the first
                // column visited.
                columnIssuesByStatus.putIfAbsent(statusId, columnIssues);
            });
        });

        for (IssueInfoBean issueInfoBean : listIssues) {
            ArrayList<IssueInfoBean> columnIssues = columnIssuesByStatus.get(issueInfoBean.getStatusCurrent());
            if (columnIssues != null) {
                columnIssues.add(issueInfoBean);
            }
        }
    }

    /**
     * Builds three fixed columns keyed "new", "indeterminate" and "done", and adds matching
     * configuration entries. Each issue goes to the column of its status category. It relies on
     * statusIds having been filled by the swim-lane step, and issues whose status is not among the
     * returned statuses land in no column.
     */
    private void processFilterColumns(Map<String, AgileBoardColumnBean> mapBoardColumnsWithConfiguration,
                                      List<IssueInfoBean> listIssues, Map<String, List<IssueInfoBean>> mapColumnsWithIssues)
            throws Exception {
        // filters have no board columns, so the three status category columns are used
        mapColumnsWithIssues.put("new", new ArrayList<>());
        mapBoardColumnsWithConfiguration.put("new", new AgileBoardColumnBean("To Do", null, null, null));
        mapColumnsWithIssues.put("indeterminate", new ArrayList<>());
        mapBoardColumnsWithConfiguration.put("indeterminate", new AgileBoardColumnBean("In Progress",
                null, null, null));
        mapColumnsWithIssues.put("done", new ArrayList<>());
        mapBoardColumnsWithConfiguration.put("done", new AgileBoardColumnBean("Done", null, null, null));

        List<JiraStatusBean> statuses = jiraRestService.getStatusesForWallboardGadget(new ArrayList<>(statusIds),
                getRestConnectionParameters(), isCloudEnvironment());

        Map<String, List<Integer>> categoryToStatusIdMap = new HashMap<>();
        for (JiraStatusBean status : statuses) {
            String category = "new";
            // Category names differ by environment: cloud uses "IN_PROGRESS" and "DONE", otherwise
            // "indeterminate" and "done". Any other category counts as "new".
            if (status.getCategory().equals(isCloudEnvironment() ? "IN_PROGRESS" : "indeterminate")) {
                category = "indeterminate";
            } else if (status.getCategory().equals(isCloudEnvironment() ? "DONE" : "done")) {
                category = "done";
            }

            categoryToStatusIdMap.computeIfAbsent(category, k -> new ArrayList<>())
                    .add(status.getId());
        }

        for (IssueInfoBean issue : listIssues) {
            if (categoryToStatusIdMap.containsKey("new") &&
                    categoryToStatusIdMap.get("new").contains(issue.getStatusCurrent())) {
                mapColumnsWithIssues.get("new").add(issue);
            } else if (categoryToStatusIdMap.containsKey("indeterminate") &&
                    categoryToStatusIdMap.get("indeterminate").contains(issue.getStatusCurrent())) {
                mapColumnsWithIssues.get("indeterminate").add(issue);
            } else if (categoryToStatusIdMap.containsKey("done") &&
                    categoryToStatusIdMap.get("done").contains(issue.getStatusCurrent())) {
                mapColumnsWithIssues.get("done").add(issue);
            }
        }
    }

    private void doWork() throws Exception {
        // The deployment type is fetched from Jira on every run. It decides the server and cloud
        // flags sent to the fetches and whether the cloud sub-task step runs.
        JiraDeploymentType jiraDeploymentType = jiraRestService.getJiraDeploymentType(getRestConnectionParameters());

        // Cloud reports progress as a message id, while other environments set literal text.
        if (isCloudEnvironment()) {
            setIdErrorMessageAndParams("processing-msg");
        } else {
            setMessageForUser("Processing...");
        }

        log.debug("Running task for getting wallboard chart data.");

        // Resolved before any issues are loaded, because every fetch below takes it.
        CalculationFieldBean estimationFieldInfo = computeEstimationFieldInfo();

        // these objects will be filled and then sent back as task result
        Map<String, AgileBoardColumnBean> mapBoardColumnsWithConfiguration = new HashMap<>();
        List<IssueInfoBean> listIssues = new ArrayList<>();
        List<SprintInfoBean> listSprintsInfo = new ArrayList<>();
        // Insertion order is kept, so columns come out in the order they were added.
        Map<String, List<IssueInfoBean>> mapColumnsWithIssues = new LinkedHashMap<>();

        if (dataSourceInfoBean.getType().equals(DataSourceType.BOARD)) {
            // get board columns
            mapBoardColumnsWithConfiguration = jiraRestService.getColumnsOfBoardWithFullConfiguration(
                    dataSourceInfoBean.getBoardId(), getRestConnectionParameters());

            processBoardData(mapBoardColumnsWithConfiguration, listIssues, listSprintsInfo, estimationFieldInfo,
                    jiraDeploymentType);
        } else {
            // build the JQL of the data source
            String baseJQL = dataSourceInfoBean.buildBaseJQL(jiraRestService, getRestConnectionParameters());
            if (StringUtils.isNotBlank(extraFilteringJQL)) {
                // The parentheses stop an OR in either part from escaping the AND. Example:
                // "project = A OR project = B" with "assignee = x" becomes "(project = A OR
                // project = B) AND (assignee = x)".
                baseJQL = "(" + baseJQL + ") AND (" + extraFilteringJQL + ")";
            }

            // Counted before fetching details. A count exactly equal to the limit passes, since
            // only larger counts throw and fail the task.
            long count = jiraRestService.getIssueCountForJQL(baseJQL, getRestConnectionParameters());
            if (count > Constants.FILTER_MAX_NUMBER_OF_ISSUES_IN_WALLBOARD_GADGET) {
                throw new RuntimeException(String.format("The filter specified returns too many issues. Please adjust the filter to " +
                                "return less than %d issues.",
                        Constants.FILTER_MAX_NUMBER_OF_ISSUES_IN_WALLBOARD_GADGET));
            }

            // JQL sources never fill listSprintsInfo, so it stays empty for them.
            listIssues = jiraRestService.getIssueDetailsFromFilterForWallboardGadget(baseJQL, estimationFieldInfo,
                    jiraDeploymentType.equals(JiraDeploymentType.SERVER),
                    swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER, getRestConnectionParameters());
        }

        // start to handle swimlanes
        Map<String, SwimLaneBean> mapSwimLanes = new LinkedHashMap<>();
        int countItemsOnFallbackSwimLane = 0;

        // handle swimlanes
        if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.EPIC) {
            countItemsOnFallbackSwimLane = handleEpicSwimLanes(mapSwimLanes, listIssues);
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.PRIORITY) {
            countItemsOnFallbackSwimLane = handlePrioritySwimLanes(mapSwimLanes, listIssues);
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.PROJECT) {
            countItemsOnFallbackSwimLane = handleProjectSwimLanes(mapSwimLanes, listIssues);
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.ASSIGNEE) {
            countItemsOnFallbackSwimLane = handleAssigneeSwimLanes(mapSwimLanes, listIssues);
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER) {
            countItemsOnFallbackSwimLane = handleReporterSwimLanes(mapSwimLanes, listIssues);
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.STORIES) {
            countItemsOnFallbackSwimLane = handleStoriesSwimLanes(mapSwimLanes, listIssues);
        } else {
            // none
            for (IssueInfoBean issue : listIssues) {
                statusIds.add(String.valueOf(issue.getStatusCurrent()));
            }
        }

        // handle the fallback swimlane, no need to check if swim lane exists here
        mapSwimLanes.put("none", new SwimLaneBean(getFallbackSwimLaneTitle(), null, null, "none",
                swimLanesStrategyType.equals(AgileBoardSwimLanesStrategyType.NONE) ?
                        listIssues.size() : countItemsOnFallbackSwimLane));

        // remove swimlanes with no items
        mapSwimLanes.entrySet().removeIf(stringSwimLaneBeanEntry -> stringSwimLaneBeanEntry.getValue()
                .getCountOfContainingItems() <= 0);

        // Must run after the swim-lane step, because the filter path reads the statusIds gathered
        // there.
        if (dataSourceInfoBean.getType().equals(DataSourceType.BOARD)) {
            processBoardColumns(mapBoardColumnsWithConfiguration, listIssues, mapColumnsWithIssues);
        } else {
            processFilterColumns(mapBoardColumnsWithConfiguration, listIssues, mapColumnsWithIssues);
        }

        // prepare the task result
        WallboardGadgetBean resultBean = new WallboardGadgetBean();
        resultBean.setMapColumnsWithIssues(mapColumnsWithIssues);
        resultBean.setMapColumnsWithConfiguration(mapBoardColumnsWithConfiguration);
        resultBean.setListSprintsInfo(listSprintsInfo);
        resultBean.setMapSwimLanes(mapSwimLanes);

        // Stored only as the last step, so getResult never sees a partly built bean.
        taskResult.set(resultBean);
    }

    /**
     * PROJECT and NONE also fall through to "Other issues".
     */
    private String getFallbackSwimLaneTitle() {
        if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.EPIC) {
            return "Issues without epic";
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.PRIORITY) {
            return "Issues without priority";
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.ASSIGNEE) {
            return "Unassigned";
        } else if (swimLanesStrategyType == AgileBoardSwimLanesStrategyType.REPORTER) {
            return "Unknown reporter";
        } else {  // also for AgileBoardSwimLanesStrategyType.STORIES
            return "Other issues";
        }
    }
}
