package com.teltetro.great.gadgets.common.services;

import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.great.gadgets.common.services.beans.ComputationResult;
import com.teltetro.great.gadgets.common.ws.beans.AgileBoardColumnBean;
import com.teltetro.great.gadgets.common.ws.beans.BacklogItemBean;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.EpicInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.IssueInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraCloudSearchFiltersResult;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueTypeBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraPriorityBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraStatusBean;
import com.teltetro.great.gadgets.common.ws.beans.Project;
import com.teltetro.great.gadgets.common.ws.beans.QuickFilterBean;
import com.teltetro.great.gadgets.common.ws.beans.RemoteLinkWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.SearchAgileBoardBeanResult;
import com.teltetro.great.gadgets.common.ws.beans.SprintInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.TimeInStatusIssueInfoResultBean;
import com.teltetro.great.gadgets.common.ws.beans.VersionBean;
import com.teltetro.great.gadgets.common.ws.enums.FormulaType;
import com.teltetro.great.gadgets.common.ws.enums.JiraBoardType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public interface JiraRestService 
{
    /**
     * Get id of Epic Link custom field
     *
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String
     * @throws IOException
     */
    String getIdEpicLink(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * parent link in Jira cloud
     *
     * @return String
     * @throws IOException
     */
    String getIdParentLink(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Extract JQL from a filter
     *
     * @param filterId filter id
     * @return String with JQL query
     * @throws IOException
     */
    String getFilterJql(Integer filterId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue details from sprint.
     *
     * @param boardFilterId id of the Agile Board's filter
     * @param sprintId the id of the sprint
     * @param calculationField initial settings for calculations
     * @param listQuickFilterJQLs JQL clauses of the quick filters to apply
     * @param sprintCustomFieldId id of the sprint custom field
     * @param isCloudEnvironment flag for a Jira Cloud instance
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getParentIssueDetailsFromSprint(int sprintId, int boardFilterId, List<String> listQuickFilterJQLs, String sprintCustomFieldId, CalculationFieldBean calculationField, boolean isCloudEnvironment, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue keys from sprint.
     *
     * @param boardFilterId id of the Agile Board's filter
     * @param sprintId the id of the sprint
     * @param listQuickFilterJQLs JQL clauses of the quick filters to apply
     * @param sprintCustomFieldId id of the sprint custom field
     * @return List<String>
     * @throws IOException
     */
    List<String> getParentIssueKeysFromSprint(int sprintId, int boardFilterId, List<String> listQuickFilterJQLs, String sprintCustomFieldId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue details from sprint when last updated after specific
     * date.
     *
     * @param boardId Agile Board id
     * @param sprintId the id of the sprint
     * @param calculationField initial settings for calculations
     * @param fieldIds a list of custom fields that will be included in the
     * result
     * @param filterJql JQL filter to apply to items
     * @param afterDate the date to search for
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsFromSprintUpdatedOrCreatedAfterDate(int boardId, List<String> fieldIds, DateTime afterDate, int sprintId, String filterJql, CalculationFieldBean calculationField, boolean includeSubTasks, boolean includeParents, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue details from sprint.
     *
     * @param calculationField initial settings for calculations
     * @param listQuickFilterJQLs JQL clauses of the quick filters to apply
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getParentIssueDetailsFromSprint(SprintInfoBean sprint, int boardFilterId, String sprintCustomFieldId, CalculationFieldBean calculationField, List<String> listQuickFilterJQLs, boolean isCloudEnvironment, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue details from sprint including out of sprint issues.
     *
     * @param sprint
     * @param fieldIds a list of custom fields that will be included in the
     * result
     * @param boardId Agile Board id
     * @param filterJql JQL filter to apply to items
     * @param calculationField initial settings for calculations
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getOutsideParentIssueDetailsFromSprint(SprintInfoBean sprint, List<String> fieldIds, DateTime startDate, DateTime endDate, int boardId, String filterJql, CalculationFieldBean calculationField, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the parent issue keys from the selected sprint or for the
     * selected time interval that are not included in the sprint.
     *
     * @param sprint SprintInfoBean with the details of the selected sprint
     * @param startDate time interval start
     * @param endDate time interval end
     * @param boardId ID of the selected agile board
     * @param filterJql jql of another full Jira filter that limits the results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<String>
     * @throws IOException
     */
    List<String> getOutsideParentIssueKeysFromSprint(SprintInfoBean sprint, DateTime startDate, DateTime endDate, int boardId, String filterJql, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get parent issue details from filter.
     *
     * @param filterJql
     * @param calculationField initial settings for calculations
     * @param fieldIds a list of custom fields that will be included in the result
     * @param orderBy field contains the field name that will be used for
     * ordering
     * @param ascOrdering flag indicating if the ordering is ascending
     * @return
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsFromFilter(String filterJql, CalculationFieldBean calculationField, boolean includeSubTasks, boolean includeParents, List<String> fieldIds, String orderBy, boolean ascOrdering, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get sub issues details from a filter.
     *
     * @param filterJql non URL-encoded JQL
     * @param calculationField initial settings for calculations
     * @param fieldIds a list of custom fields that will be included in the result
     * @param orderBy field contains the field name that will be used for
     * ordering
     * @param ascOrdering flag indicating if the ordering is ascending
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsFromFilter(String filterJql, CalculationFieldBean calculationField, boolean includeExistingSubTasks, boolean includeMissingParentIssues, List<String> fieldIds, String orderBy, boolean ascOrdering, boolean includeMissingSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get the system resolutions.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return A java.util.Map with the ids as keys and resolutions as values from the central Jira server.
     * @throws IOException
     */
    Map<String, String> getJiraResolutions(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get custom field details.
     *
     * @param optionId the ID of the option we are searching for
     * @return String
     * @throws IOException
     */
    String getCustomFieldOptionById(String optionId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Gets issues from a filter.
     *
     * @param dataSource DataSourceInfoBean with the initial settings
     * @param filterJql a JQL query to search for, null or empty to search for all issues.
     * @param listener can be used to process partial results
     * @param fieldNames stores a mapping for custom field names
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param endDate sprint complete date
     * @param startDate sprint start date
     * @param datetimeZone requested data timezone
     * @return String with issues in CSV format
     */
    String getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(DataSourceInfoBean dataSource, String filterJql, String dateFormat, PaginatedReadListener listener, Map<String, String> fieldNames, boolean includeSubTasks, boolean calculateLinksCount, boolean includeParents, DateTime startDate, DateTime endDate, String datetimeZone, RestConnectionParams connectionParams) throws Exception;

    /**
     * Get the name of a jira field
     *
     * @param id ID of the selected field
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return String
     */
    String getFieldNameById(String id, RestConnectionParams connectionParams) throws RuntimeException;

    /**
     * Get asset object names
     *
     * @param objectFieldIds map with the ids of the objects that should be resolved
     * @param connectionParams
     * @return Map<String, String> with the ids as keys and the names as values
     * @throws HttpRequestException
     * @throws IOException
     */
    Map<String, String> getAssetObjectNamesInBulk(Map<String, List<String>> objectFieldIds, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get Jira users
     *
     * @param userNames ids of the users to look up
     * @param connectionParams
     * @throws IOException
     * @throws HttpRequestException
     */
    Map<String, String> getUsersById(List<String> userNames, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues from statuses modified between *fromDate* and *toDate* time frame. If the *toDate* is empty, the current date will be used.
     *
     * @param filterJql the JQL of the filter
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param groupByFieldId id of the field to group the results by
     * @param groupByFieldName name of the field to group the results by
     * @return TimeInStatusIssueInfoResultBean
     * @throws IOException
     */
    TimeInStatusIssueInfoResultBean getIssuesWithUpdatedStatus(String filterJql, RestConnectionParams connectionParams, String groupByFieldId, String groupByFieldName, boolean includeSubTasks) throws IOException, HttpRequestException;

    /**
     * Get all issues that haven't changed their status during the provided *fromDate* and *toDate* timeframe when *toDate* is empty, the current date will be used.
     *
     * @param filterJql the JQL of the filter
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param groupByFieldId id of the field to group the results by
     * @param groupByFieldName name of the field to group the results by
     * @return TimeInStatusIssueInfoResultBean
     * @throws IOException
     */
    TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String filterJql, RestConnectionParams connectionParams, String groupByFieldId, String groupByFieldName,
            boolean includeExistingSubTasks) throws IOException, HttpRequestException;

    /**
     * Get all issues that haven't changed their status during the given date interval when *toDate* is empty, the current date will be used.
     *
     * @param filterJql the JQL of the filter
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param groupByFieldId id of the field to group the results by
     * @param groupByFieldName name of the field to group the results by
     * @return TimeInStatusIssueInfoResultBean
     * @throws IOException
     */
    TimeInStatusIssueInfoResultBean getIssuesWithNoStatusChange(String filterJql, RestConnectionParams connectionParams, String groupByFieldId, String groupByFieldName,
            boolean includeExistingSubTasks, boolean includeMissingParentIssues) throws IOException, HttpRequestException;

    /**
     * Get issues existing in the filter and updated or created between two
     * dates.
     *
     * @param jql
     * @param startDate start date for the search
     * @param endDate end date for the search
     * @param calculationField initial settings for calculations
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsFromInterval(String jql, DateTime startDate, DateTime endDate, CalculationFieldBean calculationField, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get sub tasks details for some parent items in the filter.
     *
     * @param jql
     * @param parentKeys keys of the parent items to be included in the result
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param issueLinks
     * @param calculationField initial settings for calculations
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsForSubTasksByParentList(String jql, List<String> parentKeys, CalculationFieldBean calculationField, ArrayList<String> issueLinks, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get remaining sub tasks details for some parent items in the filter.
     *
     * @param jql
     * @param calculationField initial settings for calculations
     * @param issueLinks
     * @param excludeKeys sub issues with these keys to be excluded from the results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsForSubTasksByParentList(List<String> excludeKeys, CalculationFieldBean calculationField, List<String> issueLinks, String jql, DateTime endDate, boolean includeExistingSubTasks, boolean includeMissingParentIssues, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get all sub tasks for parent items updated or created after a given date.
     *
     * @param jql
     * @param startDate updated and created must be after this date
     * @param parentKeys
     * @param calculationField initial settings for calculations
     * @param issueLinks
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getIssueDetailsForSubTasksByParentUpdatedOrCreatedAfterDate(DateTime startDate, String jql, CalculationFieldBean calculationField, List<String> parentKeys, List<String> issueLinks, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get sub tasks details for some parent items from the next-gen boards because standard JQL search doesn't work.
     *
     * @param calculationField initial settings for calculations
     * @param parentKeys
     * @param issueLinks
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param filterJql
     * @return List<IssueInfoBean>
     * @throws IOException
     */
    List<IssueInfoBean> getSubTasksDetailsByParentList(CalculationFieldBean calculationField, ArrayList<String> parentKeys, ArrayList<String> issueLinks, boolean includeSubTasks, String filterJql, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Use this method when the JQL query doesn't work.
     * Get IDs for next-gen sub tasks that have parents in the Jira filter
     * 
     * @param parentKeys
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<Integer> with issue db IDs
     * @throws IOException
     * @throws HttpRequestException
     */
    List<Integer> getNextGenSubTasksIdsByParentList(List<String> parentKeys, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the change log for a specific issue.
     *
     * @param issueKey issue id or key
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JSONObject>
     * @throws IOException
     */
    List<JSONObject> getChangeLogForIssue(String issueKey, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Retrieve change log histories for the specified issues using the bulk change log API.
     * This method processes all pages of results and returns a map of issue keys to their change log items.
     *
     * @param issueKeys List of issue keys to fetch change logs for
     * @param fieldId Optional field ID to filter change logs for a specific field (can be null)
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return Map<String, List<JSONObject>> Map of issue key to list of change log items
     * @throws IOException
     * @throws HttpRequestException
     */
    Map<String, List<JSONObject>> bulkFetchIssueChangelogs(List<String> issueKeys, String fieldId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Looks up a project by the name passed in, not by an id or key. Unlike most methods here, it
     * has no documentation of what it returns when the project is missing.
     */
    boolean isNextGenProject(String name, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get detailed data for closed sprints.
     *
     * @param id sprint id
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return SprintInfoBean
     * @throws IOException
     */
    SprintInfoBean getSprintDetails(int id, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the IDs of the status that all issues with the *Done* status category are mapped to.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<Integer> with the status ids
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfDoneStatusesForAgileBoard(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the IDs of the status that all issues with the *IN Progress* status category are mapped to.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<Integer> with the status ids or null when none found
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfInProgressStatusesForAgileBoard(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the IDs of the status that all issues with the *To Do* status category are mapped to.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<Integer> with the status ids or null when none found
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfNewStatusesForAgileBoard(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Detect workflow columns of a board.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return LinkedHashMap or null if there are no columns detected
     * @throws IOException
     * @throws HttpRequestException
     */
    LinkedHashMap<String, List<Integer>> getColumnsOfBoardWithTheirMappedStatuses(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the names of the columns and their corresponding statuses.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param getMaxLimit flag to request the maximum number of values
     * @param onlyVisible store columns that have some statuses in them
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return linked hash map with board columns, null when the workflow is hidden and the board is not scrum
     * @throws IOException
     * @throws HttpRequestException
     */
    LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(DataSourceInfoBean dataSource, boolean getMaxLimit, boolean onlyVisible, RestConnectionParams connectionParams) throws IOException, HttpRequestException;
    
    /**
    * Get a list with the names of the columns and their corresponding statuses.
    *
    * @param board Jira Agile Board id
    * @param connectionParams Object with parameters for the connection to Jira REST API
    * @return linked hash map with board columns, null when the workflow is hidden and the board is not scrum
    * @throws IOException
    * @throws HttpRequestException 
    */
    public LinkedHashMap<String, AgileBoardColumnBean> getColumnsOfBoardWithFullConfiguration(int board, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with the quick filters of a board.
     *
     * @param boardId Agile Board ID
     * @param includeAll if true, all filters of the board will be returned
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return the list with the filters or a list with 0 element
     * @throws IOException
     * @throws HttpRequestException
     */
    List<QuickFilterBean> getQuickFiltersOfBoard(int boardId, boolean includeAll, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get the ID of the filter used by a board or null.
     *
     * @param boardId Agile Board ID
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return Integer or null if search is not possible
     * @throws IOException
     * @throws HttpRequestException
     */
    Integer getIdOfFilterForAgileBoard(int boardId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a part of JQL that is used for additional limit to the board's filter.
     *
     * @param boardId Agile Board ID
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return part of the JQL query that is used by the board
     * @throws IOException
     * @throws HttpRequestException
     */
    String getSubQueryOfAgileBoard(int boardId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with IDs of the statuses of all system statuses that are mapped to the *Done* category.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<Integer> with ids or null when there are no Done mapped statuses
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfDoneStatusesFromSystem(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list with IDs of the statuses of all system statuses that are mapped to the *In Progress* category.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return ArrayList<Integer> with ids or null when there are no In Progress mapped statuses
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of statuses IDs with *In Progress* and *Done* categories. Some of them may be repeated.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param useProjects indicator to use projects for search and returned statuses
     * @return ArrayList<Integer> with ids or null when there are no matching statuses
     * @throws IOException
     * @throws HttpRequestException
     */
    ArrayList<Integer> getIdOfInProgressStatusesFromSystem(DataSourceInfoBean dataSource, RestConnectionParams connectionParams, boolean useProjects) throws IOException, HttpRequestException;

    /**
     * Search for agile boards using the Jira REST API.
     *
     * @param scrumOnly indicates Scrum boards only
     * @param boardNameFilter a filter, it can be board name or project name or
     * a part of it
     * @param cloudNextPageStartAt starting offset for cloud search results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return SearchAgileBoardBeanResult with the boards
     * @throws IOException
     * @throws HttpRequestException
     */
    SearchAgileBoardBeanResult getAgileBoardsOnServer(boolean scrumOnly, String boardNameFilter, Integer cloudNextPageStartAt, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available statuses in the system.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraStatusBean> with ids, names and statuses categories
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraStatusBean> getAllStatuses(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available statuses for a project.
     *
     * @param projectId
     * @param connectionParams
     * @return
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraStatusBean> getAllStatuses(String projectId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available statuses in the system or for one project.
     *
     * @param dataSource DataSourceInfoBean with project information
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraStatusBean> with ids, names and statuses categories
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraStatusBean> getAllStatuses(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available issue types in the system.
     *
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<JiraIssueTypeBean> with the issue types
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraIssueTypeBean> getAllIssueTypes(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available issue types for a project.
     *
     * @param dataSource DataSourceInfoBean with project ID
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<JiraIssueTypeBean> with the issue types
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraIssueTypeBean> getAllIssueTypes(DataSourceInfoBean dataSource, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available statuses in the system and try to group by name.
     *
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<JiraStatusBean> with ids, names and statuses categories
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraStatusBean> getAllStatusesAsUniqueListByName(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a WBS report.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param fieldIdToTypeMap map of selected field id to field type
     * @param includeLinkedIssues whether to fetch linked issues
     * @param includeDoneStatusCategory whether items with "Done" status category should be included
     * @param includeToDoStatusCategory whether items with "To Do" status category should be included
     * @param listener can be used to process partial results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param includeInProgressStatusCategory whether items with "In Progress" status category should be included
     * @param additionalJiraFieldIds extra field ids to request
     * @param selectedFieldIds dynamic field ids selected by the user
     * @param idEpicName Jira field id for Epic Name
     * @param idParentLink Jira field id for Parent Link
     * @param idEpicLink Jira field id for Epic Link
     * @return List<JiraIssueWbsBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraIssueWbsBean> getWbsValues(RestConnectionParams connectionParams, DataSourceInfoBean dataSource, boolean includeToDoStatusCategory, boolean includeInProgressStatusCategory, boolean includeDoneStatusCategory, String idEpicLink, String idEpicName, String idParentLink, PaginatedReadListener listener, boolean includeLinkedIssues, List<String> additionalJiraFieldIds, List<String> selectedFieldIds, Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException ;
    
    /**
     * Get a WBS report for a list of parent items.
     *
     * @param parentKeys list with the keys of the parent items
     * @param fieldIdToTypeMap map of selected field id to field type
     * @param includeLinkedIssues whether to fetch linked issues
     * @param includeDoneStatusCategory whether items with "Done" status category should be included
     * @param includeToDoStatusCategory whether items with "To Do" status category should be included
     * @param listener can be used to process partial results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param includeInProgressStatusCategory whether items with "In Progress" status category should be included
     * @param additionalJiraFieldIds extra field ids to request
     * @param selectedFieldIds dynamic field ids selected by the user
     * @param idEpicName Jira field id for Epic Name
     * @param idParentLink Jira field id for Parent Link
     * @param idEpicLink Jira field id for Epic Link
     * @return List<JiraIssueWbsBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraIssueWbsBean> getWbsValuesForSubTasksByParentKeys(RestConnectionParams connectionParams, List<String> parentKeys, boolean includeToDoStatusCategory, boolean includeInProgressStatusCategory, boolean includeDoneStatusCategory, String idEpicLink, String idEpicName, String idParentLink, PaginatedReadListener listener, boolean includeLinkedIssues, List<String> additionalJiraFieldIds, List<String> selectedFieldIds, Map<String, String> fieldIdToTypeMap) throws IOException, HttpRequestException;

    /**
     * Get a WBS report for a list of parent items.
     *
     * @param parentIds list with the ids of the parent items
     * @param fieldNames map with custom fields names and ids
     * @param calculateLinksCount flag used to include the links count field
     * @param includeSubTasks flag to return subtasks data
     * @param listener can be used to process partial results
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param fieldIds ids of the fields to be set in results
     * @param expandFields ids of the fields that should be returned expanded
     * @param includeParents
     * @return List<JiraIssueWbsBean>
     * @throws IOException
     * @throws HttpRequestException 
     */        
    List<JiraIssueWbsBean> getWbsValuesByIds(RestConnectionParams connectionParams, Collection<String> parentIds, boolean includeSubTasks, boolean includeParents, boolean calculateLinksCount, PaginatedReadListener listener, List<String> fieldIds, List<String> expandFields, Map<String, String> fieldNames) throws IOException, HttpRequestException;
    
    /**
     * Get information about URL links of an item.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param issueKey
     * @return List<RemoteLinkWbsBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<RemoteLinkWbsBean> getRemoteLinks(RestConnectionParams connectionParams, String issueKey) throws IOException, HttpRequestException;
    
    /**
     * Get the main Jira URL.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return string with Jira base URL
     * @throws IOException
     * @throws HttpRequestException 
     */    
    String getServerInfoBaseUrl(RestConnectionParams connectionParams) throws IOException, HttpRequestException ;
    
    /**
     * Get available sprints for a board.
     *
     * @param boardId ID of the agile board
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<SprintInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<SprintInfoBean> getSprintsForBoard(RestConnectionParams connectionParams, Integer boardId) throws IOException, HttpRequestException;

    /**
     * Get available sprints for a board.
     *
     * @param boardId ID of the agile board
     * @param getMaxLimit a flag to return at least 200 sprints
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<SprintInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<SprintInfoBean> getClosedSprintsForBoard(Integer boardId, boolean getMaxLimit, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get available numeric fields that can be summarized for the selected series.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraFieldBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraFieldBean> getAvailableNumericFields(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a field by id from the system.
     *
     * @param fieldId id of the field
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return JiraFieldBean
     * @throws IOException
     * @throws HttpRequestException 
     */
    JiraFieldBean getFieldById(String fieldId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a full list of filters with id, owner, shared, name, and jql for
     * JiraCloud.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param startAt offset of the first result
     * @param nameFilter name filter
     * @return JiraCloudSearchFiltersResult
     * @throws IOException
     * @throws HttpRequestException 
     */
    public JiraCloudSearchFiltersResult getFiltersForJiraCloud(RestConnectionParams connectionParams, String nameFilter, int startAt) throws IOException, HttpRequestException;

    /**
     * Get id of story point estimate field
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return string
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getStoryPointsCustomFieldId(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get id of sprint custom field
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return string
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getSprintCustomFieldId(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Check if a filter can be accessed/read by the current user
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param filterId the filter id to use in the search
     * @return bool
     * @throws IOException
     */
    boolean isFilterAccessible(RestConnectionParams connectionParams, String filterId) throws IOException;

    /**
     * Get user settings like timezone, date, time formats locale, etc
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return string
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getUserTimezone(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get id of Epic Name custom field
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return string
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getIdEpicName(RestConnectionParams connectionParams) throws IOException, HttpRequestException;
    
    /**
     * Get issues existing in the filter, matching the provided statuses and updated or created between two dates.
     *
     * @param jql
     * @param startDate start date for the search
     * @param endDate end date for the search
     * @param statuses
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromIntervalWithSpecificStatuses(String jql, DateTime startDate, DateTime endDate, List<JiraStatusBean> statuses, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;
    
    /**
     * Get issues existing in the filter, matching the provided statuses.
     *
     * @param jql
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param statuses
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String jql, List<JiraStatusBean> statuses, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues existing in the filter, matching the provided statuses.
     *
     * @param jql
     * @param calculateLinks flag to return links data for returned items
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param statuses
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsWithSpecificStatuses(String jql, List<JiraStatusBean> statuses, boolean includeSubTasks, boolean calculateLinks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;
    
    /**
     * Get the connected system type, hosted JIRA, cloud or jira next-gen.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return JiraDeploymentType
     * @throws IOException
     * @throws HttpRequestException 
     */
    JiraDeploymentType getJiraDeploymentType(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of issue ids from a filter.
     *
     * @param jql a JQL query to search for, null or empty to search for all
     * issues.
     * @param includeSubTasks flag to include sub tasks
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<Integer> with issue db IDs
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<Integer> getIssueIDsFromFilter(String jql, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of issue Keys from a filter.
     *
     * @param jql a JQL query to search for, null or empty to search for all
     * issues.
     * @param includeSubTasks flag to include sub tasks
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<String> with issue keys
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<String> getIssueKeysFromFilter(String jql, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException ;
    
    /**
     * Get sub tasks from the provided parent keys list.
     *
     * @param jql a JQL query to search for, null or empty to search for all
     * @param parentKeys
     * @param includeSubTasks flag to include sub tasks
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<Integer> with issue db IDs
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<Integer> getIssueIDsFromFilterIncludingSubTasks(String jql, boolean includeSubTasks, List<String> parentKeys, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of issue ids from a filter.
     *
     * @param sprintCustomFieldId id of the sprint custom field
     * @param boardFilterId id of the Agile Board's filter
     * @param sprintId ID of the sprint used in the sprint gadget
     * @param isCloudEnvironment flag for a Jira Cloud instance
     * @param includeSubTasks flag to include sub tasks
     * @param listKeysOfNextGenParentTasksFromSprint receives the keys of the
     * next-gen parent tasks from the sprint
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<Integer> with issue db IDs
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<Integer> getIssueIDsFromSprint(int sprintId, int boardFilterId, String sprintCustomFieldId, boolean includeSubTasks, boolean isCloudEnvironment, List<String> listKeysOfNextGenParentTasksFromSprint, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues from a filter and with specific IDs.
     *
     * @param issueIds list with issues
     * @param fieldIds
     * @param orderBy field contains the field name that will be used for
     * ordering
     * @param ascOrdering flag indicating if the ordering is ascending
     * @param calculationField initial settings for calculations
     * @param calculateLinks flag to return links data for returned items
     * @param includeSubTasks
     * @param includeParents
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromFilterAndWithSpecificIDs(List<Integer> issueIds, CalculationFieldBean calculationField, boolean calculateLinks, boolean includeSubTasks, boolean includeParents, List<String> fieldIds, String orderBy, boolean ascOrdering, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues from a filter that have been updated or created after a given
     * date.
     *
     * @param jql
     * @param afterDate check for issues changes
     * @param calculationField initial settings for calculations
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param includeParents
     * @param fieldIds used to auto-discover custom field ids
     * @param orderBy field to sort by
     * @param ascOrdering boolean indicating if the sorting of the result is ascending
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromFilterUpdatedOrCreatedAfterDate(String jql, DateTime afterDate, CalculationFieldBean calculationField, boolean includeSubTasks, boolean includeParents, List<String> fieldIds, String orderBy, boolean ascOrdering, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get the name of a filter from the jira server by ID.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param id id of the filter
     * @return String
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getNameOfFilterById(String id, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a JiraStatusBean by ID.
     *
     * @param statusId id of the status
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return JiraStatusBean or null
     * @throws IOException
     * @throws HttpRequestException 
     */
    JiraStatusBean getStatusById(Integer statusId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Check if an issue exists in Jira by ID.
     *
     * @param issueFieldId id of the issue
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return boolean
     */
    boolean doesIssueExist(Integer issueFieldId, RestConnectionParams connectionParams);

    /**
     * Get the number of issues by using the jql count query.
     *
     * @param query
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return long
     * @throws IOException
     * @throws HttpRequestException 
     */
    long getIssueCountForJQL(String query, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Search for the number of issues using the Jira Expressions REST API.
     *
     * @param jql
     * @param jiraExpression
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return int
     * @throws IOException
     * @throws HttpRequestException 
     */
    int getIssueCountForJQLWithJiraExpression(String jql, String jiraExpression, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of the all the statuses for a next-gen project.
     *
     * @param boardId Agile Board ID
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<JiraStatusBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraStatusBean> getAllStatusesOfNextGenBoard(int boardId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get the type of a Jira agile board.
     *
     * @param boardId Agile Board ID
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return JiraBoardType
     * @throws IOException
     * @throws HttpRequestException 
     */
    JiraBoardType getTypeOfAgileBoard(int boardId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;    

    /**
     * Get the story points field id for the new Jira next-gen Agile Boards.
     *
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String null if not found
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getStoryPointsCustomFieldIdForNextGenProjects(RestConnectionParams connectionParams) throws IOException, HttpRequestException;        

    /**
     * Get a list of issue IDs from a filter that happened in the provided date interval.
     *
     * @param filterJql a JQL query to search for, null or empty to search for all issues.
     * @param fromDate from date
     * @param toDate to date
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param includeSubTasks flag to include sub tasks
     * @return List<Integer> with issue db IDs
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<Integer> getIssueIDsFromInterval(String filterJql, DateTime fromDate, DateTime toDate, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all backlog items.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param calculationField initial settings for calculations
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param issueIds all available ids in the filter
     * @return List<BacklogItemBean>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<BacklogItemBean> getBacklog(DataSourceInfoBean dataSource, List<Integer> issueIds, CalculationFieldBean calculationField, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get all backlog items that where resolved in the provided interval.
     *
     * @param dataSource DataSourceInfoBean with initial settings
     * @param fromDate from date
     * @param toDate to date
     * @param calculationField initial settings for calculations
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param issueIds all available ids in the filter
     * @return List<BacklogItemBean>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<BacklogItemBean> getBacklogItemsResolvedDuringDates(DataSourceInfoBean dataSource, DateTime fromDate, DateTime toDate, List<Integer> issueIds, CalculationFieldBean calculationField, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issue type names that are considered initiatives from the Jira Portfolio hierarchy.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<String> with the initiative issue type names
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<String> getInitiativeIssueTypesFromJiraPortfolioHierarchy(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Search for boards for Jira Cloud using the new API or Data Center.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param nameFilter board and project name filter
     * @param startAt previous page cloud post key
     * @return SearchAgileBoardBeanResult with existing boards
     * @throws HttpRequestException
     * @throws IOException
     */
    SearchAgileBoardBeanResult getBoardsForJiraCloud(RestConnectionParams connectionParams, String nameFilter, Integer startAt) throws HttpRequestException, IOException;

    /**
     * Get the name of a board on Jira cloud by ID.
     *
     * @param boardId ID of the selected board
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String null if not found
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getNameOfBoardById(Integer boardId, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get the type of a board on Jira cloud by ID.
     *
     * @param boardId ID of the selected board
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String null if not found
     * @throws IOException
     * @throws HttpRequestException 
     */
    String getTypeOfBoardById(Integer boardId, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get issues details from Kanban board
     *
     * @param boardId
     * @param calculationField settings for calculations
     * @param issueLinks a list of field ids that will be included in the result
     * @param includeSubTasks flag to return subtasks data
     * @param statuses
     * @param includeParents should we return parent tasks when "sub-tasks only" is selected
     * @param calculateLinks flag to return links data for returned items
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param includeBacklog if to return the Backlog or just the items from the active sprint
     * @param includeResolved if to return only resolved items with status changes in the 30 days
     * @param includeUnresolved if to return only unresolved items
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromKanbanBoard(int boardId, CalculationFieldBean calculationField, List<String> issueLinks, boolean includeSubTasks, List<JiraStatusBean> statuses, boolean includeParents, boolean calculateLinks, boolean includeBacklog, boolean includeResolved, boolean includeUnresolved, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues details from Scrum board
     *
     * @param boardId
     * @param issueLinks a list of field ids that will be included in the result
     * @param calculationField settings for calculations
     * @param includeSubTasks flag to return subtasks data
     * @param statuses a list of specific statuses to be included in the result
     * @param calculateLinks flag to return links data for returned items
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @param includeBacklog if to return the Backlog or just the items from the active sprint
     * @param includeParents should we return parent tasks when "sub-tasks only" is selected
     * @param includeResolved if to return only resolved items with status changes in the 30 days
     * @param includeUnresolved if to return only unresolved items
     * @param sprintId
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromScrumBoard(int boardId, int sprintId, CalculationFieldBean calculationField, List<String> issueLinks, boolean includeSubTasks, List<JiraStatusBean> statuses, boolean includeParents, boolean calculateLinks, boolean includeBacklog, boolean includeResolved, boolean includeUnresolved, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues details from Filter for the Wallboard gadget.
     *
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @param filterJql a JQL query to search for, null or empty to search for all issues.
     * @param calculateLinks flag to return links data for returned items
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param calculationField initial settings for calculations
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getIssueDetailsFromFilterForWallboardGadget(String filterJql, CalculationFieldBean calculationField, boolean calculateLinks, boolean includeSubTasks, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get issues summary info for a given set of issue IDs The number of issues
     * must not exceed 100. The *issueIds* field value must be encoded for the
     * URL.
     *
     * @param id issue ids
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return Map<String, String> with ids as keys and summaries as values
     * @throws IOException
     * @throws HttpRequestException
     */
    Map<String, String> getSummaryForListOfIssueKeys(List<String> id, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Search for projects on Jira by keys. The number of issues must not exceed
     * 100. The *issueIds* field value must be encoded for the URL.
     *
     * @param keys project keys to search for
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<Project>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<Project> getProjectsByKeys(List<String> keys, RestConnectionParams connectionParams, boolean getArchived) throws IOException, HttpRequestException;

    /**
     * Search for projects on Jira by keys. The number of issues must not exceed
     * 100. The *issueIds* field value must be encoded for the URL.
     *
     * @param ids project ids to search for
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return Map<String, String> with the ids as keys and the project keys as values
     * @throws IOException
     * @throws HttpRequestException
     */
    Map<String, String> getProjectKeysByIDsOnJiraCloud(List<String> ids, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Search for projects by part of their name or key
     *
     * @param namePattern
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @param limit number of records to return
     * @return List<Project>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<Project> searchProjectsByPattern(RestConnectionParams connectionParams, String namePattern, int limit) throws IOException, HttpRequestException;

    /**
     * Search for project versions by part of their name and project.
     *
     * @param projectKey built-in
     * @param namePattern
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @param limit number of items to return
     * @return List<VersionBean>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<VersionBean> searchProjectVersionsByPattern(String projectKey, String namePattern, int limit, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a version by id.
     *
     * @param id
     * @param connectionParams
     * @return
     * @throws IOException
     * @throws HttpRequestException
     */
    VersionBean getVersionById(String id, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a project match by id. The *id* field value must be encoded for the URL.
     *
     * @param id project id
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return Project with some fields
     * @throws IOException
     * @throws HttpRequestException
     */
    Project getProjectById(String id, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get an array list of JiraStatusBean based on provided status ids
     *
     * @param statusIds ids of the statuses
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @param includeAll
     * @return List<JiraStatusBean>
     * @throws IOException
     * @throws HttpRequestException
     */
    List<JiraStatusBean> getStatusesForWallboardGadget(List<String> statusIds, RestConnectionParams connectionParams, boolean includeAll) throws IOException, HttpRequestException;

    /**
     * Get issuesText summary info for a given set of issueText IDs The number of issues must not exceed 100. The *issueIds* field value must be encoded for the URL.
     *
     * @param key issue keys
     * @param fields issueText api fields
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String with issuesText bulk response
     * @throws IOException
     * @throws HttpRequestException
     */
    String getIssuesSummaryInfo(String key, String fields, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get issueText info. The *issueIds* field value must be encoded for the URL.
     *
     * @param key issue keys
     * @param fields issueText api fields
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return String with issueText json response
     * @throws IOException
     * @throws HttpRequestException
     */
    String getIssueSummaryInfo(String key, String fields, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Similar to method: getSprintsForSimpleBoard(int boardId, Integer startAt, Integer maxResults, RestConnectionParams connectionParams)
     * but is used to check a bunch of newly created boards which is why we expect no available sprints.
     *
     * @param boardIds ids of the newly created boards
     * @return List<Integer> with board ids that have active sprints in it
     * @throws HttpRequestException
     * @throws IOException
     */
    List<Integer> checkIfTheseSimpleBoardsHaveSprints(List<Integer> boardIds, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get a list of all available custom fields in the system.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraFieldBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraFieldBean> getAllCustomFields(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of all available custom fields in the system for the provided type ID.
     *
     * @param fieldIds
     * @param fieldTypes
     * @param fieldNames
     * @param getNavigable
     * @param getSearchable
     * @param getCustom
     * @param getSystem
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraFieldBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraFieldBean> getCustomFieldsByTypeOrId(RestConnectionParams connectionParams, List<String> fieldIds, Map<String, String> fieldTypes, List<String> fieldNames, boolean getSystem, boolean getCustom, boolean getNavigable, boolean getSearchable) throws IOException, HttpRequestException;
    
    /**
     * Extract statuses from a known list that have the same names with the *status*.
     *
     * @param statuses list with all available Jira statuses on the system - usually statuses that already mapped to the *Done* or *In Progress* status categories
     * @param takeNames flag to switch between take and skip when statuses have matching names
     * @param statusId the id to match for the names to map to other statuses
     * @param connectionParams Object with parameters for the connection to Jira REST API
     * @return List<JiraStatusBean> with the filtered values or null if none found
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<JiraStatusBean> extractStatusesThatHaveTheSameNameAsASpecifiedStatus(List<JiraStatusBean> statuses, boolean takeNames, Integer statusId, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get the Jira server timezone
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return DateTimeZone
     * @throws IOException
     * @throws HttpRequestException 
     */
    DateTimeZone getRemoteServerTimeZone(RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get the system priorities.
     *
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<JiraPriorityBean> with the priorities from the central Jira server.
     * @throws IOException
     */
    List<JiraPriorityBean> getJiraPriorities(RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Gets all epics for a specific agile board.
     *
     * @param boardId agile board id to get epics for
     * @param getDone
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<EpicInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<EpicInfoBean> getEpicsOfBoard(int boardId, boolean getDone, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Search for epics by name
     *
     * @param name search query
     * @param getDone
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<EpicInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<EpicInfoBean> searchEpics(String name, boolean getDone, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get epics by the provided keys.
     *
     * @param keys keys of the epics to fetch data for
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<EpicInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<EpicInfoBean> getEpicsByKeys(List<String> keys, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of projects only for the selected board id.
     *
     * @param boardId agile board id to get projects for
     * @param getAll
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<Project>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<Project> getProjectsOfBoard(int boardId, boolean getAll, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Get a list of removed from sprint issue ids using the green hopper API.
     * This call doesn't return results for more than half an hour in the past.
     *
     * @param boardId agile board id
     * @param sprintId sprint id to get the report for
     * @param sinceEpochTime period between now and the past to get the removals for
     * @param connectionParams Object with parameters for the connection to Jira
     * REST API
     * @return List<String> with the keys of the removed items
     */
    List<String> getIssueKeysThatWereRemovedFromSprintViaGreenHopperAPI(int sprintId, int boardId, Long sinceEpochTime, RestConnectionParams connectionParams) throws IOException;

    /**
     * Get parent issue details from missing keys from sprint.
     *
     * @param issueKeys keys of the items removed from the sprint
     * @param calculationField initial settings for calculations
     * @param filterJql JQL filter to apply to items
     * @return List<IssueInfoBean>
     * @throws IOException
     * @throws HttpRequestException 
     */
    List<IssueInfoBean> getParentIssueDetailsRemovedFromSprintWithSpecificKeys(List<String> issueKeys, String filterJql, CalculationFieldBean calculationField, RestConnectionParams connectionParams) throws IOException, HttpRequestException;

    /**
     * Double check the provided date using the user time zone.
     *
     * @param moment
     * @param connectionParams
     * @return datetime
     * @throws HttpRequestException
     * @throws IOException
     */
    DateTime updateDateToRemoteServerTimeZone(DateTime moment, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Validate the JQL syntax using the /jql/parse API
     *
     * @param jql
     * @param connectionParams
     * @return String JSON with the parsing results
     * @throws HttpRequestException
     * @throws IOException
     */
    String validateJQLQuery(String jql, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get the initial JQL autocomplete data without search URL parameters.
     *
     * @param connectionParams
     * @return String JSON with the parsing results
     * @throws HttpRequestException
     * @throws IOException
     */
    String getJqlAutocompleteInitialData(RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get suggested JQL values.
     *
     * @param connectionParams
     * @param fieldName chosen field name
     * @param fieldValue value typed for the field
     * @param predicateName chosen operation
     * @param predicateValue pattern to match
     * @return String JSON with the parsing results
     * @throws HttpRequestException
     * @throws IOException
     */
    String getJqlSuggestions(String fieldName, String fieldValue, String predicateName, String predicateValue, RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Check whether the current user is administrator of the current Jira account.
     *
     * @param connectionParams
     * @return true if admin/sysadmin
     * @throws HttpRequestException
     * @throws IOException
     */
    boolean isCurrentUserAdministrator(RestConnectionParams connectionParams) throws HttpRequestException, IOException;

    /**
     * Get the values of a given field for some issues.
     *
     * @param connectionParams
     * @param filterJql filter jql query for the search
     * @param fieldId selected field id to aggregate the values
     * @param includeSubTasks flag to return subtasks data for return parents
     * @param listener paginated read listener
     * @param dataProcessor a call back for the calculated field value
     * @param processingFormula describes the calculation mode to be used (SUM, COUNT, etc.)
     * @param includeParents should we return parent tasks when "sub-tasks only" is selected
     * @throws HttpRequestException 
     * @throws IOException
     */
    public void downloadFieldValueForItemsAndApplyFunction(RestConnectionParams connectionParams, String filterJql, String fieldId, boolean includeSubTasks, PaginatedReadListener listener, IFieldValuesResultsProcessor dataProcessor, FormulaType processingFormula, boolean includeParents) throws IOException, HttpRequestException;

    /**
     * Get results for one or more Jira expressions.
     *
     * @param connectionParams
     * @param filterJql JQL from filter
     * @param formula calculation mode to be used (SUM, COUNT, etc.)
     * @param isSatisfactionField flag for a satisfaction field
     * @param fieldId sum or count field
     * @param listener for smart pagination
     * @return ComputationResult with results for each expression in the request and any metadata stored with the evaluated values
     * @throws HttpRequestException while communicating with remote server
     * @throws IOException
     */
    ComputationResult aggregateUsingJiraExpressions(RestConnectionParams connectionParams, String filterJql, String fieldId, boolean isSatisfactionField, String formula, PaginatedReadListener listener) throws HttpRequestException, IOException;

    /**
     * Callback used by downloadFieldValueForItemsAndApplyFunction to receive the field values it
     * reads. A member interface is implicitly static, and in an interface it is also public, so
     * both modifiers are redundant.
     */
    public static interface IFieldValuesResultsProcessor
    {
        /**
         * The values and valuesValidity arrays are passed side by side, so an entry in values is
         * read together with the flag at the same index. numberItems is passed separately from the
         * array lengths.
         */
        void apply(double[] values, boolean[] valuesValidity, int numberItems);
    }   
}
