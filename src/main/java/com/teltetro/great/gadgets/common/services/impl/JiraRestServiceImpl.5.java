package com.teltetro.great.gadgets.common.services.impl;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.beans.WorklogEntryBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraRestServiceImpl implements JiraRestService {

    /**
     * Determines the display value of a field of an issue and adds it to listFieldValuesFound
     * @param fieldId id of the field whose value is determined
     * @param fieldType type of the field
     * @param listFieldValuesFound list to which the value found is added
     * @param epicLinkFieldId id of the Epic Link field
     * @param mapEpicLinkIssueKeysFound map to which the issue keys found in the Epic Link field are added
     * @param mapParentTaskIssueKeysFound map to which keys of parents whose data is still to be fetched are added
     * @param fieldOfIssue value of the field taken from the 'fields' property of the issue
     * @param isCloudEnvironment flag indicating whether the current situation involves Jira Cloud
     * @param sprintFieldId id of the Sprint field
     * @param fieldName Jira name of the field
     * @param mapAssetFieldWorkspacesWithObjectIds map of asset workspace IDs to the object IDs found in asset fields
     */
    private void getTheValueForField(String fieldId, String fieldType, List<String> listFieldValuesFound, String epicLinkFieldId,
                                     Map<String, String> mapEpicLinkIssueKeysFound,
                                     Map<String, String> mapParentTaskIssueKeysFound, Object fieldOfIssue,
                                     boolean isCloudEnvironment, String sprintFieldId, String fieldName,
                                     Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds) {
        /**
         * Parent_of_epic and parent need to be processed the same way.
         * Remember the initial fieldId
         */
        String initialFieldId = fieldId;
        if (fieldId.equals("statusCategory")) {
            if (fieldOfIssue instanceof JSONObject) {
                fieldOfIssue = ((JSONObject) fieldOfIssue).get("statusCategory");
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else if (fieldId.equals("parent_of_epic") ||
                fieldId.equals("parent_of_epic_type") ||
                fieldId.equals("parent_of_epic_due_date") ||
                fieldId.equals("parent_epic_due_date") ||
                fieldId.equals("parent_l3") ||
                fieldId.equals("parent_l3_type") ||
                fieldId.equals("parent_l3_due_date")) {
            /**
             * Change fieldId to be able to pick it from issue fields
             * The rest will be done further
             */
            fieldId = "parent";
        } else if (fieldId.startsWith("approval_status") ||
                fieldId.startsWith("approvals_approved") ||
                fieldId.startsWith("approvals_pending") ||
                fieldId.startsWith("approvals_declined")) {
            //The data is based on cloud specific field
            if (!(fieldOfIssue instanceof JSONArray) || ((JSONArray)fieldOfIssue).isEmpty()) {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                return;
            }

            //take only the last entry
            fieldOfIssue = ((JSONArray)fieldOfIssue).get(((JSONArray) fieldOfIssue).length() - 1);

            // For approvals_* fields the value becomes the approvers array of that approval,
            // filtered down to the decision named in the field id. approval_status keeps the whole
            // approval object so that its finalDecision can be read later.
            if (!fieldId.startsWith("approval_status")) {
                //remove all the approvals that don't match the condition of fieldId (approved/pending/declined)
                fieldOfIssue = ((JSONObject)fieldOfIssue).getJSONArray("approvers");
                //iterate backwards so removing items doesn't shift the ones not yet checked
                for (int i = (((JSONArray) fieldOfIssue).length() - 1); i >= 0; i--) {
                    // An unrecognised prefix maps to the empty string, and then every approver
                    // would be removed. Here the enclosing prefix check guarantees one of the
                    // three known decisions.
                    if (!getApproverDecisionValueBasedOnFieldId(fieldId).equals(((JSONArray) fieldOfIssue).getJSONObject(i).getString("approverDecision"))) {
                        ((JSONArray) fieldOfIssue).remove(i);
                    }
                }
            }
        }

        if ("team".equals(fieldType)) {
            // Besides Java null, a JSON null whose text is "null" counts as empty.
            if (fieldOfIssue != null && !fieldOfIssue.toString().equals("null")) {
                listFieldValuesFound.add(JiraUtil.extractTeamField((JSONObject) fieldOfIssue, isCloudEnvironment));
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else {
            // On Cloud the Sprint value comes as an array of sprint objects; it is reduced to the
            // single sprint with the highest id before the generic handling below. An empty array
            // yields the empty value and returns at once, so no other branch sees it.
            if (isCloudEnvironment && fieldId.equals(sprintFieldId)  && fieldOfIssue instanceof JSONArray) {
                if (((JSONArray)fieldOfIssue).isEmpty()) {
                    listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    return;
                }
                //take only the most recent Sprint
                fieldOfIssue = JiraUtil.extractSprintWithHighestIdFromSprintValueSpecificToCloud((JSONArray)fieldOfIssue);
            }

            // Same null test as for team fields: a missing value or a JSON null adds nothing here.
            if (fieldOfIssue != null && !fieldOfIssue.toString().equals("null")) {
                // On Server the Satisfaction field is parsed by its own helper; when that yields
                // no number, the empty value is used.
                if (!isCloudEnvironment && fieldName.equals("Satisfaction")) {
                    Integer satisfaction = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform(fieldOfIssue.toString());

                    if (satisfaction != null) {
                        listFieldValuesFound.add(satisfaction.toString());
                    } else {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                } else if (fieldOfIssue instanceof JSONArray && !fieldId.equals(sprintFieldId)) { //custom field whose value is a JSON array - determine the field value as appending the values of its items
                    appendJSONArrayFieldValueAsString(listFieldValuesFound, (JSONArray)fieldOfIssue, fieldId, mapAssetFieldWorkspacesWithObjectIds);
                } else if (!(fieldOfIssue instanceof JSONObject)) {
                    //in data center when value of sprint field is a string follow this flow
                    String sprintName = JiraUtil.extractSprintNameFromSprintFieldValueSpecificToDataCenter(fieldOfIssue.toString());
                    if (StringUtils.isNotBlank(sprintName)) {
                        listFieldValuesFound.add(sprintName);
                    } else {

                        /**
                         * Replace ALL occurrences of "," with "=cm="
                         * This will help to avoid issues with field values that contain commas
                         */
                        String fieldValue = fieldOfIssue.toString().replaceAll(",", "=cm=");
                        listFieldValuesFound.add(fieldValue); //simply add the field value if it doesn't have multiple values

                        /**
                         * If the current field is the custom Epic Link field then add its value to map of epic link issue keys found
                         */
                        if (fieldId.equals(epicLinkFieldId)) {
                            // The map works as a set of Epic keys: the value is always the empty
                            // string, and a repeated key is stored once. The key stored is the
                            // comma-escaped value, the same text written into the list.
                            mapEpicLinkIssueKeysFound.put(fieldValue, "");
                        }
                    }
                } else if (fieldId.equals("parent") && fieldOfIssue instanceof JSONObject) {
                    // Only this branch can send a key back: a non-null return means a placeholder
                    // naming that parent was added and the parent's own data must still be
                    // fetched, so the key goes into mapParentTaskIssueKeysFound for a later pass.
                    String nonEpicOrInitiativeParentFound = extractParentFieldIfParentIsEpicOrInitiativeAndReturnNonEpicOrNonInitiativeParent(fieldId, listFieldValuesFound,
                            (JSONObject) fieldOfIssue, initialFieldId);
                    if (nonEpicOrInitiativeParentFound != null) {
                        mapParentTaskIssueKeysFound.put(nonEpicOrInitiativeParentFound, "");
                    }
                } else if (!fieldName.equals("Request Type") && !fieldName.equals("Customer Request Type") ||
                        !(fieldOfIssue instanceof JSONObject)) {
                    // A cascading select has "value" and "child" but no "children"; it is shown as
                    // "parent - child", for example "Hardware - Laptop", or "Hardware - " when the
                    // child has no value.
                    if (fieldOfIssue instanceof JSONObject && ((JSONObject) fieldOfIssue).has("child") &&
                            ((JSONObject) fieldOfIssue).has("value") && !((JSONObject) fieldOfIssue).has("children")) {
                        String value = ((JSONObject) fieldOfIssue).getString("value");

                        if (StringUtils.isNotBlank(value)) {
                            JSONObject child = ((JSONObject) fieldOfIssue).getJSONObject("child");

                            if (child.has("value")) {
                                listFieldValuesFound.add(value + " - " + child.getString("value"));
                            } else {
                                listFieldValuesFound.add(value + " - ");
                            }
                        } else {
                            listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                        }
                    } else if (!((fieldId.startsWith("approval_status") &&
                            appendOptionalJSONString(listFieldValuesFound, (JSONObject)fieldOfIssue, "finalDecision", fieldId, true)) ||
                            appendOptionalJSONString(listFieldValuesFound, (JSONObject)fieldOfIssue, "value", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "displayName", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "name", fieldId, false) ||
                            appendOptionalJSONString(listFieldValuesFound, ((JSONObject)fieldOfIssue), "rating", fieldId, false))) {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                } else if (((JSONObject) fieldOfIssue).has("requestType")) {
                    JSONObject requestType = ((JSONObject) fieldOfIssue).getJSONObject("requestType");

                    if (requestType.has("name")) {
                        listFieldValuesFound.add(requestType.getString("name"));
                    } else {
                        listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    }
                }
            }
        }
    }

    /**
     * Maps an approvals_* field id to the approverDecision text it keeps.
     */
    private static String getApproverDecisionValueBasedOnFieldId(String fieldId) {
        if (fieldId.startsWith("approvals_approved")) {
            return "approved";
        } else if (fieldId.startsWith("approvals_pending")) {
            return "pending";
        } else if (fieldId.startsWith("approvals_declined")) {
            return "declined";
        } else {
            return "";
        }
    }

    /**
     * Appends worklog field values to the CSV line
     * @param line StringBuilder to append the worklog fields to
     * @param worklogEntry the worklog entry bean
     * @param fieldsDisplayModeMap map of field IDs to their display modes
     * @param worklogTotal string containing the total time spent for the issue
     * @param params REST connection parameters
     */
    private void appendWorklogFieldsToCSVLine(StringBuilder line, WorklogEntryBean worklogEntry,
                                             Map<String, String> fieldsDisplayModeMap, String worklogTotal,
                                             RestConnectionParams params) {
        // Worklog Author
        String author = "";
        if (worklogEntry.getAuthor() != null) {
            // Author falls back from displayName to accountId, then to an empty string.
            author = worklogEntry.getAuthor().getDisplayName() != null ? worklogEntry.getAuthor().getDisplayName() :
                    (worklogEntry.getAuthor().getAccountId() != null ? worklogEntry.getAuthor().getAccountId() : "");
        }
        line.append(author.replaceAll(",", "=cm=")).append(",");

        // Worklog Comment
        String commentText = worklogEntry.getComment() != null ? worklogEntry.getComment() : "";
        // Newlines and carriage returns become spaces so that a comment cannot break the CSV row;
        // commas are escaped as for other values.
        line.append(commentText.replaceAll(",", "=cm=").replaceAll("\n", " ").replaceAll("\r", " ")).append(",");

        // Worklog Date
        String started = worklogEntry.getStarted() != null ? worklogEntry.getStarted() : "";
        line.append(formatFieldValueInRequiredFormatIfAny("worklogDate", "datetime",
                started.replaceAll(",", "=cm="), fieldsDisplayModeMap.get("worklogDate"), params)).append(",");

        // Worklog Time Spent Seconds
        line.append(formatFieldValueInRequiredFormatIfAny("worklogTimeSpentSeconds", "number",
                String.valueOf(worklogEntry.getTimeSpentSeconds() != null ? worklogEntry.getTimeSpentSeconds() : 0L),
                fieldsDisplayModeMap.get("worklogTimeSpentSeconds"), params));

        // Worklog Total Time Spent
        line.append(",").append(worklogTotal);
    }

    /**
     * Checks if a field ID represents a worklog field
     * @param fieldId the field ID to check
     * @return true if the field ID is a worklog field, false otherwise
     */
    private boolean isWorklogField(String fieldId) {
        // A null id is not a worklog field.
        return fieldId != null && (
                fieldId.equals("worklogAuthor") ||
                fieldId.equals("worklogComment") ||
                fieldId.equals("worklogDate") ||
                fieldId.equals("worklogTimeSpentSeconds") ||
                fieldId.equals("worklogTotalTimeSpent")
        );
    }

    /**
     * Gets a worklog field value from a worklog entry
     * @param fieldId the field ID
     * @param worklogEntry the worklog entry bean
     * @param fieldsDisplayModeMap map of field IDs to their display modes
     * @param params REST connection parameters
     * @return the formatted field value
     */
    private String getWorklogFieldValue(String fieldId, WorklogEntryBean worklogEntry,
                                       Map<String, String> fieldsDisplayModeMap, RestConnectionParams params) {
        // worklogTotalTimeSpent passes isWorklogField but has no case here, so it falls to the
        // default and returns the empty value.
        switch (fieldId) {
            case "worklogAuthor":
                if (worklogEntry.getAuthor() != null) {
                    String author = worklogEntry.getAuthor().getDisplayName() != null ?
                            worklogEntry.getAuthor().getDisplayName() :
                            (worklogEntry.getAuthor().getAccountId() != null ?
                                    worklogEntry.getAuthor().getAccountId() :
                                    JiraUtil.getEmptyValueStringForIssueField(fieldId));
                    return author.replaceAll(",", "=cm=");
                } else {
                    return JiraUtil.getEmptyValueStringForIssueField(fieldId);
                }
            case "worklogComment":
                // Here a missing value falls back to the field's empty value text, not to "". That
                // text is then escaped and formatted like a real value.
                String comment = worklogEntry.getComment() != null ? worklogEntry.getComment() : JiraUtil.getEmptyValueStringForIssueField(fieldId);
                return comment.replaceAll(",", "=cm=").replaceAll("\n", " ").replaceAll("\r", " ");
            case "worklogDate":
                String started = worklogEntry.getStarted() != null ? worklogEntry.getStarted() : JiraUtil.getEmptyValueStringForIssueField(fieldId);
                return formatFieldValueInRequiredFormatIfAny("worklogDate", "datetime",
                        started.replaceAll(",", "=cm="), fieldsDisplayModeMap.get("worklogDate"), params);
            case "worklogTimeSpentSeconds":
                return formatFieldValueInRequiredFormatIfAny("worklogTimeSpentSeconds", "number",
                        String.valueOf(worklogEntry.getTimeSpentSeconds() != null ? worklogEntry.getTimeSpentSeconds() : 0L),
                        fieldsDisplayModeMap.get("worklogTimeSpentSeconds"), params);
            default:
                return JiraUtil.getEmptyValueStringForIssueField(fieldId);
        }
    }

    /**
     * Adds the value of the parent field to listFieldValuesFound, based on the hierarchy level of the parent
     * and on the field originally requested. Either the summary or type name of the parent is added directly,
     * or a placeholder containing the parent key is added and the key is returned so that the value can be
     * resolved later with the data of the parent issue.
     * @param fieldId field ID used for empty values
     * @param listFieldValuesFound list to which the value found is added
     * @param fieldOfIssue JSON object of the parent field
     * @param initialFieldId field ID originally requested
     * @return key of the parent issue whose data is still needed, or null
     */
    private static String extractParentFieldIfParentIsEpicOrInitiativeAndReturnNonEpicOrNonInitiativeParent(String fieldId,
            List<String> listFieldValuesFound, JSONObject fieldOfIssue, String initialFieldId) {
        JSONObject parentFieldObj = fieldOfIssue;
        String result = null;
        if (parentFieldObj.has("key") &&
                parentFieldObj.has("fields")) {
            String parentKey = parentFieldObj.getString("key");
            JSONObject parentFieldsObj = parentFieldObj.getJSONObject("fields");
            if (parentFieldsObj.has("issuetype") &&
                    parentFieldsObj.has("summary")) {
                JSONObject issueTypeObj = parentFieldsObj.getJSONObject("issuetype");
                if (issueTypeObj.has("hierarchyLevel")) {
                    Integer parentType = issueTypeObj.getInt("hierarchyLevel");
                    // A missing type name becomes an empty string, which is used only where the
                    // type name itself is requested.
                    String parentTypeName = issueTypeObj.has("name") ?
                            issueTypeObj.getString("name") : "";
                    // hierarchyLevel gives the parent's level: 0 for a standard issue, 1 for an
                    // Epic, 2 for an Initiative and 3 for the level above. The same requested
                    // field maps to a different placeholder on each level, because the distance
                    // from the issue to the wanted ancestor changes.
                    if (parentType == 1) {
                        /**
                         * Epic
                         */
                        if (initialFieldId.equals("parent")) {
                            String parentEpicSummary = (String) parentFieldsObj.getString("summary");
                            // A direct Epic parent is written as "KEY: summary", with the summary
                            // cut to 64 characters, and needs no further fetch.
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentEpicSummary, 64));
                        } else if (initialFieldId.equals("parent_epic_due_date")) {
                            /**
                             * The due date of the direct parent is not known yet, so only a placeholder with the key is added.
                             * It will be resolved and formatted later
                             */
                            listFieldValuesFound.add("parentEpicDueDateDirect_" + parentKey + "_parentEpicDueDateDirect");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic")) {
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_type")) {
                            listFieldValuesFound.add("parentTaskType_" + parentKey + "_parentTaskType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            listFieldValuesFound.add("parentTaskDueDate_" + parentKey + "_parentTaskDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentOfEpic_" + parentKey + "_parentOfEpic");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentOfEpicType_" + parentKey + "_parentOfEpicType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentOfEpicDueDateL3_" + parentKey + "_parentOfEpicDueDateL3");
                            result = parentKey;
                        }
                    } else if (parentType == 0) {
                        /**
                         * Jira issue
                         */
                        if (initialFieldId.equals("parent")) {
                            // A standard-issue parent is not the Epic, so even the plain parent
                            // field needs a placeholder and a fetch of that parent.
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_epic_due_date")) {
                            listFieldValuesFound.add("parentEpicDueDate_" + parentKey + "_parentEpicDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic")) {
                            listFieldValuesFound.add("parentOfEpic_" + parentKey + "_parentOfEpic");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_type")) {
                            listFieldValuesFound.add("parentOfEpicType_" + parentKey + "_parentOfEpicType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            listFieldValuesFound.add("parentOfEpicDueDate_" + parentKey + "_parentOfEpicDueDate");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentL3_" + parentKey + "_parentL3");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentL3Type_" + parentKey + "_parentL3Type");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentL3DueDate_" + parentKey + "_parentL3DueDate");
                            result = parentKey;
                        }
                    } else if (parentType == 2) {
                        /**
                         * Initiative
                         */
                        if (initialFieldId.equals("parent_of_epic")) {
                            String parentOfEpicSummary = (String) parentFieldsObj.getString("summary");
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentOfEpicSummary, 64));
                        }
                        // This is a separate if, not an else-if, so parent_of_epic gets its
                        // summary above and nothing more from this chain.
                        if (initialFieldId.equals("parent_of_epic_type")) {
                            /**
                             * We just add name of the type here
                             */
                            listFieldValuesFound.add(parentTypeName);
                        } else if (initialFieldId.equals("parent_of_epic_due_date")) {
                            /**
                             * The due date is not known now, it is resolved later. Just set the placeholder
                             */
                            listFieldValuesFound.add("parentTaskDueDateDirect_" + parentKey + "_parentTaskDueDateDirect");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3")) {
                            listFieldValuesFound.add("parentTask_" + parentKey + "_parentTask");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            listFieldValuesFound.add("parentTaskType_" + parentKey + "_parentTaskType");
                            result = parentKey;
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            listFieldValuesFound.add("parentTaskDueDateL3_" + parentKey + "_parentTaskDueDateL3");
                            result = parentKey;
                        }
                    } else if (parentType == 3) {
                        /**
                         * Level above initiative
                         */
                        if (initialFieldId.equals("parent_l3")) {
                            String parentL3Summary = (String) parentFieldsObj.getString("summary");
                            listFieldValuesFound.add(parentKey + ": " + Util.truncateStringWithDotsAtTheEnd(parentL3Summary, 64));
                        } else if (initialFieldId.equals("parent_l3_type")) {
                            /**
                             * We just add name of the type here
                             */
                            listFieldValuesFound.add(parentTypeName);
                        } else if (initialFieldId.equals("parent_l3_due_date")) {
                            /**
                             * The due date is not known now, it is resolved later. Just set the placeholder
                             */
                            listFieldValuesFound.add("parentL3DueDateDirect_" + parentKey + "_parentL3DueDateDirect");
                            result = parentKey;
                        }
                    }
                } else {
                    listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
                }
            } else {
                listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
            }
        } else {
            listFieldValuesFound.add(JiraUtil.getEmptyValueStringForIssueField(fieldId));
        }

        /**
         * Key of the issue that needs additional processing, or null when none is needed
         */
        return result;
    }

    /**
     * Appends the string representation of a JSON array to the end of 'listValuesFound' and returns true
     * @param listValuesFound list to which the string is to be appended
     * @param parentObject array whose items are concatenated into the string representation
     * @param jiraFieldName field ID used to determine the empty value
     * @param mapAssetFieldWorkspacesWithObjectIds map to which workspace IDs and object IDs of Asset field items
     * contained in the array are added
     * @return always true
     */
    private boolean appendJSONArrayFieldValueAsString(List<String> listValuesFound, JSONArray parentObject,
                                                                                        String jiraFieldName, Map<String, List<String>> mapAssetFieldWorkspacesWithObjectIds) {
        java.lang.String fieldValue = "";
        if (parentObject != null && parentObject.length() != 0) {
            for (int i = 0; i < parentObject.length(); i++) {
                Object obj = parentObject.get(i);
                String value;
                if (obj instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) obj;
                    if (jsonObj.has("displayName")) {
                        value = jsonObj.getString("displayName");
                    } else if (jsonObj.has("name")) {
                        value = jsonObj.getString("name");
                    } else if (jsonObj.has("value")) {
                        value = jsonObj.getString("value");
                    } else if (jsonObj.has("approver")) {
                        // For an approver entry the name comes from the nested
                        // approver.displayName.
                        jsonObj = jsonObj.getJSONObject("approver");
                        value = jsonObj.getString("displayName");
                    } else if (mapAssetFieldWorkspacesWithObjectIds != null &&
                            jsonObj.has("workspaceId") && jsonObj.has("id") && jsonObj.has("objectId")) {
                        /**
                         * Asset field
                         */
                        value = jsonObj.getString("id") + "_as";

                        if (mapAssetFieldWorkspacesWithObjectIds.containsKey(jsonObj.getString("workspaceId"))) {
                            if (!mapAssetFieldWorkspacesWithObjectIds.get(jsonObj.getString("workspaceId")).contains(jsonObj.getString("objectId"))) {
                                mapAssetFieldWorkspacesWithObjectIds.get(jsonObj.getString("workspaceId")).add(jsonObj.getString("objectId"));
                            }
                        } else {
                            /**
                             * Add new record
                             */
                            List<String> listIDs = new ArrayList<>();
                            listIDs.add(jsonObj.getString("objectId"));
                            mapAssetFieldWorkspacesWithObjectIds.put(jsonObj.getString("workspaceId"), listIDs);
                        }
                    } else {
                        // An object item with no known property adds the empty value text as one
                        // item, with a separator after it.
                        value = JiraUtil.getEmptyValueStringForIssueField(jiraFieldName);
                    }
                } else {
                    value = obj.toString();
                }

                // Each item is followed by the ~_~ separator, including the last one: two items
                // give "A~_~B~_~".
                fieldValue += value + "~_~";
            }
        } else {
            // A null or empty array gives the field's empty value with no separator.
            fieldValue = JiraUtil.getEmptyValueStringForIssueField(jiraFieldName);
        }

        listValuesFound.add(fieldValue);
        // This always returns true, so a caller that tests the result always sees success.
        return true;
    }

    /**
     * Builds the date filter for worklog Jira query
     * @param startDate the start date for the filter
     * @param endDate the end date for the filter
     * @return JQL string fragment for date filtering
     */
    private String buildWorklogDateFilter(DateTime startDate, DateTime endDate) {
        // With no bounds no JQL clause is produced, so the caller must not add a joining AND for
        // an empty result.
        if (startDate == null && endDate == null) {
            return "";
        }

        StringBuilder filter = new StringBuilder();

        if (startDate != null && endDate != null) {
            // Both bounds are inclusive and compare calendar days only: a start of
            // 2024-03-05T18:00 becomes worklogDate >= "2024-03-05".
            filter.append("worklogDate >= \"").append(startDate.toString("yyyy-MM-dd")).append("\"")
                    .append(" AND worklogDate <= \"").append(endDate.toString("yyyy-MM-dd")).append("\"");
        } else if (startDate != null) {
            filter.append("worklogDate >= \"").append(startDate.toString("yyyy-MM-dd")).append("\"");
        } else {
            // Reached only when endDate alone is set.
            filter.append("worklogDate <= \"").append(endDate.toString("yyyy-MM-dd")).append("\"");
        }

        return filter.toString();
    }

}
