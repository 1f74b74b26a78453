/*
 * Builds the tree for a work-breakdown gadget from the issues of a configured data source, as a
 * flat list of ProjectStructuredInformations nodes where each node names its parent id, with "1"
 * and "2" used as the two top-level parent ids. The setters configure the task before execute
 * runs. execute picks a cloud or a server path; both read issues through
 * getIssueDataForWBSCalculation and store a WbsGadgetDataBean in executionResult, which getResult
 * hands back. In the linked-issue view, processLinkedIssues, addLinkedIssuesHierarchy and
 * processDeepLinkedIssues expand issue links into per-link-type folders up to linkedIssueDepth
 * levels, with optional web-link folders and field enrichment. In the hierarchical view, nodes are
 * placed by parent link, epic link and subtask parent, and status categories may then be pruned.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.SystemResourcesService;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.WsModuleGadgetServices;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.LinkedIssueWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.ProjectStructuredInformations;
import com.teltetro.great.gadgets.common.ws.beans.RemoteLinkWbsBean;
import com.teltetro.great.gadgets.common.ws.beans.WbsGadgetDataBean;
import com.teltetro.great.gadgets.common.ws.enums.DataSourceType;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;
import com.teltetro.great.gadgets.common.ws.enums.JiraIssueHierarchyLevel;
import com.teltetro.great.gadgets.common.ws.enums.JiraStatusCategory;
import com.teltetro.great.gadgets.common.ws.enums.WbsDisplayMode;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task's configuration lives in mutable fields set through the setters; the status flags, data
 * source, display mode and link and field settings feed getTaskKey as well as execution.
 */
public class TaskComputeWbs extends TaskBase {
	private static final Logger log = LoggerFactory.getLogger(TaskComputeWbs.class);

	/**
	 * Status category filters, all on by default. They decide which issues are read, which linked
	 * issues are kept and, in the hierarchical epic or initiative view, which nodes survive
	 * pruning.
	 */
	private boolean includeToDoStatusCategory = true;
    private boolean includeInProgressStatusCategory = true;
    private boolean includeDoneStatusCategory = true;
    private JiraRestService jiraRestService;
    private WsModuleGadgetServices parentModule;
    private DataSourceInfoBean dataSourceInfo;
    /**
     * Empty by default; a non-blank value is ANDed onto the data source's base JQL in
     * getIssueDataForWBSCalculation.
     */
    private String extraFilteringJQL = "";
    private WbsDisplayMode displayMode;
    /**
     * Comma-separated link-type keys of the form linkTypeId~_~i, ~_~o or ~_~io; null or blank
     * means every link type is shown.
     */
    private String selectedLinkTypes;
    /**
     * Number of link levels to expand. setLinkedIssueDepth keeps it within 1 to 5, and only values
     * above 1 trigger processDeepLinkedIssues.
     */
    private int linkedIssueDepth = 1;
    private String fieldsToDisplay;
    private boolean showWebLinks;
    /**
     * Derived from fieldsToDisplay by parseFieldsToDisplay and never set directly; both derived
     * fields stay empty when nothing was configured or when parsing failed.
     */
    private List<String> parsedFieldIds = Collections.emptyList();
    private Map<String, String> fieldIdToTypeMap = Collections.emptyMap();
    
    /**
     * Holds the tree built by execute and is null until a run completes. The atomic reference
     * makes the value written by the executing thread visible to whichever thread calls getResult.
     */
    private final AtomicReference<WbsGadgetDataBean> executionResult = new AtomicReference<WbsGadgetDataBean>();
    
