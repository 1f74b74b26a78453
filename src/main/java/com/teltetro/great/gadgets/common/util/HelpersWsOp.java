/*
 * Static helpers shared by the gadget web service operations. Request parameters become subtask
 * flags or a DataSourceInfoBean, and the validation entry points report a problem as a 400 on the
 * response and return null, so callers must stop on null. separateParentAndChildIssues splits
 * fetched issues into subtasks, parents keyed by issue key and a list of issues with a complete
 * change log. copyParentSprintChangelogsToSubtasks must run afterwards on those same collections,
 * because it looks parents up in the map and appends subtasks to the list after the parents.
 * wereAnyIssuesRemovedFromJira checks in chunks whether known issue ids still exist.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueChangeInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.IssueChangeType;
import com.teltetro.great.gadgets.common.ws.enums.SubtaskProcessingType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;

import ws.ifs.ISBHttpServletResponse;

public class HelpersWsOp {

    /**
     * A non-null subtaskProcessingType overrides both checkboxes, and its flags come from
     * SubtaskProcessingType.toSubtaskFlags, left for include and right for count-only. When it is
     * null, count-only is forced off unless subtasks are included: cbIncludeSubTasks=false with
     * cbCountOnlySubTasks=true yields false and false.
     */
    public static void setSubtasksFlags(IGadgetWithSubtaskFlags task, String subtaskProcessingType, boolean cbIncludeSubTasks, boolean cbCountOnlySubTasks) {
        if (subtaskProcessingType != null) {
            Pair<Boolean, Boolean> flags = SubtaskProcessingType.toSubtaskFlags(subtaskProcessingType);
            task.setIncludeSubTasks(flags.getLeft());
            task.setCountOnlySubTasks(flags.getRight());
        } else {
            task.setIncludeSubTasks(cbIncludeSubTasks);
            if (!cbIncludeSubTasks) {
                task.setCountOnlySubTasks(false);
            } else {
                task.setCountOnlySubTasks(cbCountOnlySubTasks);
            }
        }
    }

    /**
     * Only -1 is rejected, and every other resolved id returns normally. The message depends on
     * the selected id: at or below Constants.PREVIOUS_SPRINT_KEY the board is reported as lacking
     * a previous sprint, otherwise as having no sprints at all.
     */
    public static void validateSprintId(int resolvedSprintId, int selectedSprintId) throws Exception { // we must allow -2 to continue; we must throw for -1
        if (resolvedSprintId == -1) {
            if (selectedSprintId <= Constants.PREVIOUS_SPRINT_KEY) {
                throw (new Exception("The selected board does not have a previous sprint [board-with-no-previous-sprint]")); // this is the first sprint -> try to tell to the user in a meaningful error message
            }
            throw (new Exception("The selected board does not contain sprints [board-with-no-sprint]"));
        }
    }

    /**
     * With includeBoards false, the BOARD and AZURE_TEAM keys are not taken by their own branches
     * and fall through the remaining checks to the unsupported error. The legacy path without a
     * dataSourceType does not consult includeBoards.
     */
    public static DataSourceInfoBean dataSourceInfoValidationForFilters(ParamsValidationResult validationResults, Logger log, ISBHttpServletResponse response) {
        return dataSourceInfoValidationInternal(validationResults, log, response, false, false);
    }

    /**
     * Accepts boards and teams, and fills a missing filterName from the numeric filterIdOnServer
     * parameter.
     */
    public static DataSourceInfoBean dataSourceInfoValidationForCFD(ParamsValidationResult validationResults, Logger log, ISBHttpServletResponse response) {
        return dataSourceInfoValidationInternal(validationResults, log, response, true, true);
    }

    /**
     * Accepts boards and teams, without the filterIdOnServer fallback.
     */
    public static DataSourceInfoBean dataSourceInfoValidation(ParamsValidationResult validationResults, Logger log, ISBHttpServletResponse response) {
        return dataSourceInfoValidationInternal(validationResults, log, response, true, false);
    }

    /**
     * Each constant is the lookup key passed to ParamsValidationResult. filterName carries the
     * filter id that ends up in setFilterId.
     */
    public enum DataSourceParamKeys { // note that the name of the keys matters in some of the cases
        dataSourceType, boardId, filterName, jqlString, queryId, teamId, filterIdOnServer, dataSourceSprintId, epics, initiatives
    }

    /**
     * All common parameters are read up front, then one branch is chosen by the dataSourceType key
     * and only that type's parameters are checked. The first failure logs, sends a 400 with the
     * same text and returns null; otherwise the bean holds the type and its id fields.
     */
    private static DataSourceInfoBean dataSourceInfoValidationInternal(ParamsValidationResult validationResults, Logger log, ISBHttpServletResponse response, boolean includeBoards, boolean isCfdOperation) {
        String paramDataSourceType = validationResults.getStringParam(DataSourceParamKeys.dataSourceType);
        Integer paramBoardId = validationResults.getIntegerParam(DataSourceParamKeys.boardId);
        String paramFilterId = validationResults.getStringParam(DataSourceParamKeys.filterName);
        String paramQueryId = validationResults.getStringParam(DataSourceParamKeys.queryId);
        String paramTeamId = validationResults.getStringParam(DataSourceParamKeys.teamId);

        // The fallback applies only when filterName is null, not when it is blank. For example,
        // filterIdOnServer=42 becomes the filter id "42".
        if (paramFilterId == null && isCfdOperation) {
            Integer paramFilterIdOnServer = validationResults.getIntegerParam(DataSourceParamKeys.filterIdOnServer);
            if (paramFilterIdOnServer != null) {
                paramFilterId = String.valueOf(paramFilterIdOnServer);
            }
        }

        DataSourceInfoBean dataSourceInfoBean = new DataSourceInfoBean();

        if (!StringUtils.isBlank(paramDataSourceType)) {
            if (paramDataSourceType.equals(DataSourceType.BOARD.getKey()) && includeBoards) {
                // Zero and negative board ids are rejected, as in the sprint branch.
                if (paramBoardId == null || paramBoardId <= 0) {
                    log.error("boardId is required");
                    response.sendError(400, "boardId is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.BOARD);
                dataSourceInfoBean.setBoardId(paramBoardId);


            } else if (paramDataSourceType.equals(DataSourceType.SPRINT.getKey())) {

                if (paramBoardId == null || paramBoardId <= 0) {
                    log.error("boardId is required for sprint data source");
                    response.sendError(400, "boardId is required for sprint data source");
                    return null;
                }
                // Only presence is checked, so any integer, including a negative one, is stored as
                // the sprint id.
                Integer paramDataSourceSprintId = validationResults.getIntegerParam(DataSourceParamKeys.dataSourceSprintId);
                if (paramDataSourceSprintId == null) {
                    log.error("dataSourceSprintId is required for sprint data source");
                    response.sendError(400, "dataSourceSprintId is required for sprint data source");
                    return null;
                }

                dataSourceInfoBean.setDataSourceType(DataSourceType.SPRINT);
                dataSourceInfoBean.setBoardId(paramBoardId);
                dataSourceInfoBean.setSprintId(paramDataSourceSprintId);

            } else if (paramDataSourceType.equals(DataSourceType.FILTER.getKey())) {
                // This runs after the CFD fallback, so for CFD a filterIdOnServer alone passes
                // this check.
                if (StringUtils.isBlank(paramFilterId)) {
                    log.error("filterName is required");
                    response.sendError(400, "filterName is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.FILTER);
                dataSourceInfoBean.setFilterId(paramFilterId);
            } else if (paramDataSourceType.equals(DataSourceType.AZURE_QUERY.getKey())) {
                if (StringUtils.isBlank(paramQueryId)) {
                    log.error("query is required");
                    response.sendError(400, "query is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.AZURE_QUERY);
                dataSourceInfoBean.setQueryId(paramQueryId);

            } else if (paramDataSourceType.equals(DataSourceType.AZURE_TEAM.getKey()) && includeBoards) {
                if (StringUtils.isBlank(paramTeamId)) {
                    log.error("teamId is required");
                    response.sendError(400, "teamId is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.AZURE_TEAM);
                dataSourceInfoBean.setTeamId(paramTeamId);

            } else if (paramDataSourceType.equals(DataSourceType.EPICS.getKey())) {
                String paramEpics = validationResults.getStringParam(DataSourceParamKeys.epics);
                if (StringUtils.isBlank(paramEpics)) {
                    log.error("epics is required");
                    response.sendError(400, "epics is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.EPICS);
                dataSourceInfoBean.setEpicKeys(paramEpics);
            } else if (paramDataSourceType.equals(DataSourceType.INITIATIVES.getKey())) {
                String paramInitiatives = validationResults.getStringParam(DataSourceParamKeys.initiatives);
                if (StringUtils.isBlank(paramInitiatives)) {
                    log.error("initiatives is required");
                    response.sendError(400, "initiatives is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.INITIATIVES);
                dataSourceInfoBean.setInitiativeKeys(paramInitiatives);
            } else if (paramDataSourceType.equals(DataSourceType.JQL.getKey())) { // jqlString
                String paramJQLString = validationResults.getStringParam(DataSourceParamKeys.jqlString);
                if (StringUtils.isBlank(paramJQLString)) {
                    log.error("jqlString is required");
                    response.sendError(400, "jqlString is required");
                    return null;
                }
                dataSourceInfoBean.setDataSourceType(DataSourceType.JQL);
                dataSourceInfoBean.setJqlString(paramJQLString);
            } else {
                log.error("Unsupported dataSourceType: " + paramDataSourceType);
                response.sendError(400, "Unsupported dataSourceType");
                return null;
            }

        } else { // legacy mode: no dataSourceType, board takes precedence over filter
            // Fails only when both are missing, so a board id of zero or less still passes. For
            // example, boardId=0 with filterName="10001" ends as FILTER with id "10001".
            if (paramBoardId == null && StringUtils.isBlank(paramFilterId)) {
                log.error("boardId or filterName is required");
                response.sendError(400, "boardId or filterName is required");
                return null;
            }

            // The board wins whenever it is positive. Because includeBoards is not consulted here,
            // the filter-only variant can also return BOARD.
            if (paramBoardId != null && paramBoardId > 0) {
                dataSourceInfoBean.setDataSourceType(DataSourceType.BOARD);
                dataSourceInfoBean.setBoardId(paramBoardId);
            } else {
                dataSourceInfoBean.setDataSourceType(DataSourceType.FILTER);
                dataSourceInfoBean.setFilterId(paramFilterId);
            }
        }
        return dataSourceInfoBean;
    }

    /**
     * The three output collections are only appended to, never cleared. On non-cloud, a change log
     * fetch that throws stops the loop and leaves the outputs holding only the issues handled
     * before it.
     */
    public static void separateParentAndChildIssues(List<IssueInfoBean> issues, List<IssueInfoBean> childIssues, Map<String, IssueInfoBean> mapParentIssues, List<IssueInfoBean> issuesWithCompleteChangeLog, boolean isCloudEnvironment, JiraRestService jiraRestService, RestConnectionParams connectionParameters) throws IOException, HttpRequestException {
        if (isCloudEnvironment) {
            for (IssueInfoBean issue : issues) {
                findChildIssues(issue, childIssues, mapParentIssues, issuesWithCompleteChangeLog);
            }

        } else {
            for (IssueInfoBean issue : issues) { // for non cloud, refetch the complete change log of any issue whose change log was not fully read with the issue data
                if (!issue.wasAllChangeLogReadWithIssueData()) {
                    issue.recalculateBasedOnCompleteChangeLog(jiraRestService.getChangeLogForIssue(issue.getKey(), connectionParameters), null, null);
                }
                findChildIssues(issue, childIssues, mapParentIssues, issuesWithCompleteChangeLog);
            }
        }
    }

    /**
     * Subtasks go only to childIssues and reach issuesWithCompleteChangeLog later, in
     * copyParentSprintChangelogsToSubtasks. For a repeated key, the map keeps the last issue while
     * the list gets every copy.
     */
    private static void findChildIssues(IssueInfoBean issue, List<IssueInfoBean> childIssues, Map<String, IssueInfoBean> mapParentIssues, List<IssueInfoBean> issuesWithCompleteChangeLog) {
        if (issue.isSubTask()) {
            childIssues.add(issue);
        } else {
            mapParentIssues.put(issue.getKey(), issue);
            issuesWithCompleteChangeLog.add(issue);
        }
    }

    /**
     * Returns true as soon as one chunk's count differs from its size or its query throws. An
     * empty id list skips the loop and returns false. Ids repeated within a chunk push
     * chunk.size() above the number of distinct issues the query can match, which also reads as a
     * removal.
     */
    public static boolean wereAnyIssuesRemovedFromJira(List<Integer> listOfIssueIds, JiraRestService jiraRestService, Logger log, boolean isCloudEnvironment, RestConnectionParams restConnectionParams) {
        // For example, 250 ids on a non-cloud instance are checked as indexes 0-99, 100-199 and
        // 200-249.
        int chunkSize = isCloudEnvironment ? 1000 : 100;
        for (int chunkStart = 0; chunkStart < listOfIssueIds.size(); chunkStart += chunkSize) {
            int chunkEnd = Math.min(chunkStart + chunkSize, listOfIssueIds.size());
            List<Integer> chunk = listOfIssueIds.subList(chunkStart, chunkEnd);
            // For example, the chunk 10, 11, 12 gives "id IN (10,11,12)".
            String existenceCheckJQL = "id IN (" + Util.getListOfIntegerElementsSeparatedByComma(chunk) + ")";
            try {
                long count;
                if (isCloudEnvironment) {
                    count = jiraRestService.getIssueCountForJQLWithJiraExpression(existenceCheckJQL, "1000 : true", restConnectionParams);
                } else {
                    count = jiraRestService.getIssueCountForJQL(existenceCheckJQL, restConnectionParams);
                }
                if (count != chunk.size()) {
                    log.debug("Detected at least one issue that was removed from Jira (expected " + chunk.size() + " issues to exist, but count was " + count + "). The cache will be invalidated.");
                    return true;
                }
            } catch (Exception e) { // a failing count query is taken as a sign that an issue was removed
                log.debug("Detected at least one issue that was removed from Jira (count query failed, likely due to a deleted issue id in the JQL). The cache will be invalidated.", e);
                return true;
            }
        }
        return false;
    }

    /**
     * For each subtask whose parent is in mapParentIssues, the parent's SPRINT events that
     * happened strictly after the subtask got its current parent are appended to the subtask's own
     * change log. This carries sprint moves made on the parent over to the subtask.
     */
    public static void copyParentSprintChangelogsToSubtasks(List<IssueInfoBean> childIssues, Map<String, IssueInfoBean> mapParentIssues, List<IssueInfoBean> issuesWithCompleteChangeLog) {
        for (IssueInfoBean issue : childIssues) {
            IssueInfoBean parentIssue = mapParentIssues.get(issue.getParentKey());
            if (parentIssue != null) {
                ArrayList<IssueChangeInfoBean> newChangeLogEvents = issue.getChangeLogEvents();

                for (IssueChangeInfoBean parentChangeLogEvent : parentIssue.getChangeLogEvents()) {
                    // Nothing is copied when the current-parent date is null or empty.
                    // DateTime.parse throws IllegalArgumentException on a string it cannot read.
                    // Copied events keep the parent's order and are appended without re-sorting.
                    if (parentChangeLogEvent.getChangeType() == IssueChangeType.SPRINT && issue.getDateWhenCurrentParentWasSet() != null && issue.getDateWhenCurrentParentWasSet().length() > 0 && parentChangeLogEvent.getChangeTime().isAfter(DateTime.parse(issue.getDateWhenCurrentParentWasSet()))) {
                        newChangeLogEvents.add(parentChangeLogEvent);
                    }
                }
                issue.setChangeLogEvents(newChangeLogEvents);
            }
            // Runs for every subtask, including those whose parent is not in the map, and each one
            // is then appended after the parents already in issuesWithCompleteChangeLog.
            issue.recalculateSprintInfoBasedOnCompleteChangeLog();
            issuesWithCompleteChangeLog.add(issue);
        }
    }
}
