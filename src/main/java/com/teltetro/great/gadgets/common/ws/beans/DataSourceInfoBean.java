/*
 * Holds the data source chosen in request parameters (a filter, board, sprint, raw JQL, epic or
 * initiative keys, or an Azure DevOps query or team) and turns it into query text. Setters fill
 * the fields. Then buildBaseJQL or buildBaseJQLIncludingSelectedIssues reads dataSourceType and
 * the fields that type uses. buildJQLsForSubTasksOfEpicChildren splits parent keys into batched
 * sub-task queries. The two Azure types fetch WIQL through the passed service instead of building
 * JQL, and a copy constructor lets callers derive a variant without altering the original bean.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.AzureRestServiceImpl;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean class for collecting and keeping information about data source passed in request params
 */
public class DataSourceInfoBean {
    /**
     * Selects the branch in both builders; it must be set before building, since a switch on a
     * null enum throws NullPointerException.
     */
    private DataSourceType dataSourceType;
    private String jqlString;
    private String filterId;
    private Integer boardId;
    private String teamId;         // For Azure DevOps teams
    private String queryId;        // For Azure DevOps shared queries
    private Integer sprintId;
    /**
     * Only the SPRINT case reads it, passing it through JiraUtil to get the field in the form JQL
     * accepts.
     */
    private String sprintCustomFieldId;
    private String epicKeys;  // comma separated keys
    private String initiativeKeys;  // Comma-separated initiative keys for portfolio children JQL
    /**
     * When false, every JQL-producing case of buildBaseJQL appends a standard-issue-type clause;
     * the Azure cases and the EPICS and INITIATIVES branches of
     * buildBaseJQLIncludingSelectedIssues never append it.
     */
    private boolean includeSubTasks = false;
    /**
     * Starts as an empty list; the copy constructor puts its elements into a new list, so adding
     * to a copy's list leaves the source bean's list unchanged.
     */
    private List<String> additionalJQLs = new ArrayList<>();
    /**
     * Derived flag written only by setJqlString and the copy constructor, so it matches jqlString
     * as long as jqlString is set through the setter.
     */
    private boolean isJQLSpecificToCurrentUser=false;

    private static final Logger log = LoggerFactory.getLogger(DataSourceInfoBean.class);

    public DataSourceType getType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getFilterId() {
        return filterId;
    }

    public Integer getBoardId() {
        return boardId;
    }

    public String getJqlString() {
        return jqlString;
    }