    /**
     * Joins the inputs that shape the result into one pipe-separated string, so two tasks with
     * equal inputs yield equal keys. The Jira base URL leads only on cloud, which leaves an empty
     * first segment on server. The JQL, extra JQL, epic keys and initiative keys are folded into
     * an MD5 digest rather than embedded. A missing MD5 algorithm is rethrown unchecked because
     * the method cannot declare the checked exception.
     */
    @Override
    public String getTaskKey() {
        try {
        	return (this.isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + "|"
                 + dataSourceInfo.getType().toString() + '|'
                 + dataSourceInfo.getFilterId() + "||"
                 + includeToDoStatusCategory + "|"
                 + includeInProgressStatusCategory + "|"
                 + includeDoneStatusCategory + "|" 
                 + (displayMode != null ? displayMode.getKey() : "null") + "|"
                 + getRestConnectionParameters().getUserKey() + "|"
                 + Util.generateMD5HashForStrings(dataSourceInfo.getJqlString(), extraFilteringJQL, dataSourceInfo.getEpicKeys(), dataSourceInfo.getInitiativeKeys()) + "|"
                 + selectedLinkTypes + "|" + linkedIssueDepth + "|"
                 + fieldsToDisplay + "|" + showWebLinks;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getJiraBaseUrl() {
    	return getRestConnectionParameters().getJiraBaseUrl();
    }

    /**
     * Fills the base result and attaches the tree; before execute has finished, the attached value
     * is null.
     */
    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(executionResult.get());
        return result;
    }    
    
    @Override
    protected void execute() throws Throwable {
    	// The cloud and server paths differ. Server places hierarchy nodes by parent links, epic
    	// links and subtask parents; cloud places them by each issue's parent key and hierarchy
    	// level.
    	if(isCloudEnvironment()) {
    		this.executeOnCloud();
    	}
    	else {
    		this.executeOnServer();
    	}
    }
    
    /**
     * Server path. Any display mode other than HIERARCHICAL, null included, gets the linked-issue
     * view and returns early. Otherwise the hierarchy is built in passes: children of in-list
     * parents by parent link, top-level initiatives, other issues of initiative types, epics,
     * issues under their epic, and finally subtasks. The epic and story passes skip issues already
     * placed in the initiative passes.
     */
    protected void executeOnServer() throws Throwable {        	
    	setMessageForUser("Scheduled for processing...");
    	
    	List<JiraIssueWbsBean> listIssues = getIssueDataForWBSCalculation();
    	ArrayList<ProjectStructuredInformations> result = new ArrayList<ProjectStructuredInformations>();

    	if (displayMode != WbsDisplayMode.HIERARCHICAL) {
            ArrayList<ProjectStructuredInformations> allNodes = new ArrayList<ProjectStructuredInformations>();
            // Every issue becomes a node keyed by its unique id; processLinkedIssues decides its
            // parent and whether it is shown at all.
            for (JiraIssueWbsBean issue : listIssues) {
                allNodes.add(new ProjectStructuredInformations(issue.getUniqueId(), issue));
            }
            // processDeepLinkedIssues fills this map with the field values of issues it fetched,
            // so enrichment can reuse them instead of fetching again.
            HashMap<String, Map<String, String>> fetchedFieldValuesById = new HashMap<String, Map<String, String>>();
            processLinkedIssues(allNodes, result, fetchedFieldValuesById);
            // Enrichment runs only when extra fields were configured, because it may cost a bulk
            // fetch.
            if (!this.parsedFieldIds.isEmpty()) {
                enrichLinkedIssueBeans(result, fetchedFieldValuesById);
            }
            // Only issue nodes count toward the limit. Link-type and web-link folders start with
            // folder_ and web-link entries with weblink_, while linked_ nodes are counted. The
            // same issue reached through several links counts once per node. Exceeding the limit
            // aborts the run with the bracketed message key rather than returning a partial tree.
            long issueCount = result.stream().filter(n -> !n.getId().startsWith("folder_") && !n.getId().startsWith("weblink_")).count();
            if (issueCount > Constants.FILTER_MAX_NUMBER_OF_ISSUES_IN_WBS_LINKED_VIEW) {
                throw new RuntimeException("[wbs-linked-too-many-issues]");
            }
            String filterId = this.dataSourceInfo.getFilterId();
            // When the data source has no filter id, no request is made and the reported name is
            // null.
            String realFilterName = StringUtils.isNotBlank(filterId) ? jiraRestService.getNameOfFilterById(filterId, this.getRestConnectionParameters()) : null;
            this.executionResult.set(new WbsGadgetDataBean(result, realFilterName));
            return;
        }

    	// On SERVER the initiative issue types come from the portfolio hierarchy. On other
    	// deployment types the list starts empty and is later filled from the types of issues
    	// found acting as parents.
    	List<String> listInitiativeIssueTypes = new ArrayList<>();
        JiraDeploymentType deploymentType = jiraRestService.getJiraDeploymentType(this.getRestConnectionParameters());

        if (deploymentType.equals(JiraDeploymentType.SERVER)) {
            listInitiativeIssueTypes = jiraRestService.getInitiativeIssueTypesFromJiraPortfolioHierarchy(this.getRestConnectionParameters());
        }

        // Keyed by exact issue key; putIfAbsent keeps the first bean when a key repeats. The flag
        // records whether any issue carries a parent link.
        Map<String, JiraIssueWbsBean> mapIssuesByKey = new HashMap<>();
        boolean hasIssuesUnderInitiatives = false;

        for (JiraIssueWbsBean bean : listIssues) {
            mapIssuesByKey.putIfAbsent(bean.getKey(), bean);
            hasIssuesUnderInitiatives = hasIssuesUnderInitiatives || StringUtils.isNotBlank(bean.getParentLink());
        }

        Map<String, JiraIssueWbsBean> mapIssuesByKeyIgnoringCase;

        // The case-insensitive map is built only when some issue has a parent link, since only
        // parent-link lookups use it. A parent link "abc-7" then still finds the issue keyed
        // "ABC-7". Otherwise an empty map stands in.
        if (hasIssuesUnderInitiatives) {
            mapIssuesByKeyIgnoringCase = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (JiraIssueWbsBean bean : listIssues) {
                mapIssuesByKeyIgnoringCase.putIfAbsent(bean.getKey(), bean);
            }
        }
        else {
            mapIssuesByKeyIgnoringCase = Collections.emptyMap();
        }

        Map<String, JiraIssueWbsBean> mapParentInitiativeIds = new HashMap<>();
        Set<String> setIssuesUnderInitiatives = new HashSet<>();

    	// Attaches each issue with a parent link under that parent when the parent is in the list.
    	// A parent outside the list leaves the issue unplaced here, so later passes may still
    	// place it. Each parent found is remembered for the next loop.
    	for(JiraIssueWbsBean bean : listIssues) {
            log.debug("Processing issue: " + bean.getKey() + " " + bean.getParentLink());

            if (bean.getParentLink() != null && !bean.getParentLink().isEmpty()) {
                log.debug("Looking for parent link for: " + bean.getKey());

                JiraIssueWbsBean parentInitiative = mapIssuesByKeyIgnoringCase.get(bean.getParentLink());

                if (parentInitiative != null) {
                    result.add(new ProjectStructuredInformations(bean.getUniqueId(), parentInitiative.getUniqueId(), bean));
                    setIssuesUnderInitiatives.add(bean.getUniqueId());
                    mapParentInitiativeIds.put(parentInitiative.getUniqueId(), parentInitiative);
                }
            }
        }

        // Parents with no parent link of their own become top-level nodes under "1"; a parent with
        // its own parent link was already attached by the previous loop. On CLOUD, each parent's
        // issue type is also treated as an initiative type for the next loop.
        for(Map.Entry<String, JiraIssueWbsBean> entry :  mapParentInitiativeIds.entrySet()) {
            if (entry.getValue().getParentLink() == null || entry.getValue().getParentLink().isEmpty()) {
                result.add(new ProjectStructuredInformations(entry.getValue().getUniqueId(), "1", entry.getValue()));
                setIssuesUnderInitiatives.add(entry.getValue().getUniqueId());
            }
            if (deploymentType.equals(JiraDeploymentType.CLOUD) && !listInitiativeIssueTypes.contains(entry.getValue().getIssueTypeId())) {
                listInitiativeIssueTypes.add(entry.getValue().getIssueTypeId());
            }
        }

        // Places any remaining issue whose type id matches an initiative type, compared ignoring
        // case, under "1", even when it has no children. The break sits inside the add, so it
        // stops scanning types only after the issue is placed.
        for (JiraIssueWbsBean bean : listIssues) {
            for (String issueTypeId : listInitiativeIssueTypes) {
                if (issueTypeId.compareToIgnoreCase(bean.getIssueTypeId()) == 0) {
                    if (!setIssuesUnderInitiatives.contains(bean.getUniqueId())) {
                        result.add(new ProjectStructuredInformations(bean.getUniqueId(), "1", bean));
                        setIssuesUnderInitiatives.add(bean.getUniqueId());
                        break;
                    }
                }
            }
        }

        // Epic pass. An issue counts as an epic if its hierarchy level equals the epic level, its
        // type name is exactly "Epic", or it has an epic name; any one is enough. Epics not
        // already under an initiative go under "1".
        for(JiraIssueWbsBean bean : listIssues) {
            if (setIssuesUnderInitiatives.contains(bean.getUniqueId())) {
                log.debug("Found issue that is initiative: " + bean.getKey());
                continue;
            }

            if (bean.getHierarchyLevel() != JiraIssueHierarchyLevel.EPIC.getValue()
                    && !bean.getIssueTypeName().equals("Epic")
                    && !bean.hasEpicName()) {
                continue;
            }

            result.add(new ProjectStructuredInformations(bean.getUniqueId(), "1", bean));
        }

        // Story pass for non-epic, non-subtask issues not placed under an initiative. An issue
        // goes under its epic's node when its epic link names an issue in the list, using the
        // exact-case map, and under "2" otherwise. When the bean has a parent issue type name,
        // only issues with an epic link are placed here; without one they stay unplaced in this
        // pass.
        for(JiraIssueWbsBean bean : listIssues) {
        	if (setIssuesUnderInitiatives.contains(bean.getUniqueId())) {
        	    log.debug("Found another issue that is initiative: " + bean.getKey());
        	    continue;
        	}

            if (bean.getParentIssueTypeName() != null) {
                if (bean.getHierarchyLevel() != JiraIssueHierarchyLevel.EPIC.getValue()
                        && !bean.getIssueTypeName().equals("Epic")
                        && !bean.hasEpicName()
                        && !bean.isSubtask()
                        && bean.getEpicLinkKey() != null) {
                    JiraIssueWbsBean parentEpic = mapIssuesByKey.get(bean.getEpicLinkKey());

                    if (parentEpic != null) {
                        result.add(new ProjectStructuredInformations(bean.getUniqueId(), parentEpic.getUniqueId(), bean));
                    }
                    else {
                        result.add(new ProjectStructuredInformations(bean.getUniqueId(), "2", bean));
                    }
                }
            }
            else if (bean.getHierarchyLevel() != JiraIssueHierarchyLevel.EPIC.getValue()
                        && !bean.getIssueTypeName().equals("Epic")
                        && !bean.hasEpicName()
                        && !bean.isSubtask()) {
                    if (bean.getEpicLinkKey() != null) {
                        JiraIssueWbsBean parentEpic = mapIssuesByKey.get(bean.getEpicLinkKey());

                        if (parentEpic != null) {
                            result.add(new ProjectStructuredInformations(bean.getUniqueId(), parentEpic.getUniqueId(), bean));
                        }
                        else {
                            result.add(new ProjectStructuredInformations(bean.getUniqueId(), "2", bean));
                        }
                    }
                    else {
                        result.add(new ProjectStructuredInformations(bean.getUniqueId(), "2", bean));
                    }
            }
        }

        // Subtasks are added in a final pass, each pointing at the node id given by its parent id.
        for(JiraIssueWbsBean bean : listIssues) {
            if (bean.isSubtask()) {
                result.add(new ProjectStructuredInformations(bean.getUniqueId(), bean.getParentId(), bean));
            }
        }
                        
        String filterId = this.dataSourceInfo.getFilterId();
        String realFilterName = StringUtils.isNotBlank(filterId) ? jiraRestService.getNameOfFilterById(filterId, this.getRestConnectionParameters()) : null;
        
        // Pruning changes the list only for the hierarchical epic and initiative sources; in all
        // other cases the list passes through unchanged.
        this.executionResult.set(new WbsGadgetDataBean(pruneNodesInExcludedStatusCategories(result), realFilterName));
    }

    /**
     * Cloud path. Nodes are keyed by issue key in a LinkedHashMap, which keeps the read order and
     * lets parent keys resolve to node ids. A repeated key replaces the earlier node but keeps its
     * position.
     */
    protected void executeOnCloud() throws Throwable {
    	this.setIdErrorMessageAndParams("scheduled-for-processing-msg");

        List<JiraIssueWbsBean> listIssues = getIssueDataForWBSCalculation();
        LinkedHashMap<String, ProjectStructuredInformations> mapIssueNodes = new LinkedHashMap<>();

        for(JiraIssueWbsBean bean : listIssues) {
            mapIssueNodes.put(bean.getKey(), new ProjectStructuredInformations(bean.getUniqueId(), bean));
        }

        ArrayList<ProjectStructuredInformations> allNodes = new ArrayList<ProjectStructuredInformations>();

        // Only LINKED_ISSUES uses the linked view here, and every other mode, null included, takes
        // the parent-key tree below. On the server path, by contrast, only HIERARCHICAL builds the
        // tree.
        if (displayMode == WbsDisplayMode.LINKED_ISSUES) {
            HashMap<String, Map<String, String>> fetchedFieldValuesById = new HashMap<String, Map<String, String>>();
            processLinkedIssues(mapIssueNodes.values(), allNodes, fetchedFieldValuesById);
            if (!this.parsedFieldIds.isEmpty()) {
                enrichLinkedIssueBeans(allNodes, fetchedFieldValuesById);
            }
            long issueCount = allNodes.stream().filter(n -> !n.getId().startsWith("folder_") && !n.getId().startsWith("weblink_")).count();
            if (issueCount > Constants.FILTER_MAX_NUMBER_OF_ISSUES_IN_WBS_LINKED_VIEW) {
                throw new RuntimeException("[wbs-linked-too-many-issues]");
            }
        }
        else {
            // A node whose parent key names an issue in the list points at that issue's node id.
            // Otherwise it becomes top-level: a hierarchy level at or above the epic level goes
            // under "1" and lower levels go under "2". For example, a story whose epic was not
            // read lands under "2".
            for(ProjectStructuredInformations node : mapIssueNodes.values()) {
                String parent = node.getInformations().getParentKey();

                if (StringUtils.isNotBlank(parent) && mapIssueNodes.containsKey(parent)) {
                    node.setParentId(mapIssueNodes.get(parent).getId());
                }
                else {
                    Integer hierarchyLevel = node.getInformations().getHierarchyLevel();

                    if (hierarchyLevel >= JiraIssueHierarchyLevel.EPIC.getValue()) {
                        node.setParentId("1");
                    }
                    else {
                        node.setParentId("2");
                    }
                }
                allNodes.add(node);
            }
        }

        String filterId = this.dataSourceInfo.getFilterId();
        String realFilterName = StringUtils.isNotBlank(filterId) ? jiraRestService.getNameOfFilterById(filterId, this.getRestConnectionParameters()) : null;
        
        this.executionResult.set(new WbsGadgetDataBean(pruneNodesInExcludedStatusCategories(allNodes), realFilterName));
    }
    
    public JiraRestService getJiraRestService() {
        return jiraRestService;
    }

    public WsModuleGadgetServices getParentModule() {
        return parentModule;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }
    
    public void setParentModule(WsModuleGadgetServices parentModule) {
        this.parentModule = parentModule;
    }
    
    public void setSystemResourcesService(SystemResourcesService systemResourcesService) {
    }
    
    /**
     * Reads the issues for either path. The epic link, epic name and parent link field ids are
     * resolved first and passed on even when null, which is only logged. The extra JQL, the
     * full-category read for later pruning and the EPICS subtask top-up all happen here.
     */
    private List<JiraIssueWbsBean> getIssueDataForWBSCalculation() throws HttpRequestException, IOException {
        String epicLinkId = jiraRestService.getIdEpicLink(this.getRestConnectionParameters());
    	String epicNameId = jiraRestService.getIdEpicName(this.getRestConnectionParameters());
    	if(epicNameId == null) {
    		log.info("Could not determine id of the epic name in getIssueDataForWBSCalculation");
    	}
        String parentLinkId = jiraRestService.getIdParentLink(this.getRestConnectionParameters());
        if (parentLinkId == null) {
        	log.debug("Could not determine id of the Parent Link");
        }

        // With extra JQL, the query is rewritten in a copy. The base JQL, built with subtasks
        // included, is combined as "(base) AND (extra)", and the copy is switched to a JQL source.
        // For base "project = P OR project = Q" and extra "assignee = A", the parentheses keep the
        // OR from escaping the AND.
        DataSourceInfoBean effectiveDataSourceInfo = this.dataSourceInfo;
        if (StringUtils.isNotBlank(this.extraFilteringJQL)) {
            this.dataSourceInfo.setIncludeSubTasks(true);
            String baseJQL = this.dataSourceInfo.buildBaseJQLIncludingSelectedIssues(this.jiraRestService, this.getRestConnectionParameters());
            effectiveDataSourceInfo = new DataSourceInfoBean(this.dataSourceInfo);
            effectiveDataSourceInfo.setJqlString("(" + baseJQL + ") AND (" + this.extraFilteringJQL + ")");
            effectiveDataSourceInfo.setDataSourceType(DataSourceType.JQL);
        }
            
        // When status filtering happens after the tree is built, every category is read, so
        // excluded issues still bring in their descendants, which pruning then reattaches to a
        // retained ancestor. Otherwise only the selected categories are read.
        boolean readTheWholeSubtree = isStatusCategoryFilteredAfterBuildingTheTree();
        boolean readToDoStatusCategory = this.includeToDoStatusCategory || readTheWholeSubtree;
        boolean readInProgressStatusCategory = this.includeInProgressStatusCategory || readTheWholeSubtree;
        boolean readDoneStatusCategory = this.includeDoneStatusCategory || readTheWholeSubtree;
                
        List<JiraIssueWbsBean> listIssues = new ArrayList<JiraIssueWbsBean>(jiraRestService.getWbsValues(this.getRestConnectionParameters(), effectiveDataSourceInfo, readToDoStatusCategory, readInProgressStatusCategory, readDoneStatusCategory, epicLinkId, epicNameId, parentLinkId, this,
            this.displayMode == WbsDisplayMode.LINKED_ISSUES, getAdditionalJiraFieldIds(), this.parsedFieldIds, this.fieldIdToTypeMap));

        // For EPICS sources, the subtasks of every non-subtask issue read are fetched in a second
        // request. setKeysAlreadyProcessed.add returns false for a key already seen, so a subtask
        // already in the first result is not added twice. The check uses the original data source
        // type, even when extra JQL switched the effective one to JQL.
        if (this.dataSourceInfo.getType() == DataSourceType.EPICS) {
            List<String> listParentKeys = new ArrayList<String>();
            Set<String> setKeysAlreadyProcessed = new HashSet<String>();

            for(JiraIssueWbsBean issue : listIssues) {
                setKeysAlreadyProcessed.add(issue.getKey());
                if (!issue.isSubtask()) {
                    listParentKeys.add(issue.getKey());
                }
            }
            
            for(JiraIssueWbsBean subTask : jiraRestService.getWbsValuesForSubTasksByParentKeys(this.getRestConnectionParameters(), listParentKeys, readToDoStatusCategory, readInProgressStatusCategory, readDoneStatusCategory, epicLinkId, epicNameId, parentLinkId, this,
                    this.displayMode == WbsDisplayMode.LINKED_ISSUES, getAdditionalJiraFieldIds(), this.parsedFieldIds, this.fieldIdToTypeMap)) {
                if (setKeysAlreadyProcessed.add(subTask.getKey())) {
                    listIssues.add(subTask);                    
                }
            }            
        }
                
        return listIssues;
    }

    /**
     * True only for the HIERARCHICAL view over EPICS or INITIATIVES sources. In that case status
     * categories are read in full and filtered by pruneNodesInExcludedStatusCategories instead of
     * at query time.
     */
    private boolean isStatusCategoryFilteredAfterBuildingTheTree() {
        return (this.displayMode == WbsDisplayMode.HIERARCHICAL)
                && (this.dataSourceInfo.getType() == DataSourceType.EPICS || this.dataSourceInfo.getType() == DataSourceType.INITIATIVES);
    }
    
    /**
     * Removes from the flat list all nodes whose status category is excluded by the user
     * selections. A retained node whose parent was removed gets the nearest non-removed
     * ancestor as its parent instead.
     */
    private List<ProjectStructuredInformations> pruneNodesInExcludedStatusCategories(List<ProjectStructuredInformations> nodes) {
        if (!isStatusCategoryFilteredAfterBuildingTheTree()) {
            return nodes;
        }
        
        // The first pass records every node's parent and which nodes fail the status filter; the
        // second pass needs the whole map to walk past removed ancestors.
        Set<String> setExcludedNodeIds = new HashSet<String>();
        Map<String, String> mapParentIdByNodeId = new HashMap<String, String>();
        
        for (ProjectStructuredInformations node : nodes) {
            mapParentIdByNodeId.put(node.getId(), node.getParentId());
            if (!isInSelectedStatusCategory(node.getInformations())) {
                setExcludedNodeIds.add(node.getId());
            }
        }
        
        List<ProjectStructuredInformations> result = new ArrayList<ProjectStructuredInformations>(nodes.size() - setExcludedNodeIds.size());
        for (ProjectStructuredInformations node : nodes) {
            if (setExcludedNodeIds.contains(node.getId())) {
                continue;
            }
            
            // Climbs from the parent past each removed ancestor until it reaches a retained node
            // or an id that is not a removed node, such as a root. Example: A under "1" and C
            // under B are removed, while B under A and D under C are kept; D moves to B, and B
            // climbs past A to "1". The walk is capped at nodes.size() steps, so a cycle of
            // removed nodes cannot loop forever.
            String parentId = node.getParentId();
            boolean wasAnAncestorRemoved = false;
            int i = 0;
            while (i < nodes.size() && setExcludedNodeIds.contains(parentId)) {
                wasAnAncestorRemoved = true;
                parentId = mapParentIdByNodeId.get(parentId);
                i++;
            }            
            
            // A node whose removed ancestors led up to root "1" is placed under root "2" instead.
            if (wasAnAncestorRemoved && "1".equals(parentId)) {
                parentId = "2";
            }
            
            // Nodes are updated in place, so the nodes of the input list carry the new parents
            // too; in the example, B ends with parent "2" and D with parent B.
            node.setParentId(parentId);
            result.add(node);
        }
        
        return result;
    }
    
    /**
     * Null beans and status categories other than NEW, IN_PROGRESS and DONE are kept, so only a
     * recognised category whose flag is off excludes a node.
     */
    private boolean isInSelectedStatusCategory(JiraIssueWbsBean bean) {
        if (bean == null) {
            return true;
        }
        String category = bean.getStatusCategoryType();
        if (JiraStatusCategory.NEW.toString().equals(category)) {
            return this.includeToDoStatusCategory;
        }
        if (JiraStatusCategory.IN_PROGRESS.toString().equals(category)) {
            return this.includeInProgressStatusCategory;
        }
        if (JiraStatusCategory.DONE.toString().equals(category)) {
            return this.includeDoneStatusCategory;
        }
        return true;
    }
    
    /**
     * Builds the linked-issue view into allNodes. The output order is root issues, then depth-1
     * folders and linked issues, then web-link folders, then deeper levels, with each child
     * following its folder.
     */
    private void processLinkedIssues(Collection<ProjectStructuredInformations> listIssues,
                                     List<ProjectStructuredInformations> allNodes,
                                     Map<String, Map<String, String>> fetchedFieldValuesById) throws HttpRequestException, IOException {
        // A blank setting leaves the set empty, which lets every link type pass; otherwise each
        // comma-separated value is trimmed before use.
        Set<String> parsedSelectedLinkTypes;
        if (StringUtils.isNotBlank(this.selectedLinkTypes)) {
            parsedSelectedLinkTypes = new HashSet<>(Util.extractValuesFromCommaSeparatedStringByRemovingLeadingAndTrailingSpaces(this.selectedLinkTypes));
        } else {
            parsedSelectedLinkTypes = Collections.<String>emptySet();
        }

        // childIssueIds collects the unique ids of issues shown as depth-1 linked children and
        // later seeds the depth-2 fetch. issuesWithMatchedLinks holds the roots that gained at
        // least one linked child.
        HashSet<String> childIssueIds = new HashSet<String>();
        HashSet<String> issuesWithMatchedLinks = new HashSet<String>();
        ArrayList<ProjectStructuredInformations> hierarchyNodes = new ArrayList<ProjectStructuredInformations>();
        // Maps hierarchy node id -> set of unique IDs of issues on the path from root to this node.
        HashMap<String, Set<String>> nodeAncestors = new HashMap<String, Set<String>>();

        // Web links are fetched before roots are placed because, under a link-type filter, having
        // web links alone keeps a root visible.
        Map<String, List<RemoteLinkWbsBean>> webLinksByNodeId = fetchWebLinksForIssues(listIssues);

        // The first pass creates depth-1 folders and children for every root with links before any
        // root is placed, so the placement pass knows which roots are already shown as another
        // root's linked issue.
        for (ProjectStructuredInformations node : listIssues) {
            JiraIssueWbsBean issueBean = node.getInformations();
            List<LinkedIssueWbsBean> linkedIssues = issueBean.getLinkedIssues();
            if (linkedIssues != null && !linkedIssues.isEmpty()) {
                // Issues shown at depth 1 are ancestors of their linked issues.
                Set<String> ancestors = Set.of(issueBean.getUniqueId());
                Set<String> childIds = addLinkedIssuesHierarchy(node, hierarchyNodes, parsedSelectedLinkTypes, 1,
                        ancestors, nodeAncestors);
                if (!childIds.isEmpty()) {
                    issuesWithMatchedLinks.add(issueBean.getUniqueId());
                    childIds.forEach(id -> childIssueIds.add(id));
                }
            }
        }

        // Placement pass. With a link-type filter, a root goes under "1" only if it gained a
        // linked child or has web links; a root that only appears as another root's linked issue
        // is left out, and any other root is hidden. Without a filter, roots with neither issue
        // links nor web links go under "2" and the rest under "1", even when status filtering
        // removed all their linked issues.
        for (ProjectStructuredInformations node : listIssues) {
            JiraIssueWbsBean issueBean = node.getInformations();
            String issueId = issueBean.getUniqueId();
            List<LinkedIssueWbsBean> linkedIssues = issueBean.getLinkedIssues();
            boolean hasLinkedIssues = (linkedIssues != null && !linkedIssues.isEmpty());
            boolean hasWebLinks = webLinksByNodeId.containsKey(node.getId());

            if (!parsedSelectedLinkTypes.isEmpty()) {
                if (issuesWithMatchedLinks.contains(issueId)) {
                    node.setParentId("1");
                    allNodes.add(node);
                } else if (hasWebLinks) {
                    node.setParentId("1");
                    allNodes.add(node);
                } else if (childIssueIds.contains(issueId)) {
                    // Already added as a child of another node; skip to avoid duplicates
                } else {
                    // Excluded by the link-type filter; not displayed
                }
            } else if (!hasLinkedIssues && !hasWebLinks) {
                node.setParentId("2");
                allNodes.add(node);
            } else {
                node.setParentId("1");
                allNodes.add(node);
            }
        }

        // The depth-1 folders and linked nodes follow the roots they hang under.
        allNodes.addAll(hierarchyNodes);

        addWebLinksFolders(webLinksByNodeId, allNodes);

        // childIssueIds serves as the set of depth-1 issue ids whose own links are expanded at
        // depth 2.
        if (linkedIssueDepth > 1) {
            processDeepLinkedIssues(allNodes, hierarchyNodes, parsedSelectedLinkTypes, childIssueIds,
                    nodeAncestors, fetchedFieldValuesById);
        }
    }

    /**
     * Maps node id to remote links, only for issues that have at least one. One request is made
     * per issue, and an issue whose request fails is logged and left without web links instead of
     * failing the task. An empty map means the feature is off, not permitted, or there were no
     * issues.
     */
    private Map<String, List<RemoteLinkWbsBean>> fetchWebLinksForIssues(Collection<ProjectStructuredInformations> listIssues) {
        if (!this.showWebLinks || !isWebLinksFeatureAllowed() || listIssues == null || listIssues.isEmpty()) {
            return Collections.<String, List<RemoteLinkWbsBean>>emptyMap();
        }
        HashMap<String, List<RemoteLinkWbsBean>> webLinksByNodeId = new HashMap<String, List<RemoteLinkWbsBean>>();
        for (ProjectStructuredInformations node : listIssues) {
            JiraIssueWbsBean issueBean = node.getInformations();
            if (issueBean == null) {
                continue;
            }
            String issueKey = issueBean.getKey();
            if (StringUtils.isBlank(issueKey)) {
                continue;
            }
            try {
                List<RemoteLinkWbsBean> remoteLinks = this.jiraRestService.getRemoteLinks(this.getRestConnectionParameters(), issueKey);
                if (remoteLinks != null && !remoteLinks.isEmpty()) {
                    webLinksByNodeId.put(node.getId(), remoteLinks);
                }
            } catch (Exception e) {
                log.warn("Could not fetch web links for issue {}", issueKey, e);
            }
        }
        return webLinksByNodeId;
    }

    /**
     * Web links are never offered on cloud. On server, the base URL reported by serverInfo must
     * appear in the whitelist constant exactly as returned; if the lookup fails, the feature is
     * treated as off.
     */
    private boolean isWebLinksFeatureAllowed() {
        if (this.isCloudEnvironment()) {
            return false;
        }
        try {
            String baseUrl = this.jiraRestService.getServerInfoBaseUrl(this.getRestConnectionParameters());
            return baseUrl != null && Constants.listWhitelistedURLsForWbsWebLinks.contains(baseUrl);
        } catch (Exception e) {
            log.warn("Could not resolve serverInfo base URL for WBS web-links whitelist check", e);
            return false;
        }
    }

    /**
     * For each issue with web links, adds a "Web Links" folder under the issue's node and one
     * child per link in list order. For node id 10001 with two links, this gives
     * folder_weblinks_10001, then weblink_10001_0 and weblink_10001_1 under it. The issue-count
     * limit skips these prefixes.
     */
    private void addWebLinksFolders(Map<String, List<RemoteLinkWbsBean>> webLinksByNodeId,
                                    List<ProjectStructuredInformations> allNodes) {
        if (webLinksByNodeId.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<RemoteLinkWbsBean>> entry : webLinksByNodeId.entrySet()) {
            String issueNodeId = entry.getKey();
            List<RemoteLinkWbsBean> remoteLinks = entry.getValue();
            String folderId = "folder_weblinks_" + issueNodeId;
            allNodes.add(new ProjectStructuredInformations(folderId, issueNodeId,
                    new JiraIssueWbsBean("Web Links")));
            int index = 0;
            for (RemoteLinkWbsBean remoteLink : remoteLinks) {
                String childNodeId = "weblink_" + issueNodeId + "_" + index;
                allNodes.add(new ProjectStructuredInformations(childNodeId, folderId, remoteLink));
                index++;
            }
        }
    }

    /**
     * Creates folder and linked-issue nodes for the linked issues of the given node.
     *
     * @param issueNode           the issue node whose linked issues should be expanded
     * @param allNodes            output list to add newly created nodes
     * @param parsedSelectedLinkTypes selected link type keys (empty = show all)
     * @param depth               the depth of linked issues being added (1 = direct, 2 = second level, etc.)
     * @param ancestorIssueIds    IDs of issues on the path from the original root to this node (cycle detection)
     * @param nodeAncestors       output map: linked node id -> its ancestor issue IDs
     * @return set of linked issue IDs that were actually added as children
     */
    private Set<String> addLinkedIssuesHierarchy(ProjectStructuredInformations issueNode,
                                                  List<ProjectStructuredInformations> allNodes,
                                                  Set<String> parsedSelectedLinkTypes,
                                                  int depth,
                                                  Set<String> ancestorIssueIds,
                                                  Map<String, Set<String>> nodeAncestors) {
        JiraIssueWbsBean issueBean = issueNode.getInformations();
        List<LinkedIssueWbsBean> linkedIssues = issueBean.getLinkedIssues();

        if (linkedIssues == null || linkedIssues.isEmpty()) {
            return Collections.emptySet();
        }

        String issueNodeId = issueNode.getId();
        // Depth prefix avoids ID collisions between depth levels
        String depthPrefix = (depth > 1) ? "d" + depth + "_" : "";
        // Example: depth-1 node 10001 linking to issue 20002 gives the child linked_10001_20002.
        // At depth 2 the parent node id is that linked id, so a link to 30003 gives
        // linked_d2_linked_10001_20002_30003.
        String linkedPrefix = "linked_" + depthPrefix + issueNodeId + "_";
        String folderPrefix = "folder_" + depthPrefix + issueNodeId + "_";

        // Group linked issues by link type description
        TreeMap<String, List<LinkedIssueWbsBean>> linkedIssuesByType = new TreeMap<String, List<LinkedIssueWbsBean>>(String.CASE_INSENSITIVE_ORDER);

        // The case-insensitive TreeMap merges descriptions that differ only by case into one
        // folder, named by the first spelling seen, and orders the folders alphabetically ignoring
        // case.
        for (LinkedIssueWbsBean linkedIssue : linkedIssues) {
            String category = linkedIssue.getStatusCategoryType();

            // A linked issue in a category whose flag is off is dropped here, at every depth;
            // categories other than the three named always pass.
            if ((!this.includeToDoStatusCategory && category.equals(JiraStatusCategory.NEW.toString()))
                    || (!this.includeInProgressStatusCategory && category.equals(JiraStatusCategory.IN_PROGRESS.toString()))
                    || (!this.includeDoneStatusCategory && category.equals(JiraStatusCategory.DONE.toString()))) {
                continue;
            }

            String linkTypeDesc = linkedIssue.getLinkTypeDescription();

            // Each link type can be selected per direction. For link type id 10000 followed inward
            // the key is 10000~_~i, outward it is 10000~_~o, and 10000~_~io selects both
            // directions.
            if (!parsedSelectedLinkTypes.isEmpty()) {
                String sep = "~_~";
                String linkTypeId = linkedIssue.getLinkTypeId();
                String linkTypeKey = linkTypeId + sep + (linkedIssue.isInward() ? "i" : "o");
                String linkTypeKeyBoth = linkTypeId + sep + "io";

                if (!parsedSelectedLinkTypes.contains(linkTypeKey) && !parsedSelectedLinkTypes.contains(linkTypeKeyBoth)) {
                    continue;
                }
            }

            linkedIssuesByType.computeIfAbsent(linkTypeDesc, k -> new ArrayList<LinkedIssueWbsBean>()).add(linkedIssue);
        }

        HashSet<String> childIds = new HashSet<String>();

        // Create folder nodes for each link type and add linked issues as children
        for (Map.Entry<String, List<LinkedIssueWbsBean>> entry : linkedIssuesByType.entrySet()) {
            String linkTypeDesc = entry.getKey();
            List<LinkedIssueWbsBean> linkedIssuesOfType = entry.getValue();

            // The folder id is the folder prefix plus the description with every match of the
            // non-alphanumeric pattern replaced by an underscore; two descriptions that normalise
            // alike share an id.
            String normalizedDesc = Constants.NON_ALPHANUMERIC_PATTERN.matcher(linkTypeDesc).replaceAll("_");
            String folderId = folderPrefix + normalizedDesc;

            ProjectStructuredInformations folderNode =
                new ProjectStructuredInformations(folderId, issueNodeId, new JiraIssueWbsBean(linkTypeDesc));

            ArrayList<ProjectStructuredInformations> folderChildren = new ArrayList<ProjectStructuredInformations>();
            HashSet<String> seenIds = new HashSet<String>();

            // seenIds drops an issue linked twice with the same type description; the same issue
            // under two different types still appears in both folders.
            for (LinkedIssueWbsBean linkedIssue : linkedIssuesOfType) {
                if (!seenIds.add(linkedIssue.getUniqueId())) {
                    continue;
                }
                // Cycle guard: skip any issue already present in the ancestor chain
                if (ancestorIssueIds.contains(linkedIssue.getUniqueId())) {
                    continue;
                }
                // Each child records the ancestor set it was reached through, keyed by its node
                // id, so deeper levels can extend that set.
                String childNodeId = linkedPrefix + linkedIssue.getUniqueId();
                folderChildren.add(new ProjectStructuredInformations(childNodeId, folderId, linkedIssue));
                childIds.add(linkedIssue.getUniqueId());
                nodeAncestors.put(childNodeId, ancestorIssueIds);
            }

            // A folder is added only when at least one child survived the filters, so link types
            // left empty produce no node.
            if (!folderChildren.isEmpty()) {
                allNodes.add(folderNode);
                allNodes.addAll(folderChildren);
            }
        }

        // Holds the unique ids of all children added across folders; an empty result tells
        // processLinkedIssues that the root matched no link.
        return childIds;
    }

    /**
     * Iteratively fetches and expands linked issues for depths 2..linkedIssueDepth.
     *
     * For each level, it fetches the beans for all IDs discovered in the previous level,
     * finds their linked issues, and adds them as children of their respective parent nodes.
     *
     * @param allNodes            output list to add all newly created nodes
     * @param previousLevelNodes  the hierarchy nodes created at the previous level
     * @param parsedSelectedLinkTypes selected link type keys (empty = show all)
     * @param currentLevelIds     issue IDs whose linked issues need to be fetched
     * @param nodeAncestors       ancestor-set lookup for cycle detection
     * @param fetchedFieldValuesById output map: issue ID -> field values of the fetched issues
     */
    private void processDeepLinkedIssues(List<ProjectStructuredInformations> allNodes,
                                          List<ProjectStructuredInformations> previousLevelNodes,
                                          Set<String> parsedSelectedLinkTypes,
                                          Set<String> currentLevelIds,
                                          Map<String, Set<String>> nodeAncestors,
                                          Map<String, Map<String, String>> fetchedFieldValuesById) throws HttpRequestException, IOException {

        // prevNodes and currIds advance one level per iteration, and the loop stops early when a
        // level adds no nodes.
        List<ProjectStructuredInformations> prevNodes = previousLevelNodes;
        Set<String> currIds = currentLevelIds;
        // Cache of beans already fetched to avoid redundant API calls for shared issues
        HashMap<String, JiraIssueWbsBean> fetchedIssueCache = new HashMap<String, JiraIssueWbsBean>();

        // On each level, beans are fetched only for ids not yet cached, using the same status
        // flags, and their field values are recorded for later enrichment.
        for (int depth = 2; depth <= linkedIssueDepth; depth++) {
            HashSet<String> idsToFetch = new HashSet<String>();
            for (String id : currIds) {
                if (!fetchedIssueCache.containsKey(id)) {
                    idsToFetch.add(id);
                }
            }

            if (!idsToFetch.isEmpty()) {
                List<JiraIssueWbsBean> fetchedIssues = this.jiraRestService.getWbsValuesByIds(
                    this.getRestConnectionParameters(), idsToFetch,
                    this.includeToDoStatusCategory, this.includeInProgressStatusCategory, this.includeDoneStatusCategory, this,
                    getAdditionalJiraFieldIds(), this.parsedFieldIds, this.fieldIdToTypeMap);

                // Ids the fetch did not return stay out of the cache and are skipped below.
                for (JiraIssueWbsBean issue : fetchedIssues) {
                    fetchedIssueCache.put(issue.getUniqueId(), issue);
                    if (issue.getFieldValues() != null) {
                        fetchedFieldValuesById.put(issue.getUniqueId(), issue.getFieldValues());
                    }
                }
            }

            // Build map: issueUniqueId -> its hierarchy nodes from the previous level
            HashMap<String, List<ProjectStructuredInformations>> linkedNodesById = new HashMap<String, List<ProjectStructuredInformations>>();
            // seenNodeIds keeps a node id from being listed twice, and nodes without a bean or a
            // unique id are ignored. One issue may map to several nodes when it was reached
            // through different parents.
            HashSet<String> seenNodeIds = new HashSet<String>();
            for (ProjectStructuredInformations node : prevNodes) {
                if (node.getInformations() != null
                        && node.getInformations().getUniqueId() != null
                        && seenNodeIds.add(node.getId())) {
                    linkedNodesById.computeIfAbsent(node.getInformations().getUniqueId(), k -> new ArrayList<ProjectStructuredInformations>()).add(node);
                }
            }

            ArrayList<ProjectStructuredInformations> nextLevelNodes = new ArrayList<ProjectStructuredInformations>();
            HashSet<String> nextLevelIds = new HashSet<String>();

            // For each issue of this level and each node showing it, the fetched bean's links are
            // expanded under that node. The ancestor set is the node's recorded set plus the issue
            // itself, so an issue never reappears below itself. Example: root A links B, and B
            // links A and C. At depth 2, B's node has ancestors {A}, extended to {A, B}, so A is
            // skipped and only C is added.
            for (String issueId : currIds) {
                JiraIssueWbsBean fetchedIssue = fetchedIssueCache.get(issueId);
                if (fetchedIssue == null) {
                    continue;
                }
                List<LinkedIssueWbsBean> linkedIssues = fetchedIssue.getLinkedIssues();
                if (linkedIssues == null || linkedIssues.isEmpty()) {
                    continue;
                }
                List<ProjectStructuredInformations> parentNodes = linkedNodesById.get(issueId);
                if (parentNodes == null) {
                    continue;
                }
                for (ProjectStructuredInformations parentNode : parentNodes) {
                    // Build the ancestor set for the children that will be placed under parentNode
                    Set<String> parentAncestors = nodeAncestors.getOrDefault(parentNode.getId(), Collections.emptySet());
                    HashSet<String> expandedAncestors = new HashSet<String>(parentAncestors);
                    expandedAncestors.add(issueId);

                    // The wrapper reuses the existing node's id and parent, so the new folders
                    // point at the node already in the tree rather than at a duplicate.
                    ProjectStructuredInformations nodeWithLinks = new ProjectStructuredInformations(
                        parentNode.getId(), parentNode.getParentId(), fetchedIssue);

                    Set<String> childIds = addLinkedIssuesHierarchy(nodeWithLinks, nextLevelNodes,
                        parsedSelectedLinkTypes, depth, expandedAncestors, nodeAncestors);
                    nextLevelIds.addAll(childIds);
                }
            }

            if (nextLevelNodes.isEmpty()) {
                break;
            }

            // nextLevelIds may include issues already fetched at an earlier depth. The cache
            // avoids fetching them again, but their links are expanded again under the new nodes.
            allNodes.addAll(nextLevelNodes);
            prevNodes = nextLevelNodes;
            currIds = nextLevelIds;
        }
    }

    /**
     * Collects field values for all {@link LinkedIssueWbsBean} instances in the given
     * node list, using already fetched values where available and bulk-fetching the rest,
     * and writes the results back into each bean's {@code fieldValues} map.
     */
    private void enrichLinkedIssueBeans(List<ProjectStructuredInformations> allNodes,
                                         Map<String, Map<String, String>> fetchedFieldValuesById) throws HttpRequestException, IOException {
        // Only nodes whose bean is a LinkedIssueWbsBean are considered, and ids are collected once
        // even when an issue appears in several nodes.
        HashSet<String> linkedIssueIds = new HashSet<String>();
        for (ProjectStructuredInformations node : allNodes) {
            if (node.getInformations() instanceof LinkedIssueWbsBean) {
                String uid = node.getInformations().getUniqueId();
                if (uid != null) {
                    linkedIssueIds.add(uid);
                }
            }
        }
        if (linkedIssueIds.isEmpty()) {
            return;
        }

        // Values already fetched during deep expansion are reused; all remaining ids are fetched
        // in a single bulk call with the same status flags.
        HashMap<String, Map<String, String>> fieldValuesById = new HashMap<String, Map<String, String>>();
        HashSet<String> idsToFetch = new HashSet<String>();
        for (String uid : linkedIssueIds) {
            Map<String, String> cached = fetchedFieldValuesById.get(uid);
            if (cached != null) {
                fieldValuesById.put(uid, cached);
            } else {
                idsToFetch.add(uid);
            }
        }
        if (!idsToFetch.isEmpty()) {
            List<JiraIssueWbsBean> fetchedIssues = this.jiraRestService.getWbsValuesByIds(
                    this.getRestConnectionParameters(), idsToFetch,
                    this.includeToDoStatusCategory, this.includeInProgressStatusCategory, this.includeDoneStatusCategory,
                    this, getAdditionalJiraFieldIds(), this.parsedFieldIds, this.fieldIdToTypeMap);
            // An issue missing from the response, or returned without field values, keeps its bean
            // unchanged.
            for (JiraIssueWbsBean fetched : fetchedIssues) {
                if (fetched.getFieldValues() != null) {
                    fieldValuesById.put(fetched.getUniqueId(), fetched.getFieldValues());
                }
            }
        }

        // Every node for the same issue receives the same map instance.
        for (ProjectStructuredInformations node : allNodes) {
            if (node.getInformations() instanceof LinkedIssueWbsBean) {
                Map<String, String> fv = fieldValuesById.get(node.getInformations().getUniqueId());
                if (fv != null) {
                    node.getInformations().setFieldValues(fv);
                }
            }
        }
    }

    public void setIncludeToDoStatusCategory(boolean includeToDoStatusCategory) {
        this.includeToDoStatusCategory = includeToDoStatusCategory;
    }

    public void setIncludeInProgressStatusCategory(boolean includeInProgressStatusCategory) {
        this.includeInProgressStatusCategory = includeInProgressStatusCategory;
    }

    public void setIncludeDoneStatusCategory(boolean includeDoneStatusCategory) {
        this.includeDoneStatusCategory = includeDoneStatusCategory;
    }

	public void setDataSourceInfo(DataSourceInfoBean dataSourceInfo) {
		this.dataSourceInfo = dataSourceInfo;
	}

    public void setDisplayMode(WbsDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setExtraFilteringJQL(String extraFilteringJQL) {
        this.extraFilteringJQL = extraFilteringJQL;
    }

    public void setSelectedLinkTypes(String selectedLinkTypes) {
        this.selectedLinkTypes = selectedLinkTypes;
    }

    /**
     * Clamped to the range 1 to 5: 0 becomes 1, and 9 becomes 5.
     */
    public void setLinkedIssueDepth(int linkedIssueDepth) {
        this.linkedIssueDepth = Math.max(1, Math.min(5, linkedIssueDepth));
    }

    /**
     * Parsing happens here, so parsedFieldIds and fieldIdToTypeMap always match the last value
     * set.
     */
    public void setFieldsToDisplay(String fieldsToDisplay) {
        this.fieldsToDisplay = fieldsToDisplay;
        parseFieldsToDisplay();
    }

    public void setShowWebLinks(boolean showWebLinks) {
        this.showWebLinks = showWebLinks;
    }

    public List<String> getParsedFieldIds() {
        return this.parsedFieldIds;
    }

    public Map<String, String> getFieldIdToTypeMap() {
        return this.fieldIdToTypeMap;
    }

    /**
     * Accepts a JSON array whose items are either plain field ids or objects with an id and an
     * optional type. Example: ["summary", {"id":"customfield_1","type":"number"}] yields the ids
     * summary and customfield_1, with types string and number.
     */
    private void parseFieldsToDisplay() {
        if (StringUtils.isBlank(this.fieldsToDisplay)) {
            this.parsedFieldIds = Collections.emptyList();
            this.fieldIdToTypeMap = Collections.emptyMap();
            return;
        }
        try {
            JSONArray arr = new JSONArray(this.fieldsToDisplay);
            this.parsedFieldIds = new ArrayList<String>();
            this.fieldIdToTypeMap = new HashMap<String, String>();
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.get(i);
                // Items are either plain field ids or objects with id and type
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    // An object without a type defaults to string, and an object with a missing or
                    // empty id is skipped. Items of any other JSON type are ignored.
                    String id = obj.optString("id", "");
                    String type = obj.optString("type", "string");
                    if (!id.isEmpty()) {
                        this.parsedFieldIds.add(id);
                        this.fieldIdToTypeMap.put(id, type);
                    }
                } else if (item instanceof String) {
                    String id = (String) item;
                    this.parsedFieldIds.add(id);
                    this.fieldIdToTypeMap.put(id, "string");
                }
            }
        } catch (Exception e) {
            log.warn("Unable to parse fieldsToDisplay: " + this.fieldsToDisplay, e);
            this.parsedFieldIds = Collections.emptyList();
            this.fieldIdToTypeMap = Collections.emptyMap();
        }
    }

    /**
     * Returns the field IDs from parsedFieldIds other than issueKey, summary,
     * status and issueType.
     */
    List<String> getAdditionalJiraFieldIds() {
        // Builds a new list on each call, in parsedFieldIds order; for the ids summary,
        // customfield_1 and status, it returns only customfield_1.
        List<String> additional = new ArrayList<String>();
        for (String fieldId : this.parsedFieldIds) {
            switch (fieldId) {
                case "issueKey":
                case "summary":
                case "status":
                case "issueType":
                    break;
                default:
                    additional.add(fieldId);
            }
        }
        return additional;
    }
}
