/*
 * Builds the list of fields a gadget's configuration can offer, choosing the case by the integer
 * passed to setFieldTypesToRetrieve. Each case queries the Jira REST service with constant sets of
 * field types, IDs and custom schemas, or calls an Azure-specific method when running against
 * Azure. Some cases rewrite field IDs so they carry their type. The list stored by execute is what
 * getResult returns; an unknown selector leaves that list unchanged, which is null on a fresh
 * task.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.services.impl.AzureRestServiceImpl;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TaskGetAvailableFields extends TaskBase {
    private JiraRestService jiraRestService;
    private List<JiraFieldBean> resultList;
    /**
     * Selector values: 0 numeric fields, 1 pivot table, 2 time in status, 3 CFD, 4 the CFD sets
     * plus built-in status, issue type and project, 5 worklog statistics, 6 WBS.
     */
    private int fieldTypesToRetrieve = 0;

    @Override
    public String getTaskKey() {
        // The selector is part of the key, so each gadget kind gets its own cached field list.
        return (this.isCloudEnvironment() ? this.getRestConnectionParameters().getJiraBaseUrl() : "") + "|getFields|" + fieldTypesToRetrieve;
    }

    @Override
    public String getJiraBaseUrl() {
        return this.getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();
        result.setExecutionResult(this.resultList);
        return result;
    }

    @Override
    protected void execute() throws Throwable {
        switch (this.fieldTypesToRetrieve) {
            case 0: // number fields
                this.resultList = this.jiraRestService.getAvailableNumericFields(this.getRestConnectionParameters());
                break;
            case 1: // Pivot table gadget
                // This copies the shared constant map, so the removals below don't change it for
                // other tasks.
                HashMap<String, String> pivotFieldIds = new HashMap<>(Constants.supportedFieldIdsInPivotTableGadget);
                JiraDeploymentType deployment = this.jiraRestService.getJiraDeploymentType(this.getRestConnectionParameters());
                // Parent-hierarchy entries stay only when the service reports a cloud deployment.
                if (deployment != JiraDeploymentType.CLOUD) {
                    pivotFieldIds.remove("parent");
                    pivotFieldIds.remove("parent_of_epic");
                    pivotFieldIds.remove("parent_l3");
                    pivotFieldIds.remove("parent_of_epic_type");
                    pivotFieldIds.remove("parent_of_epic_due_date");
                    pivotFieldIds.remove("parent_epic_due_date");
                    pivotFieldIds.remove("parent_l3_type");
                    pivotFieldIds.remove("parent_l3_due_date");
                }
                // The Azure branch casts the service, so in Azure environments it must be an
                // AzureRestServiceImpl. This branch does not use the filtered ID map.
                if (this.isAzureEnvironment()) {
                    this.resultList = ((AzureRestServiceImpl) this.jiraRestService).getAzureAvailableFieldsForPivot(this.getRestConnectionParameters());
                } else {

                    this.resultList = this.jiraRestService.getCustomFieldsByTypeOrId(this.getRestConnectionParameters(),
                            Constants.supportedFieldTypesInPivotTableGadget,
                            pivotFieldIds,
                            new ArrayList<>(),
                            true,
                            true, true, false);
                }
                break;
            case 2: // Time in status gadget
                if (this.isAzureEnvironment()) {
                    this.resultList = ((AzureRestServiceImpl) this.jiraRestService).getAzureAvailableFieldsForTimeInStatus(this.getRestConnectionParameters());
                } else {
                    this.resultList = this.jiraRestService.getCustomFieldsByTypeOrId(
                            this.getRestConnectionParameters(), Constants.supportedFieldTypesInTimeInStatusGadget,
                            new HashMap<>(), Constants.supportedFieldCustomSchemaInInTimeInStatusGadget,
                            false, false, true, true);
                }
                break;
            case 3: // CFD Gadget
                this.resultList = this.jiraRestService.getCustomFieldsByTypeOrId(this.getRestConnectionParameters(),
                        Constants.supportedFieldTypesInCFDGadget, new HashMap<>(), Constants.supportedFieldCustomSchemaInCFDGadget
                        , true, false, false, true);
                // Each ID becomes id~_~type. For example, customfield_10020 of type number becomes
                // customfield_10020~_~number, so the type travels with the selected ID.
                this.resultList.forEach((JiraFieldBean field) -> field.setId(field.getId() + "~_~" + field.getType()));
                break;
            case 4:
                resultList = this.jiraRestService.getCustomFieldsByTypeOrId(this.getRestConnectionParameters(),
                        Constants.supportedFieldTypesInCFDGadget, new HashMap<>(), Constants.supportedFieldCustomSchemaInCFDGadget
                        , true, false, false, true);

                // Status and issue type are inserted at the front, labelled State and Work Item
                // Type on Azure. The list returned by the service must accept insertions.
                resultList.addAll(0,
                        Arrays.asList(
                                new JiraFieldBean("status", this.isAzureEnvironment() ? "State" :
                                        "Status", "status"),
                                new JiraFieldBean("issuetype", this.isAzureEnvironment() ? "Work Item Type" : "Issue Type", "issuetype")
                        ));

                // Project is appended at the end only outside Azure.
                if (!this.isAzureEnvironment()) {
                    resultList.add(
                            new JiraFieldBean("project", "Project", "project")
                    );
                }
                // This uses the same id~_~type suffix as case 3, but takes the type from
                // getEffectiveFieldType. For example, status becomes status~_~status.
                this.resultList.forEach((JiraFieldBean field) -> field.setId(field.getId() + "~_~" + getEffectiveFieldType(field)));
                break;
            case 5: // Worklog Statistics
                // Here Azure is detected through the connection's deployment type rather than
                // isAzureEnvironment. An Azure connection gets an empty field list.
                if (this.getRestConnectionParameters().getJiraDeploymentType().equals(com.teltetro.connect.base.rest.client.JiraDeploymentType.AZURE)){
                    this.resultList = new ArrayList<>();

                } else {
                    this.resultList = this.jiraRestService.getCustomFieldsByTypeOrId(this.getRestConnectionParameters(),
                            Constants.supportedFieldTypesInWorklogStatisticsGadget,
                            Constants.supportedFieldIdsInPivotTableGadget,
                            new ArrayList<>(),
                            true,
                            false, true,
                            false);
                }
                break;
            case 6: // WBS Gadget
                // Unlike case 1, the parent-hierarchy IDs are removed for every deployment, not
                // only for non-cloud ones.
                HashMap<String, String> wbsFieldIds = new HashMap<>(Constants.supportedFieldIdsInPivotTableGadget);

                wbsFieldIds.remove("parent");
                wbsFieldIds.remove("parent_of_epic");
                wbsFieldIds.remove("parent_l3");
                wbsFieldIds.remove("parent_of_epic_type");
                wbsFieldIds.remove("parent_of_epic_due_date");
                wbsFieldIds.remove("parent_epic_due_date");
                wbsFieldIds.remove("parent_l3_type");
                wbsFieldIds.remove("parent_l3_due_date");

                // The type list is copied so that removing sd-approvals leaves the shared constant
                // intact.
                ArrayList<String> wbsFieldTypes = new ArrayList<>(Constants.supportedFieldTypesInPivotTableGadget);
                wbsFieldTypes.remove("sd-approvals");

                if (this.isAzureEnvironment()) {
                    this.resultList = ((AzureRestServiceImpl) this.jiraRestService).getAzureAvailableFieldsForPivot(this.getRestConnectionParameters());
                } else {

                    this.resultList = this.jiraRestService.getCustomFieldsByTypeOrId(this.getRestConnectionParameters(),
                            wbsFieldTypes,
                        wbsFieldIds,
                        new ArrayList<>(),
                        true,
                        true, true, false);
                }
                break;
            default:
                break;
        }
    }

    public JiraRestService getJiraRestService() {
        return this.jiraRestService;
    }

    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setFieldTypesToRetrieve(int fieldTypesToRetrieve) {
        this.fieldTypesToRetrieve = fieldTypesToRetrieve;
    }

    /**
     * Service desk sentiment fields are reported with type sd-feedback; every other field keeps
     * the type it already has.
     */
    private static String getEffectiveFieldType(JiraFieldBean jiraFieldBean) {
        if ("com.atlassian.servicedesk.sentiment:sd-sentiment".equals(jiraFieldBean.getSchemaCustom())) {
            return "sd-feedback";
        }
        return jiraFieldBean.getType();
    }
}