    public boolean getIncludeSubTasks() {
        return includeSubTasks;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public void setBoardId(Integer boardId) { this.boardId = boardId; }

    public void setIncludeSubTasks(boolean includeSubTasks) { this.includeSubTasks = includeSubTasks; }

    public void setTeamId(String teamId) { this.teamId = teamId; }

    public void setQueryId(String queryId) { this.queryId = queryId; }

    public Integer getSprintId() {
        return sprintId;
    }

    public void setSprintId(Integer sprintId) {
        this.sprintId = sprintId;
    }

    public String getSprintCustomFieldId() {
        return sprintCustomFieldId;
    }

    public void setSprintCustomFieldId(String sprintCustomFieldId) {
        this.sprintCustomFieldId = sprintCustomFieldId;
    }

    public String getEpicKeys() {
        return epicKeys;
    }

    public void setEpicKeys(String epicKeys) {
        this.epicKeys = epicKeys;
    }

    public String getInitiativeKeys() {
        return initiativeKeys;
    }

    public void setInitiativeKeys(String initiativeKeys) {
        this.initiativeKeys = initiativeKeys;
    }

    public List<String> getAdditionalJQLs() {
        return additionalJQLs;
    }

    public void setAdditionalJQLs(List<String> additionalJQLs) {
        this.additionalJQLs = additionalJQLs;
    }

    public void setJqlString(String jqlString) {
        this.jqlString = jqlString;
        // The check ignores case: "assignee = currentUser()" sets the flag true, and a blank or
        // null string sets it false without calling toLowerCase.
        this.isJQLSpecificToCurrentUser = StringUtils.isNotBlank(this.jqlString) &&
                                          this.jqlString.toLowerCase().contains("currentuser()");
    }

    /**
     * Method builds base JQL representing data source. Additional JQL-filtering criteria can be added to this JQL
     */
    public String buildBaseJQL(JiraRestService jiraRestService, RestConnectionParams params) {

        String result = "";

        switch ( dataSourceType ) {

            case BOARD :
            case FILTER:

                // Numeric ids go unquoted and anything else is single-quoted, so "10100" gives
                // filter=10100 and "My Filter" gives filter='My Filter'. BOARD shares this case,
                // so a board source is built from filterId, not boardId.
                result = StringUtils.isNumeric(filterId)? "filter="+filterId: "filter='" + filterId + "'";
                break;

            case SPRINT :

                // Example: filterId "10100" and sprintId 42 give "(filter=10100) AND <sprint field
                // as JiraUtil formats it> = 42", followed by the issue-type clause below unless
                // includeSubTasks is true.
                result = "("
                             +
                         (StringUtils.isNumeric(filterId)? "filter="+filterId: "filter='" + filterId + "'")
                             +
                         ") AND "
                             +
                         JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL(sprintCustomFieldId)
                             +
                         " = "
                             +
                         sprintId;
                break;

            case JQL :

                // The parentheses keep an OR inside the user's JQL from binding with the AND
                // clause appended below.
                result = "( "+ jqlString +" ) ";
                break;

            case EPICS:
                result = "parent in ("+ epicKeys +")";
                break;

            case INITIATIVES:
                result = buildPortfolioChildrenOfInitiativesJQL();
                break;

            case AZURE_QUERY :
                // For Azure DevOps shared queries, get the WIQL and use it as JQL
                if (jiraRestService instanceof AzureRestServiceImpl) {
                    try {
                        result = ((AzureRestServiceImpl) jiraRestService).getWiqlByQueryId(queryId, params);
                    } catch (Exception e) {
                        // Every failure, whatever its cause, is reported as this permission
                        // message carrying the query id; the caught exception is not attached as
                        // the cause.
                        throw new RuntimeException("Access Denied: The current account does not have permission to view data for this Azure DevOps shared query. Please check your project permissions. (Query ID: " + queryId + ")");
                    }
                }
                // Returning here means the JQL issue-type clause below is never added to WIQL.
                return result;  // return immediately

            case AZURE_TEAM :
                // For Azure DevOps teams, get the WIQL and use it as JQL
                if (jiraRestService instanceof AzureRestServiceImpl) {
                    try {
                        result = ((AzureRestServiceImpl) jiraRestService).getWiqlByTeamId(teamId, params);
                    } catch (Exception e) {
                        throw new RuntimeException("Access Denied: The current account does not have permission to view data for this Azure DevOps board. Please check your project permissions. (Team ID: " + teamId + ")");
                    }
                }
                return result;  // return immediately
        }

        // Reached by every non-Azure case. Example: EPICS with "E-1,E-2" and includeSubTasks false
        // gives "parent in (E-1,E-2) AND issuetype IN standardIssueTypes()".
        if (!includeSubTasks) {
            result += " AND issuetype IN standardIssueTypes()";
        }

        return result;
    }

    /**
     * Builds one portfolioChildIssuesOf term per key in the list Util extracts from
     * initiativeKeys, joins them with OR and wraps them in parentheses. For example, "I-1,I-2"
     * gives (key in portfolioChildIssuesOf("I-1") OR key in portfolioChildIssuesOf("I-2")).
     */
    private String buildPortfolioChildrenOfInitiativesJQL() {

        List<String> keys = Util.extractValuesFromCommaSeparatedStringByRemovingLeadingAndTrailingSpaces(initiativeKeys );

        return "(" + keys.stream()
                            .map(key -> "key in portfolioChildIssuesOf(\"" + key + "\")")
                            .collect(Collectors.joining(" OR ")) + ")" ;
    }

    /**
     * Splits the parent keys into chunks of 50 and returns one sub-task query per chunk. Each
     * query is ANDed, in parentheses, with extraFilteringJQL when that is not blank. Example: 120
     * keys give three queries covering keys 0–49, 50–99 and 100–119.
     */
    public List<String> buildJQLsForSubTasksOfEpicChildren(List<String> listEpicChildrenKeys, String extraFilteringJQL){
        List<String> listJQLs = new ArrayList<>();

        // The bound uses <=, so the loop runs size/50+1 times. With exactly 100 keys the third
        // pass collects nothing, and with an empty list the only pass is empty.
        for (int currentChunk=0; currentChunk <= listEpicChildrenKeys.size()/50; currentChunk++){
            List<String> chunkOfParentKeys = new ArrayList<>();

            for (int i=currentChunk*50; i < listEpicChildrenKeys.size() && i < (currentChunk+1)*50; i++){
                chunkOfParentKeys.add(listEpicChildrenKeys.get(i));
            }


            // Skipping empty chunks keeps the extra pass from emitting a "parent IN ()" query, so
            // an empty key list returns an empty list.
            if (!chunkOfParentKeys.isEmpty()){
                String jql =  "parent IN ("+Util.getListElementsSeparatedByComma(chunkOfParentKeys)+") AND " +
                        "issuetype IN subtaskIssueTypes()"
                ;

                if (StringUtils.isNotBlank(extraFilteringJQL)){
                    jql = "("+jql+") AND ("+extraFilteringJQL+")";
                }

                listJQLs.add(jql);
            }

        }
        return listJQLs;
    }

    /*
    Method  - for EPICS and INITIATIVES - returns JQL that hits EPIC/INITIATIVES itself AND their children (Standard issues)
    for all other - replicates functionality of buildBaseJQL
     */
    public String buildBaseJQLIncludingSelectedIssues(JiraRestService jiraRestService, RestConnectionParams params) {
        // EPICS and INITIATIVES match the selected issues themselves as well as their children,
        // and they return without the issue-type clause that buildBaseJQL appends. Every other
        // type, Azure included, goes through buildBaseJQL unchanged.
        switch ( dataSourceType ) {

            case EPICS:
                // Example: epicKeys "E-1,E-2" gives (key in (E-1,E-2) OR parent in (E-1,E-2)).
                return "(key in (" + epicKeys + ") OR parent in (" + epicKeys + "))";

            case INITIATIVES:
                return "(key in (" + initiativeKeys + ") OR "+buildPortfolioChildrenOfInitiativesJQL()+")";

            default:
                return buildBaseJQL(jiraRestService, params);
        }
    }

    /**
     * Copies every field; the current-user flag is copied as it stands rather than recomputed from
     * jqlString.
     */
    public DataSourceInfoBean(DataSourceInfoBean bean) {
        this.dataSourceType             = bean.dataSourceType;
        this.jqlString                  = bean.jqlString;
        this.filterId                   = bean.filterId;
        this.boardId                    = bean.boardId;
        this.teamId                     = bean.teamId;
        this.queryId                    = bean.queryId;
        this.sprintId                   = bean.sprintId;
        this.sprintCustomFieldId        = bean.sprintCustomFieldId;
        this.epicKeys                   = bean.epicKeys;
        this.initiativeKeys             = bean.initiativeKeys;
        this.includeSubTasks            = bean.includeSubTasks;
        this.additionalJQLs             = new ArrayList<>(bean.additionalJQLs);
        this.isJQLSpecificToCurrentUser = bean.isJQLSpecificToCurrentUser;
    }

    /**
     * True only for the two types whose base query is WIQL fetched from Azure DevOps rather than
     * JQL built locally.
     */
    public boolean isAzureDataSource(){
        return dataSourceType == DataSourceType.AZURE_QUERY || dataSourceType == DataSourceType.AZURE_TEAM;
    }

    public DataSourceInfoBean() {
    }

    public boolean isJQLSpecificToCurrentUser() {
        return isJQLSpecificToCurrentUser;
    }
}
