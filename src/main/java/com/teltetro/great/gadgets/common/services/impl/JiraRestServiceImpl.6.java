package com.teltetro.great.gadgets.common.services.impl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.Constants;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Ref;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.DataSourceInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.ParentInfoBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogEntryBean;
import com.teltetro.great.gadgets.common.ws.beans.WorklogFieldBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraRestServiceImpl implements JiraRestService {

    private static final Logger log = LoggerFactory.getLogger(JiraRestServiceImpl.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Override
    public String getIssuesFromFilterWithSpecificFieldsInCSVFormatForPivotTable(DataSourceInfoBean dataSourceInfoBean,
                                                                                String fieldsCSV, String usedFieldIDs, PaginatedReadListener listener,
                                                                                Map<String, String> fieldsDisplayModeMap, boolean isCloudEnvironment,
                                                                                boolean useJiraV2ApiWhenSearchingForIssues, boolean includeWorklogs,
                                                                                DateTime startDate, DateTime endDate, String filterByFieldId,
                                                                                RestConnectionParams params) throws Exception {

        List<String> listJQLsToSearch = new ArrayList<>();
        listJQLsToSearch.add(dataSourceInfoBean.buildBaseJQL(this, params));
        listJQLsToSearch.addAll(dataSourceInfoBean.getAdditionalJQLs());

        // add worklog date filter to each JQL if a date range is given
        if (startDate != null || endDate != null) {
            String worklogFilter = buildWorklogDateFilter(startDate, endDate);
            if (StringUtils.isNotBlank(worklogFilter)) {
                // Each query is wrapped in parentheses so the worklog condition applies to the
                // whole query. Without them it would bind only to the query's last OR clause.
                listJQLsToSearch.replaceAll(jql -> "(" + jql + ") AND " + worklogFilter);
            }
        }

        if (!StringUtils.isBlank(usedFieldIDs) && !StringUtils.isBlank(fieldsCSV)) {
            // "none", an empty string and null all mean no filter field. In that case no extra
            // column is added to the header or to the rows.
            boolean hasFilterBy = filterByFieldId != null && !filterByFieldId.equals("none") && !filterByFieldId.isEmpty();
            List<JiraFieldBean> allSupportedFieldsByPivotTableGadget = getCustomFieldsByTypeOrId(params,
                    Constants.supportedFieldTypesInPivotTableGadget, Constants.supportedFieldIdsInPivotTableGadget, new ArrayList<>(), false, true, true, false);

            Map<String, List<String>> mapFieldNamesAndIdsWithSameName = new HashMap<>();
            Map<String, String> mapFieldIdWithName = new HashMap<>();
            Map<String, String> mapFieldIdWithType = new HashMap<>();
            Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds = new HashMap<>();

            // This is copied into an ArrayList because "worklog" may be appended later. The list
            // returned by Arrays.asList has a fixed size.
            List<String> listFieldIds = new ArrayList<>(Arrays.asList(fieldsCSV.split(",")));
            Ref<String> epicLinkFieldId = new Ref<>();
            int multiValueFieldsDetected = 0;

            for (JiraFieldBean field : allSupportedFieldsByPivotTableGadget) {
                // The name is changed before it is stored in the name maps below. Every later
                // lookup by name therefore sees "parent" under its suffixed name.
                if (field.getId().equals("parent")) {
                    field.appendSuffixToName(" Epic");
                }
                if (field.getName().equals("Epic Link")) {
                    epicLinkFieldId.setRef(field.getId());
                }
                // At most one selected field may be multi-value. This counts non-Sprint,
                // non-sentiment "array" fields and Insight default-object "any" fields, but only
                // those that also appear in fieldsCSV. The second such field aborts the whole
                // request.
                if (((field.getType() != null && field.getType().equals("array") && !field.getName().equals("Sprint")
                        && !"com.atlassian.servicedesk.sentiment:sd-sentiment".equals(field.getSchemaCustom()))
                        || (field.getType() != null && field.getType().equals("any")
                        && "com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object".equals(field.getSchemaCustom())))
                        && listFieldIds.contains(field.getId())) {
                    multiValueFieldsDetected++;
                    if (multiValueFieldsDetected > 1) {
                        throw new Exception("More than one multi-value fields were detected in the gadget configuration. Please reconfigure the gadget and select only one field of type multi-value.");
                    }
                }
                mapFieldIdWithName.put(field.getId(), field.getName());

                String fieldType = field.getType();
                // On non-cloud instances, Team and Epic Link custom fields get the synthetic types
                // "team" and "epic_link" instead of their schema type.
                if (!isCloudEnvironment) {
                    if ("com.atlassian.teams:rm-teams-custom-field-team".equals(field.getSchemaCustom())) {
                        fieldType = "team";
                    } else if ("com.pyxis.greenhopper.jira:gh-epic-link".equals(field.getSchemaCustom())) {
                        fieldType = "epic_link";
                    }
                }
                // A field with no schema type is recorded with its id as its type.
                mapFieldIdWithType.put(field.getId(), fieldType != null ? fieldType : field.getId());

                // Builds a map from display name to every field id with that name. Duplicates
                // arise when projects define custom fields with equal names.
                List<String> value;
                if (mapFieldNamesAndIdsWithSameName.containsKey(field.getName())) {
                    value = mapFieldNamesAndIdsWithSameName.get(field.getName());
                    String id = field.getId();
                    value.add(id);
                }else {
                    value = new ArrayList<>();
                    value.add(field.getId());
                }
                mapFieldNamesAndIdsWithSameName.put(field.getName(), value);
            }

            List<String> listUsedFieldNames = new ArrayList<>();
            List<String> listUsedFieldIDs = Arrays.asList(usedFieldIDs.split(","));
            for (String usedFieldId : listUsedFieldIDs) {
                listUsedFieldNames.add(mapFieldIdWithName.get(usedFieldId));
            }
            ArrayList<String> fieldsIds = new ArrayList<>(); // IDs of fields to get values for
            StringBuilder fieldsCSVToRetrieve = new StringBuilder();
            for (String fieldId: listFieldIds) {
                // we want to:
                // 1. get a list of fields to put in the table
                // 2. create a list of csv-ed fields to search for
                // here we should make sure that every field with the same name in different projects is found

                if (fieldId.startsWith("customfield_")) {
                    // Custom fields are kept by name, not id. A custom field stays if any used
                    // field shares its display name, and then all ids with that name are fetched.
                    String fieldName = mapFieldIdWithName.get(fieldId);
                    if (!listUsedFieldNames.contains(fieldName))
                        continue;

                    // Fields with the same name in different projects are all requested. Their
                    // values end up in one per-name list in the converter below.
                    if (StringUtils.isNotBlank(fieldName) && mapFieldNamesAndIdsWithSameName.containsKey(fieldName)) {
                        // for fields with the same name in different projects
                        for (String id : mapFieldNamesAndIdsWithSameName.get(fieldName)) {
                            fieldsIds.add(id);
                            fieldsCSVToRetrieve.append(id).append(",");
                        }
                    } else {
                        fieldsIds.add(fieldId);
                        fieldsCSVToRetrieve.append(fieldId).append(",");
                    }
                } else {
                    if (!listUsedFieldIDs.contains(fieldId)) {
                        continue;
                    }

                    fieldsIds.add(fieldId);
                    // fieldsIds keeps the derived id, but the id sent to the search is the real
                    // field it is computed from. For example,
                    // "approvals_approvedcustomfield_10100" is requested as "customfield_10100",
                    // and "parent_l3_type" is requested as "parent". The same mapping is repeated
                    // for the filter field and inside the converter, so all three must be kept in
                    // step.
                    if (fieldId.equals("statusCategory")) {
                        fieldId = "status";
                    } else if (fieldId.equals("parent_of_epic")
                            || fieldId.equals("parent_l3") || fieldId.equals("parent_of_epic_type")
                            || fieldId.equals("parent_of_epic_due_date")
                            || fieldId.equals("parent_epic_due_date")
                            || fieldId.equals("parent_l3_type")
                            || fieldId.equals("parent_l3_due_date")
                    ) {
                        fieldId = "parent";
                    } else if (fieldId.equals("keyWithSummary")) {
                        fieldId = "summary";
                    } else if (fieldId.startsWith("approvals_approved")) {
                        fieldId = fieldId.replace("approvals_approved", "");
                    } else if (fieldId.startsWith("approvals_declined")) {
                        fieldId = fieldId.replace("approvals_declined", "");
                    } else if (fieldId.startsWith("approvals_pending")) {
                        fieldId = fieldId.replace("approvals_pending", "");
                    } else if (fieldId.startsWith("approval_status")) {
                        fieldId = fieldId.replace("approval_status", "");
                    }

                    fieldsCSVToRetrieve.append(fieldId).append(",");
                }
            }

            // Add worklogs to search if needed
            if (includeWorklogs) {
                fieldsCSVToRetrieve.append("worklog").append(",");
                fieldsIds.add("worklog");
                listFieldIds.add("worklog");
            }

            // The filter field is added only when it is not already retrieved. fieldsIds records
            // the original id, so the converter maps it back to its real field the same way.
            if (hasFilterBy && !fieldsIds.contains(filterByFieldId)) {
                String filterByFieldIdToRetrieve = filterByFieldId;
                if (filterByFieldId.equals("statusCategory")) {
                    filterByFieldIdToRetrieve = "status";
                } else if (filterByFieldId.equals("parent_of_epic")
                        || filterByFieldId.equals("parent_l3") || filterByFieldId.equals("parent_of_epic_type")
                        || filterByFieldId.equals("parent_of_epic_due_date")
                        || filterByFieldId.equals("parent_epic_due_date")
                        || filterByFieldId.equals("parent_l3_type")
                        || filterByFieldId.equals("parent_l3_due_date")
                ) {
                    filterByFieldIdToRetrieve = "parent";
                } else if (filterByFieldId.equals("keyWithSummary")) {
                    filterByFieldIdToRetrieve = "summary";
                } else if (filterByFieldId.startsWith("approvals_approved")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_approved", "");
                } else if (filterByFieldId.startsWith("approvals_declined")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_declined", "");
                } else if (filterByFieldId.startsWith("approvals_pending")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approvals_pending", "");
                } else if (filterByFieldId.startsWith("approval_status")) {
                    filterByFieldIdToRetrieve = filterByFieldId.replace("approval_status", "");
                }

                fieldsCSVToRetrieve.append(filterByFieldIdToRetrieve).append(",");
                fieldsIds.add(filterByFieldId);
            }

            // Drops the trailing comma left by the loops above. If no fields were collected, the
            // builder stays empty.
            if (fieldsCSVToRetrieve.length() > 0) {
                fieldsCSVToRetrieve.setLength(fieldsCSVToRetrieve.length() - 1);
            }

            // initialize csv output using StringBuilder
            StringBuilder issuesBuilder = new StringBuilder();
            // The header has three lines: field ids, field types and display names. Each line must
            // list columns in the same order as the data rows, that is the listFieldIds order,
            // then the five worklog columns, then the filter field.
            for (String currentFieldId: listFieldIds) {
                if (listUsedFieldIDs.contains(currentFieldId) && !currentFieldId.startsWith("worklog")) {
                    issuesBuilder.append(currentFieldId).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("worklogAuthor,worklogComment,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent");
            }
            // When worklogs or a filter column follow, the trailing comma is kept as their
            // separator. It is removed only when neither follows.
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                issuesBuilder.append(filterByFieldId);
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");
            for (String currentField: listFieldIds) {
                if (listUsedFieldIDs.contains(currentField) && !currentField.startsWith("worklog")) {
                    String fieldType = mapFieldIdWithType.get(currentField);
                    issuesBuilder.append(fieldType == null ? "" : fieldType).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("string,string,datetime,number,number");
            }
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                String filterByType = mapFieldIdWithType.get(filterByFieldId);
                // A filter field with no known type is declared as "string".
                issuesBuilder.append(filterByType == null ? "string" : filterByType);
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");
            for (String currentField: listFieldIds) {
                if (listUsedFieldIDs.contains(currentField) && !currentField.startsWith("worklog")) {
                    issuesBuilder.append(getFieldName(mapFieldIdWithName, currentField)).append(",");
                }
            }
            if (includeWorklogs) {
                issuesBuilder.append("Worklog Author,Worklog Comment,Worklog Date,Worklog Time Spent,Worklog Total");
            }
            if (hasFilterBy) {
                if (includeWorklogs) {
                    issuesBuilder.append(",");
                }
                issuesBuilder.append(getFieldName(mapFieldIdWithName, filterByFieldId));
            } else {
                // Remove trailing comma only if no worklogs and no filter field
                if (!includeWorklogs && issuesBuilder.length() > 0) {
                    issuesBuilder.setLength(issuesBuilder.length() - 1);
                }
            }
            issuesBuilder.append("\n");

            HashMap<String, String> mapEpicLinkIssueKeysFound = new HashMap<>();
            HashMap<String, String> mapParentTaskIssueKeysFound = new HashMap<>();
            HashMap<String, String> incompleteWorklogIssues = new HashMap<>(); // issue key -> base CSV line (without worklog fields)
            HashMap<String, String> issueKeyToFilterFieldValueMap = new HashMap<>(); // issue key -> filter field value
            String sprintFieldId = getSprintCustomFieldId(params);

            // Converts one page of search results into CSV rows appended to issuesBuilder. It
            // returns true for every page.
            JsonIssuesConverter<Object> pivotTableCSVLinesConverter = (results, jsonIssues) -> {
                for (int i = 0; i < jsonIssues.length(); i++) {
                    JSONObject issueInfo = jsonIssues.getJSONObject(i);

                    // first, let's find all the values inside the issue
                    JSONObject fieldsInfo = issueInfo.optJSONObject("fields", new JSONObject());

                    HashMap<String, List<String>> mapFieldNameWithValuesFound = new HashMap<>();
                    for (String currentField: fieldsIds) {
                        // Worklog columns are filled from the worklog entries, not from the issue
                        // fields.
                        if (currentField.startsWith("worklog")) continue; // skip worklog field processing

                        String fieldName = getFieldName(mapFieldIdWithName, currentField);
                        // Values are grouped by display name, not id. Same-named fields from
                        // different projects therefore accumulate into a single list, and only its
                        // first entry is written to the row.
                        List<String> listFieldValuesFound = mapFieldNameWithValuesFound.getOrDefault(fieldName, new ArrayList<>());
                        if (currentField.equals("key")) { // special case
                            listFieldValuesFound.add(issueInfo.getString("key"));
                        } else {
                            String fieldOfJsonObjectToRetrieve = currentField;
                            if (currentField.equals("statusCategory")) {
                                fieldOfJsonObjectToRetrieve = "status";
                            } else if (currentField.equals("parent_of_epic")
                                    || currentField.equals("parent_l3") || currentField.equals("parent_of_epic_type")
                            || currentField.equals("parent_of_epic_due_date")
                            || currentField.equals("parent_epic_due_date")
                            || currentField.equals("parent_l3_type")
                            || currentField.equals("parent_l3_due_date")
                            ) {
                                fieldOfJsonObjectToRetrieve = "parent";
                            } else if (currentField.equals("keyWithSummary")) {
                                fieldOfJsonObjectToRetrieve = "summary";
                            } else if (currentField.startsWith("approvals_approved")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_approved", "");
                            } else if (currentField.startsWith("approvals_declined")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_declined", "");
                            } else if (currentField.startsWith("approvals_pending")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approvals_pending", "");
                            } else if (currentField.startsWith("approval_status")) {
                                fieldOfJsonObjectToRetrieve = currentField.replace("approval_status", "");
                            }
                            Object fieldOfIssue = fieldsInfo.opt(fieldOfJsonObjectToRetrieve);
                            getTheValueForField(currentField, mapFieldIdWithType.get(currentField), listFieldValuesFound, epicLinkFieldId.getRef(),
                                    mapEpicLinkIssueKeysFound, mapParentTaskIssueKeysFound, fieldOfIssue, isCloudEnvironment, sprintFieldId, fieldName, mapAssetFieldWorkspacesWithObjectIds);
                        }

                        if (currentField.equals("keyWithSummary")) {
                            // Summaries are truncated to 64 characters. keyWithSummary rows become
                            // "KEY: summary", using the first collected value.
                            listFieldValuesFound.set(0, issueInfo.getString("key") +  ":" + " " + Util.truncateStringWithDotsAtTheEnd(listFieldValuesFound.get(0), 64));
                        } else if (currentField.equals("summary")) {
                            listFieldValuesFound.set(0, Util.truncateStringWithDotsAtTheEnd(listFieldValuesFound.get(0), 64));
                        }

                        mapFieldNameWithValuesFound.put(fieldName, listFieldValuesFound);
                    }

                    // then, process worklogs if needed using Jackson
                    ArrayList<WorklogEntryBean> worklogEntries = new ArrayList<>();
                    // Issues whose embedded worklog list is incomplete get no worklog rows here.
                    // Their base line and filter value are stored and expanded after all searches
                    // finish, from a separate fetch.
                    boolean hasIncompleteWorklogs = false;
                    if (includeWorklogs) {
                        // A worklog field that Jackson cannot parse is logged and treated as
                        // having no worklogs, so the issue still gets a row with empty worklog
                        // cells.
                        JSONObject worklogFieldObj = fieldsInfo.optJSONObject("worklog");
                        if (worklogFieldObj != null) {
                            try {
                                WorklogFieldBean worklogField = MAPPER.readValue(worklogFieldObj.toString(), WorklogFieldBean.class);
                                if (worklogField != null) {
                                    hasIncompleteWorklogs = worklogField.hasIncompleteWorklogs();
                                    if (!hasIncompleteWorklogs && worklogField.getWorklogs() != null) {
                                        worklogEntries.addAll(filterWorklogsByDateRange(worklogField.getWorklogs(), startDate, endDate, params));
                                    }
                                }
                            } catch (JsonProcessingException e) {
                                log.warn("Failed to parse worklog field with Jackson: {}", e.getMessage());
                            }
                        }
                    }

                    // then, we should build the csv output itself
                    StringBuilder baseLine = new StringBuilder();
                    for (String currentField: listFieldIds) {
                        if (!listUsedFieldIDs.contains(currentField) || currentField.startsWith("worklog")) continue;

                        String fieldName = getFieldName(mapFieldIdWithName, currentField);
                        List<String> fieldValues = mapFieldNameWithValuesFound.get(fieldName);
                        // A field whose name produced no value list emits no cell at all,
                        // including no comma. An empty list instead emits the field's empty-value
                        // marker.
                        if (fieldValues != null) {
                            // Empty fields get the field's empty value marker
                            if (fieldValues.isEmpty()) {
                                baseLine.append(JiraUtil.getEmptyValueStringForIssueField(currentField));
                            } else {
                                if (currentField.equals(epicLinkFieldId.getRef())) {
                                    // The Epic Link value is written as a placeholder holding the
                                    // issue key. After all searches it is replaced with "key:
                                    // summary" from one bulk lookup.
                                    baseLine.append("epicLink_").append(fieldValues.get(0)).append("_epicLink");
                                } else {
                                    // Commas inside a value are replaced with "=cm=" so they
                                    // cannot split the value into extra CSV columns. Every later
                                    // placeholder replacement escapes its replacement text the
                                    // same way.
                                    String value = fieldValues.get(0).replaceAll(",", "=cm=");
                                    baseLine.append(formatFieldValueInRequiredFormatIfAny(currentField, mapFieldIdWithType.get(currentField), value, fieldsDisplayModeMap.get(currentField), params));
                                }
                            }
                            baseLine.append(",");
                        }
                    }

                    // Extract filter field value once (for reuse with multiple worklogs or incomplete worklogs)
                    String filterByValue = "";
                    // The filter value is computed once per issue and reused on every worklog row.
                    // Worklog-based filter fields instead take their value per entry below.
                    if (hasFilterBy) {
                        String filterByFieldName = getFieldName(mapFieldIdWithName, filterByFieldId);
                        List<String> filterByFieldValues = mapFieldNameWithValuesFound.get(filterByFieldName);
                        if (filterByFieldValues != null && !filterByFieldValues.isEmpty()) {
                            String value = filterByFieldValues.get(0).replaceAll(",", "=cm=");
                            filterByValue = formatFieldValueInRequiredFormatIfAny(filterByFieldId, mapFieldIdWithType.get(filterByFieldId), value, fieldsDisplayModeMap.get(filterByFieldId), params);
                        } else {
                            // Mark as empty field
                            filterByValue = JiraUtil.getEmptyValueStringForIssueField(filterByFieldId);
                        }
                    }

                    // Defer incomplete worklog expansion for batch processing later
                    if (includeWorklogs) {
                        // The incomplete-worklog map is keyed by issue key. If the same issue is
                        // returned by two queries, the later base line replaces the earlier one.
                        if (hasIncompleteWorklogs) {
                            String issueKey = issueInfo.getString("key");
                            incompleteWorklogIssues.put(issueKey, baseLine.toString());
                            // Store the filter field value separately
                            issueKeyToFilterFieldValueMap.put(issueKey, filterByValue);
                        } else if (worklogEntries.isEmpty()) {
                            // Add empty row with 5 commas for empty worklog fields
                            StringBuilder line = new StringBuilder(baseLine);
                            // The base line already ends with a comma. Appending five more commas
                            // yields five empty worklog cells, followed by the slot for the filter
                            // value. For example, "A,B," becomes "A,B,,,,,," which is A, B, five
                            // empty cells and one last cell.
                            line.append(",,,,,");
                            if (hasFilterBy) {
                                // For worklog filter fields, always use empty marker when no worklogs exist
                                // For non-worklog filter fields, use actual field value
                                String valueToAppend = isWorklogField(filterByFieldId)
                                        ? JiraUtil.getEmptyValueStringForIssueField(filterByFieldId)
                                        : filterByValue;
                                line.append(valueToAppend);
                            } else if (line.length() > 0) {
                                line.setLength(line.length() - 1);
                            }
                            line.append("\n");
                            // Each line is passed through the multi-value expansion before it is
                            // appended, including empty-worklog lines.
                            issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                        } else {
                            // Create separate row for each worklog entry
                            for (WorklogEntryBean worklogEntry : worklogEntries) {
                                StringBuilder line = new StringBuilder(baseLine);
                                String formattedWorklogTotal = "";
                                if (listUsedFieldIDs.contains("worklogTotalTimeSpent")) {
                                    // The total is summed over all date-filtered entries of the
                                    // issue, and the same total is repeated on every worklog row.
                                    // A null time spent counts as 0.
                                    long worklogTotal = worklogEntries.stream()
                                            .mapToLong(w -> w.getTimeSpentSeconds() != null ? w.getTimeSpentSeconds() : 0L)
                                            .sum();
                                    formattedWorklogTotal = formatFieldValueInRequiredFormatIfAny("worklogTotalTimeSpent", "number",
                                            String.valueOf(worklogTotal), fieldsDisplayModeMap.get("worklogTotalTimeSpent"), params);
                                }
                                appendWorklogFieldsToCSVLine(line, worklogEntry, fieldsDisplayModeMap, formattedWorklogTotal, params);

                                // Add filterByFieldId value
                                // For worklog-related filter fields, use the current worklog entry's value
                                // For non-worklog filter fields, use the value from issue fields
                                if (hasFilterBy) {
                                    String valueToAppend = isWorklogField(filterByFieldId)
                                            ? getWorklogFieldValue(filterByFieldId, worklogEntry, fieldsDisplayModeMap, params)
                                            : filterByValue;
                                    // The filter value is prefixed with a comma here. The
                                    // no-worklog branches above append it directly, because their
                                    // line already ends with a comma.
                                    line.append(",").append(valueToAppend);
                                }

                                line.append("\n");
                                issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                            }
                        }
                    } else {
                        StringBuilder line = new StringBuilder(baseLine);
                        if (hasFilterBy) {
                            line.append(filterByValue);
                        } else if (line.length() > 0) {
                            // Remove trailing comma if no filter field
                            line.setLength(line.length() - 1);
                        }
                        line.append("\n");
                        issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                    }
                }
                return true;
            };

            for (String jqlToSearch: listJQLsToSearch) {
                // Each query is run separately with a page size of 1000, and every page goes
                // through the same converter. An issue matched by several queries is converted
                // once per match.
                searchForIssues(jqlToSearch, fieldsCSVToRetrieve.toString(), false, true,
                        1000, pivotTableCSVLinesConverter, useJiraV2ApiWhenSearchingForIssues, params);
            }

            // Batch fetch worklogs for issues with incomplete data
            if (includeWorklogs && !incompleteWorklogIssues.isEmpty()) {
                log.info("Fetching complete worklogs for {} issues with more than 20 worklogs", incompleteWorklogIssues.size());
                // If the bulk worklog fetch or its processing throws, the error is only logged.
                // Rows for the deferred issues are then not written, and the rest of the output is
                // still returned.
                try {
                    List<String> issueKeys = new ArrayList<>(incompleteWorklogIssues.keySet());
                    Map<String, List<WorklogEntryBean>> completeWorklogs = fetchCompleteWorklogsForIssues(issueKeys, useJiraV2ApiWhenSearchingForIssues, params);

                    // Process batch-fetched worklogs and add them to output
                    for (Map.Entry<String, String> entry : incompleteWorklogIssues.entrySet()) {
                        String issueKey = entry.getKey();
                        String baseLine = entry.getValue();
                        // Get the filter field value from the stored map
                        String filterValue = issueKeyToFilterFieldValueMap.get(issueKey);

                        // Complete worklogs are date-filtered the same way as embedded ones. An
                        // issue missing from the fetch result gets one row with empty worklog
                        // cells.
                        List<WorklogEntryBean> fetchedWorklogs = filterWorklogsByDateRange(
                                completeWorklogs.get(issueKey), startDate, endDate, params);

                        if (fetchedWorklogs == null || fetchedWorklogs.isEmpty()) {
                            // Add empty row with 5 commas for empty worklog fields
                            StringBuilder line = new StringBuilder(baseLine);
                            line.append(",,,,,");
                            if (hasFilterBy) {
                                // For worklog filter fields, always use empty marker when no worklogs exist
                                // For non-worklog filter fields, use filterValue from issue fields
                                String valueToAppend = isWorklogField(filterByFieldId)
                                        ? JiraUtil.getEmptyValueStringForIssueField(filterByFieldId)
                                        : filterValue;
                                line.append(valueToAppend);
                            } else if (line.length() > 0) {
                                line.setLength(line.length() - 1);
                            }
                            line.append("\n");
                            issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                        } else {
                            // Create separate row for each worklog entry
                            for (WorklogEntryBean worklogEntry : fetchedWorklogs) {
                                StringBuilder line = new StringBuilder(baseLine);
                                String formattedWorklogTotal = "";
                                if (listUsedFieldIDs.contains("worklogTotalTimeSpent")) {
                                    long worklogTotal = fetchedWorklogs.stream()
                                            .mapToLong(w -> w.getTimeSpentSeconds() != null ? w.getTimeSpentSeconds() : 0L)
                                            .sum();
                                    formattedWorklogTotal = formatFieldValueInRequiredFormatIfAny("worklogTotalTimeSpent", "number",
                                            String.valueOf(worklogTotal), fieldsDisplayModeMap.get("worklogTotalTimeSpent"), params);
                                }

                                appendWorklogFieldsToCSVLine(line, worklogEntry, fieldsDisplayModeMap, formattedWorklogTotal, params);

                                // Add filterByFieldId value
                                // For worklog-related filter fields, use the current worklog entry's value
                                // For non-worklog filter fields, use the value from issue fields
                                if (hasFilterBy) {
                                    String valueToAppend = isWorklogField(filterByFieldId)
                                            ? getWorklogFieldValue(filterByFieldId, worklogEntry, fieldsDisplayModeMap, params)
                                            : filterValue;
                                    line.append(",").append(valueToAppend);
                                }

                                line.append("\n");
                                issuesBuilder.append(Util.multiplyCSVLineIfHasMultiValueField(line.toString()));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to fetch complete worklogs: {}", e.getMessage(), e);
                }
            }

            // Remove trailing newline
            if (issuesBuilder.length() > 0) {
                // Removes the newline after the last row, so the result does not end with an empty
                // line.
                issuesBuilder.setLength(issuesBuilder.length() - 1);
            }

            String result = issuesBuilder.toString();

            // second, we need to handle all the special tags
            if (!mapEpicLinkIssueKeysFound.isEmpty()) {
                ArrayList<String> listOfIssueKeys = new ArrayList<>(mapEpicLinkIssueKeysFound.keySet());
                Map<String, String> localMapEpicLinkIssueKeysFound = getSummaryForListOfIssueKeys(listOfIssueKeys, params);
                for (Map.Entry<String, String> entry: localMapEpicLinkIssueKeysFound.entrySet()) {
                    String toReplace = "epicLink_" + entry.getKey() + "_epicLink";
                    String replaceWith = entry.getKey() + ": " + entry.getValue().replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);
                }
            }

            if (!mapParentTaskIssueKeysFound.isEmpty()) {
                boolean needsParentOfEpicDueDate = listFieldIds.contains("parent_of_epic_due_date");
                boolean needsParentEpicDueDate = listFieldIds.contains("parent_epic_due_date");
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFound.keySet());
                // Due dates are requested only if one of the due-date columns was selected.
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithSummary = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentOfEpicDueDate || needsParentEpicDueDate || needsParentL3DueDate, params);
                for (Map.Entry<String, ParentInfoBean> entry: mapParentTaskIssueKeysFoundWithSummary.entrySet()) {
                    String toReplace = "parentTask_" + entry.getKey() + "_parentTask";
                    String replaceWith = entry.getValue().getSummary().replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);

                    if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                        toReplace = "parentTaskType_" + entry.getKey() + "_parentTaskType";
                        replaceWith = entry.getValue().getType().replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentOfEpicDueDate) {
                        toReplace = "parentTaskDueDate_" + entry.getKey() + "_parentTaskDueDate";
                        replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentEpicDueDate) {
                        toReplace = "parentEpicDueDate_" + entry.getKey() + "_parentEpicDueDate";
                        replaceWith = formatResolvedParentDueDate("parent_epic_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentL3DueDate) {
                        toReplace = "parentTaskDueDateL3_" + entry.getKey() + "_parentTaskDueDateL3";
                        replaceWith = formatResolvedParentDueDate("parent_l3_due_date", entry.getValue().getDueDate(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }
                }

                // These placeholders are filled from the due date of the referenced issue itself.
                // Any placeholder still left afterwards becomes that column's empty-value marker.
                if (needsParentOfEpicDueDate || needsParentEpicDueDate || needsParentL3DueDate) {
                    Map<String, String> mapDirectDueDate = getDueDateForListOfIssueKeys(listOfIssueKeys, params);
                    for (Map.Entry<String, String> entry : mapDirectDueDate.entrySet()) {
                        if (needsParentOfEpicDueDate) {
                            String toReplace = "parentTaskDueDateDirect_" + entry.getKey() + "_parentTaskDueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentEpicDueDate) {
                            String toReplace = "parentEpicDueDateDirect_" + entry.getKey() + "_parentEpicDueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_epic_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentL3DueDate) {
                            String toReplace = "parentL3DueDateDirect_" + entry.getKey() + "_parentL3DueDateDirect";
                            String replaceWith = formatResolvedParentDueDate("parent_l3_due_date", entry.getValue(), fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }
                    }

                    if (needsParentOfEpicDueDate) {
                        result = result.replaceAll("parentTaskDueDateDirect_.*?_parentTaskDueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_due_date"));
                    }
                    if (needsParentEpicDueDate) {
                        result = result.replaceAll("parentEpicDueDateDirect_.*?_parentEpicDueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_epic_due_date"));
                    }
                    if (needsParentL3DueDate) {
                        result = result.replaceAll("parentL3DueDateDirect_.*?_parentL3DueDateDirect", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                    }
                }
            }

            // This starts as the parent keys collected by the converter and is replaced by the
            // result of the parent-key lookup. The level-3 step below starts from whatever this
            // holds.
            Map<String, String> mapParentTaskIssueKeysFoundWithUpdates = mapParentTaskIssueKeysFound;
            if ((listFieldIds.contains("parent_of_epic")
                    || listFieldIds.contains("parent_l3")
                    || listFieldIds.contains("parent_of_epic_due_date")
                    || listFieldIds.contains("parent_l3_due_date"))
                    && !mapParentTaskIssueKeysFoundWithUpdates.isEmpty()) {
                boolean needsParentOfEpicDueDate = listFieldIds.contains("parent_of_epic_due_date");
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFoundWithUpdates.keySet());
                // Maps each collected issue key to its parent key. The info lookup then runs on
                // those parent keys.
                mapParentTaskIssueKeysFoundWithUpdates = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentTaskIssueKeysFoundWithUpdates.values());
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithInfo = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentOfEpicDueDate || needsParentL3DueDate, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    String toReplace = "parentOfEpic_" + entry.getKey() + "_parentOfEpic";
                    String parentSummary = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getSummary();
                    String replaceWith = parentSummary.replaceAll(",", "=cm=");
                    result = result.replaceAll(toReplace, replaceWith);

                    if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                        toReplace = "parentOfEpicType_" + entry.getKey() + "_parentOfEpicType";
                        String parentType = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getType();
                        replaceWith = parentType.replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentOfEpicDueDate) {
                        toReplace = "parentOfEpicDueDate_" + entry.getKey() + "_parentOfEpicDueDate";
                        String parentDueDate = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getDueDate();
                        replaceWith = formatResolvedParentDueDate("parent_of_epic_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }

                    if (needsParentL3DueDate) {
                        toReplace = "parentOfEpicDueDateL3_" + entry.getKey() + "_parentOfEpicDueDateL3";
                        String parentDueDate = mapParentTaskIssueKeysFoundWithInfo.get(entry.getValue()).getDueDate();
                        replaceWith = formatResolvedParentDueDate("parent_l3_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                        result = result.replaceAll(toReplace, replaceWith);
                    }
                }
                // Placeholders for issues whose parent was not resolved are cleared with the
                // empty-value marker.
                result = result.replaceAll("parentOfEpic_.*?_parentOfEpic", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic"));

                if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                    result = result.replaceAll("parentOfEpicType_.*?_parentOfEpicType", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_type"));
                }
                if (needsParentOfEpicDueDate) {
                    result = result.replaceAll("parentOfEpicDueDate_.*?_parentOfEpicDueDate", JiraUtil.getEmptyValueStringForIssueField("parent_of_epic_due_date"));
                }
                if (needsParentL3DueDate) {
                    result = result.replaceAll("parentOfEpicDueDateL3_.*?_parentOfEpicDueDateL3", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                }
            }

            // Level 3 walks two hops from the keys above: first to a parent, then to that parent's
            // parent.
            if ((listFieldIds.contains("parent_l3")
                    || listFieldIds.contains("parent_l3_due_date"))
                    && !mapParentTaskIssueKeysFoundWithUpdates.isEmpty()) {
                boolean needsParentL3DueDate = listFieldIds.contains("parent_l3_due_date");
                List<String> listOfIssueKeys = new ArrayList<>(mapParentTaskIssueKeysFoundWithUpdates.keySet());
                mapParentTaskIssueKeysFoundWithUpdates = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentTaskIssueKeysFoundWithUpdates.values());
                Map<String, String> mapParentOfParentTaskIssueKeysFound = getParentKeysForListOfIssueKeys(listOfIssueKeys, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    // After this loop each entry maps a key straight to its grandparent key. The
                    // value is null when no grandparent was found.
                    entry.setValue(mapParentOfParentTaskIssueKeysFound.get(entry.getValue()));
                }
                listOfIssueKeys.clear();
                listOfIssueKeys.addAll(mapParentOfParentTaskIssueKeysFound.values());
                Map<String, ParentInfoBean> mapParentTaskIssueKeysFoundWithSummary = getParentInfoForListOfIssueKeys(listOfIssueKeys, needsParentL3DueDate, params);
                for (Map.Entry<String, String> entry: mapParentTaskIssueKeysFoundWithUpdates.entrySet()) {
                    String toReplace = "parentL3_" + entry.getKey() + "_parentL3";
                    // Keys without grandparent info keep their placeholders here. The catch-all
                    // patterns below replace those placeholders with empty markers.
                    if (mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()) != null) {
                        String parentSummary = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getSummary();
                        if (parentSummary != null) {
                            String replaceWith = parentSummary.replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                            toReplace = "parentL3Type_" + entry.getKey() + "_parentL3Type";
                            String parentType = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getType();
                            String replaceWith = parentType.replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }

                        if (needsParentL3DueDate) {
                            toReplace = "parentL3DueDate_" + entry.getKey() + "_parentL3DueDate";
                            String parentDueDate = mapParentTaskIssueKeysFoundWithSummary.get(entry.getValue()).getDueDate();
                            String replaceWith = formatResolvedParentDueDate("parent_l3_due_date", parentDueDate, fieldsDisplayModeMap, params).replaceAll(",", "=cm=");
                            result = result.replaceAll(toReplace, replaceWith);
                        }
                    }
                }
                result = result.replaceAll("parentL3_.*?_parentL3", JiraUtil.getEmptyValueStringForIssueField("parent_l3"));
                if (listFieldIds.contains("parent_of_epic_type") || listFieldIds.contains("parent_l3_type")) {
                    result = result.replaceAll("parentL3Type_.*?_parentL3Type", JiraUtil.getEmptyValueStringForIssueField("parent_l3_type"));
                }

                if (needsParentL3DueDate) {
                    result = result.replaceAll("parentL3DueDate_.*?_parentL3DueDate", JiraUtil.getEmptyValueStringForIssueField("parent_l3_due_date"));
                }
            }

            // Asset cells hold the object's global id followed by "_as". Each such token is
            // replaced with the object name from one bulk lookup.
            Map<String, String> mapAssetsInfo = getAssetObjectNamesInBulk(mapAssetFieldWorkspacesWithObjectIds, params);
            for (String globalId: mapAssetsInfo.keySet()) {
                result = result.replaceAll(globalId + "_as", mapAssetsInfo.get(globalId));
            }

            return result;
        } else {
            // With no used fields or no selected fields, no search is run and the result is an
            // empty string.
            return "";
        }
    }

    /**
     * Callback invoked for each page of a search. It receives the page's issues as a JSON array.
     */
    interface JsonIssuesConverter<T> {
        boolean convert(List<T> results, JSONArray jsonIssues);
    }

}
