/*
 * Turns one Jira issue JSON object into a bean used as a node of a work-breakdown tree. The JSON
 * constructor reads the top-level key and id, then the "fields" object: summary, status, parent,
 * issue type, the caller-supplied custom fields for epic link, epic name and parent link, and the
 * issue links. Each link becomes a LinkedIssueWbsBean, which runs this same constructor on the
 * nested issue. extractDynamicFieldValues is called afterwards with the raw fields object; its
 * four built-in columns read fields the constructor already set, so construction must come first.
 * The folder constructor builds a tree node that carries no Jira data.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable bean, so callers can also assemble it through setters; only setSummary applies the same
 * HTML escaping as the JSON constructor.
 */
public class JiraIssueWbsBean {

	private final static Logger log = LoggerFactory.getLogger(JiraIssueWbsBean.class);

	//Basic properties
	private String key;
	private String summary;
	private String statusName;
	private String issueTypeName;
	/**
	 * The JSON constructor fills this and issueTypeId from the same issuetype id, so the two
	 * differ only when set separately.
	 */
	private String idTask; // Found in Issuetype
	private String issueTypeId;
	private String parentId;
	private String parentKey;
	/**
	 * Jira's internal issue id from the top-level "id", as distinct from the human-readable key.
	 */
	private String uniqueId;
	private String parentIssueTypeName;
	private String iconUrl;
	/**
	 * Taken from the epic-link custom field or, when that is absent, from a parent whose issue
	 * type name is exactly "Epic".
	 */
	private String epicLinkKey;
	private boolean subtask;
	private String statusColorName;
	private String statusIconUrl;
	private String statusCategoryType;

	/**
	 * True only when the epic-name custom field is present, not JSON null and not empty.
	 */
	private boolean hasEpicName;
	/**
	 * On SERVER this is the custom field's plain string; on other deployments it is read from the
	 * field's nested data.key.
	 */
	private String parentLink;
	/**
	 * Stays null when issuetype has no hierarchyLevel, which is why this is an Integer and not an
	 * int.
	 */
	private Integer hierarchyLevel;

	//Issue Links
	private List<LinkedIssueWbsBean> linkedIssues;

	//Dynamic Fields Values Map<FieldId, DisplayValue>
	private Map<String, String> fieldValues;

	/**
	 * key and summary both get the folder name and the issue type name is "Folder"; status,
	 * parent, links and all other fields stay null or false.
	 */
	public JiraIssueWbsBean(String folderName) {
		this.key = folderName;
		this.summary = folderName;
		this.issueTypeName = "Folder";
	}

	/**
	 * Leaves every field null or false, for setter-based assembly.
	 */
	public JiraIssueWbsBean() {
	}

	/**
	 * Any exception during parsing, such as a missing key, id or fields entry, or a value of the
	 * wrong JSON type, is logged and rethrown as a RuntimeException, so the caller gets either a
	 * parsed bean or none.
	 */
	public JiraIssueWbsBean(JSONObject object, String idCustomFieldEpicLink, String idCustomFieldEpicName, String idCustomFieldParentLink, JiraDeploymentType deploymentType) {
		try {
			this.key = object.getString("key");
			JSONObject fields = object.getJSONObject("fields");
			this.uniqueId = object.getString("id");
			// A missing or JSON-null summary leaves summary null; extractDynamicFieldValues later
			// turns that into "".
			if (fields.has("summary") && !fields.isNull("summary")) {
				this.summary = Util.escapeHTMLString(fields.getString("summary"));
			}

			if (fields.has(idCustomFieldEpicLink) && !fields.isNull(idCustomFieldEpicLink)) {
				this.epicLinkKey = fields.getString(idCustomFieldEpicLink);
			}

			// Example: an epic-name value of "" gives false and "Phase 1" gives true; a null id or
			// a missing field leaves the default false.
			if ((idCustomFieldEpicName != null) && fields.has(idCustomFieldEpicName) && !fields.isNull(idCustomFieldEpicName)) {
				hasEpicName = !fields.getString(idCustomFieldEpicName).isEmpty();
			}

			// Parent-link parsing has its own try, so a failure here leaves parentLink null while
			// the rest of the issue still parses.
			if ((idCustomFieldParentLink != null) && !idCustomFieldParentLink.isEmpty() && fields.has(idCustomFieldParentLink) && !fields.isNull(idCustomFieldParentLink)) {
				try {
					// Example for a non-SERVER deployment: {"data":{"key":"ABC-1"}} gives "ABC-1";
					// an object without data or data.key leaves parentLink null.
					if (deploymentType.equals(JiraDeploymentType.SERVER)) {
						this.parentLink = fields.getString(idCustomFieldParentLink);
					} else {
						JSONObject objParentLinkInfo = fields.getJSONObject(idCustomFieldParentLink);
						if ((objParentLinkInfo != null) && objParentLinkInfo.has("data")) {
							JSONObject data = objParentLinkInfo.getJSONObject("data");
							if ((data != null) && data.has("key")) {
								this.parentLink = data.getString("key");
							}
						}
					}
				} catch (Exception e) {

				}
			}

			// The status category is read only when the status has a name, so a nameless status
			// also leaves the colour and category key null.
			if (fields.has("status") && !fields.isNull("status")) {
				JSONObject status = fields.getJSONObject("status");
				if (status.has("iconUrl") && !status.isNull("iconUrl")) {
					this.statusIconUrl = status.getString("iconUrl");
				}
				if (status.has("name") && !status.isNull("name")) {
					this.statusName = Util.escapeHTMLString(status.getString("name"));
					if (status.has("statusCategory") && !status.isNull("statusCategory")) {
						JSONObject statusCategory = status.getJSONObject("statusCategory");
						if (statusCategory.has("colorName") && !statusCategory.isNull("colorName")) {
							this.statusColorName = statusCategory.getString("colorName");
						}
						if (statusCategory.has("key") && !statusCategory.isNull("key")) {
							this.statusCategoryType = statusCategory.getString("key");
						}
					}
				}
			}
			// Each parent attribute is read on its own, so a parent with a key but no fields still
			// sets parentKey and leaves parentIssueTypeName null.
			if (fields.has("parent") && !fields.isNull("parent")) {
				JSONObject parent = fields.getJSONObject("parent");
				if (parent.has("id") && !parent.isNull("id")) {
					this.parentId = parent.getString("id");
				}
				if (parent.has("key") && !parent.isNull("key")) {
					this.parentKey = parent.getString("key");
				}
				if (parent.has("fields") && !parent.isNull("fields")) {
					JSONObject parentFields = parent.getJSONObject("fields");
					if (parentFields.has("issuetype") && !parentFields.isNull("issuetype")) {
						JSONObject parentFieldsIssuetype = parentFields.getJSONObject("issuetype");
						if (parentFieldsIssuetype.has("name") && !parentFieldsIssuetype.isNull("name")) {
							this.parentIssueTypeName = parentFieldsIssuetype.getString("name");
						}
					}
				}
			}

			// Must run after the parent block because it reads parentKey and parentIssueTypeName;
			// an explicit epic link always wins. Example: no epic-link value and a parent "P-7" of
			// type "Epic" give epicLinkKey "P-7", while a parent of type "Story" leaves it null.
			// The match is case-sensitive.
			if ((epicLinkKey == null) && (parentKey != null) && (parentIssueTypeName != null) && parentIssueTypeName.equals("Epic")) {
				epicLinkKey = parentKey;
			}

			// Without an issuetype object, subtask stays false and the type id, icon, name and
			// hierarchy level stay null.
			if (fields.has("issuetype") && !fields.isNull("issuetype")) {
				JSONObject issueType = fields.getJSONObject("issuetype");
				if (issueType.has("subtask") && !issueType.isNull("subtask")) {
					this.subtask = issueType.getBoolean("subtask");
				}

				if (issueType.has("id") && !issueType.isNull("id")) {
					this.idTask = issueType.getString("id");
				}
				if (issueType.has("iconUrl") && !issueType.isNull("iconUrl")) {
					this.iconUrl = issueType.getString("iconUrl");
				}
				if (issueType.has("id") && !issueType.isNull("id")) {
					this.issueTypeId = issueType.getString("id");
				}
				if (issueType.has("name") && !issueType.isNull("name")) {
					this.issueTypeName = issueType.getString("name");
				}
				if (issueType.has("hierarchyLevel") && !issueType.isNull("hierarchyLevel")) {
					this.hierarchyLevel = issueType.getInt("hierarchyLevel");
				}
			}
			
			//Parse Issuelinks
			if(fields.has("issuelinks") && ! fields.isNull("issuelinks")) {
				// The list is created whenever issuelinks is present, so an empty array gives an
				// empty list and a missing array leaves linkedIssues null.
				linkedIssues = new ArrayList<>();
				JSONArray issueLinksArray = fields.getJSONArray("issuelinks");
				
				for(int i=0; i<issueLinksArray.length(); i++) {
					JSONObject linkObj = issueLinksArray.getJSONObject(i);
					
				    // A link without a type object makes parseLinkedIssue return null, so that
				    // link is dropped.
				    JSONObject linkedIssueType = linkObj.optJSONObject("type");
				    
				    LinkedIssueWbsBean linkedIssue = null;
		            // The inward side is checked first, so a link object that carries both sides
		            // yields only its inward issue.
		            JSONObject inwardIssue = linkObj.optJSONObject("inwardIssue");
		            if (inwardIssue != null) {
		                linkedIssue = parseLinkedIssue(inwardIssue, linkedIssueType, true, 
		                		idCustomFieldEpicLink, idCustomFieldEpicName, idCustomFieldParentLink, deploymentType);
		            } else {
		                JSONObject outwardIssue = linkObj.optJSONObject("outwardIssue");
		                if (outwardIssue != null) {
		                   linkedIssue = parseLinkedIssue(outwardIssue, linkedIssueType, false, 
		                		   idCustomFieldEpicLink, idCustomFieldEpicName, idCustomFieldParentLink, deploymentType);
		                }
		            }
		            if(linkedIssue != null) {
		            	linkedIssues.add(linkedIssue);
		            }
				}
			}
		} catch (Exception ex) {
			// This catch also covers the linked-issue beans built above, because they run this
			// same constructor; one bad linked issue therefore aborts the whole bean.
			String msg = "cannot append in JiraIssueWbsBean";
			log.error(msg, ex);
			throw new RuntimeException(msg, ex);
		}
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getKey() {
		return key;
	}

	public String getSummary() {
		return summary;
	}

	public String getStatusName() {
		return this.statusName;
	}

	public String getIssueTypeName() {
		return this.issueTypeName;
	}

	public String getIdTask() {
		return idTask;
	}

	public String getIssueTypeId() {
		return issueTypeId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getParentIssueTypeName() {
		return parentIssueTypeName;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSummary(String summary) {
		// Escapes like the JSON constructor, so callers should pass raw text.
		this.summary = Util.escapeHTMLString(summary);
	}

	public void setIssueTypeName(String issueTypeName) {
		this.issueTypeName = issueTypeName;
	}

	public void setIdTask(String idTask) {
		this.idTask = idTask;
	}

	public void setIssueTypeId(String issueTypeId) {
		this.issueTypeId = issueTypeId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setParentIssueTypeName(String parentIssueTypeName) {
		this.parentIssueTypeName = parentIssueTypeName;
	}

	public void setParentLink(String parentLink) {
		this.parentLink = parentLink;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void setStatusColorName(String statusColorName) {
		this.statusColorName = statusColorName;
	}

	public void setHierarchyLevel(Integer hierarchyLevel) {
		this.hierarchyLevel = hierarchyLevel;
	}

	public String getEpicLinkKey() {
		return epicLinkKey;
	}

	public void setEpicLinkKey(String epicLinkKey) {
		this.epicLinkKey = epicLinkKey;
	}

	public boolean isSubtask() {
		return subtask;
	}

	public void setSubtask(boolean subtask) {
		this.subtask = subtask;
	}

	/**
	 * Reflects only the epic-name custom field, not whether this issue is an epic.
	 */
	public boolean hasEpicName() {
		return hasEpicName;
	}

	public String getParentLink() {
		return parentLink;
	}

	public Integer getHierarchyLevel() {
		return hierarchyLevel;
	}

	public String getParentKey() {
		return parentKey;
	}

	public String getStatusCategoryType() {
		return statusCategoryType;
	}

	/**
	 * @return the linkedIssues
	 */
	public List<LinkedIssueWbsBean> getLinkedIssues() {
		// Null when the source JSON had no issuelinks, or for beans built without JSON.
		return linkedIssues;
	}

	/**
	 * @param linkedIssues the linkedIssues to set
	 */
	public void setLinkedIssues(List<LinkedIssueWbsBean> linkedIssues) {
		this.linkedIssues = linkedIssues;
	}

	/**
	 * @return the fieldValues
	 */
	public Map<String, String> getFieldValues() {
		// Null until extractDynamicFieldValues runs with a non-empty id list.
		return fieldValues;
	}

	/**
	 * @param fieldValues the fieldValues to set
	 */
	public void setFieldValues(Map<String, String> fieldValues) {
		this.fieldValues = fieldValues;
	}

	/**
	 * Extract dynamic field values from the issue JSON
	 * @param fieldsJson The "fields" JSONObject from the Jira API response
	 * @param selectedFieldIds List of selected field IDs to extract
	 * @param fieldIdToTypeMap Map of fieldId -> schema.type for proper team/single-select handling
	 * @param isCloudEnvironment Whether this is a Cloud environment (affects team field extraction)
	 */
	public void extractDynamicFieldValues(JSONObject fieldsJson, List<String> selectedFieldIds,
			Map<String, String> fieldIdToTypeMap, boolean isCloudEnvironment) {
		// A null or empty list returns at once and leaves fieldValues as it was, whether that is
		// null or an earlier map.
		if(selectedFieldIds == null || selectedFieldIds.isEmpty()) {
			return;
		}

		// Each call replaces the previous map; LinkedHashMap keeps the order of selectedFieldIds,
		// and a duplicate id keeps its first position with the last value.
		this.fieldValues = new LinkedHashMap<>();

		for(String fieldId : selectedFieldIds) {
			String value;
			switch(fieldId) {
				// The four built-in ids read the bean's parsed fields rather than fieldsJson, so
				// summary and status come back in escaped form and null becomes "".
				case "issueKey":
					value = (this.key != null) ? this.key : "";
					break;
				case "summary":
					value = (this.summary != null) ? this.summary : "";
					break;
				case "status":
					value = (this.statusName != null) ? this.statusName : "";
					break;
				case "issueType":
					value = (this.issueTypeName != null) ? this.issueTypeName : "";
					break;
				default:
					// Dynamic field - extract based on field type from schema
					String fieldType = (fieldIdToTypeMap != null)
						? fieldIdToTypeMap.getOrDefault(fieldId, "string")
						: "string";
					// An id missing from the type map is treated as "string", which matches no
					// special branch and falls through to generic handling by JSON value type.
					value = extractFieldDisplayValue(fieldsJson, fieldId, fieldType, isCloudEnvironment);
					break;
			}
			this.fieldValues.put(fieldId, value);
		}
	}

	/**
	 * Extract display value from a Jira API field based on its schema type
	 * @param fieldsJson The "fields" JSONObject
	 * @param fieldId The field ID to extract
	 * @param fieldType The schema type from Jira API (team, array, option, option-with-child, priority, string, number, date, etc.)
	 * @param isCloudEnvironment Whether this is a Cloud environment (affects team field extraction, satisfaction rating)
	 */
	private static String extractFieldDisplayValue(JSONObject fieldsJson, String fieldId, String fieldType, boolean isCloudEnvironment) {
		// A null fields object gives "" for every dynamic column.
		if(fieldsJson == null) {
			return "";
		}

		// Check if field is null
		if(fieldsJson.isNull(fieldId)) {
			// org.json isNull is also true for a key that is absent, so missing fields give "" as
			// well.
			return "";
		}

		// Handle team fields separately
		if("team".equals(fieldType)) {
			// Only an object value goes to JiraUtil.extractTeamField; any other team value falls
			// through to the generic handling below.
			Object rawField = fieldsJson.opt(fieldId);
			if(rawField instanceof JSONObject) {
				return JiraUtil.extractTeamField((JSONObject) rawField, isCloudEnvironment);
			}
		}

		// Get the field object
		Object fieldObj = fieldsJson.opt(fieldId);

		// ARRAY TYPES: user_picker_multi, group_picker, version_picker, user, checkboxes
		if(fieldObj instanceof JSONArray) {
			JSONArray arr = (JSONArray) fieldObj;
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < arr.length(); i++) {
				// Items are joined with "~_~"; for example [{"name":"a"},{"value":"b"},3] gives
				// "a~_~b~_~3", and an empty array gives "".
				if(i > 0) sb.append("~_~");
				Object item = arr.get(i);
				if(item instanceof JSONObject) {
					sb.append(extractNameFromObject((JSONObject) item));
				} else {
					sb.append(item.toString());
				}
			}
			return sb.toString();
		}

		// OBJECT TYPES: user_picker, user_picker_multi, group_picker, single_select, option
		if(fieldObj instanceof JSONObject) {
			JSONObject obj = (JSONObject) fieldObj;

			// SINGLE LEVEL COMPOSITE DROPDOWN: has "child" and "value" but no "children"
			if(obj.has("child") && obj.has("value") && !obj.has("children")) {
				String val = obj.optString("value", "");
				JSONObject child = obj.optJSONObject("child");
				if(child != null && child.has("value")) {
					return val + " - " + child.getString("value");
				}
				return val;
			}

			return extractNameFromObject(obj);
		}

		// Satisfaction on Server: a string value may be resolved to a numeric score
		if(!isCloudEnvironment && fieldObj instanceof String) {
			Integer satisfaction = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform((String) fieldObj);
			if(satisfaction != null) {
				// Replaces the raw string with the looked-up integer written as text.
				return satisfaction.toString();
			}
		}

		// SIMPLE/NUMBER/DATE/STRING TYPES
		return fieldObj.toString();
	}

	/**
	 * Extract display name from any Jira object (user, option, version, etc.)
	 * Tries: value -> displayName -> name -> title -> rating -> empty string
	 */
	private static String extractNameFromObject(JSONObject obj) {
		// Option types use "value", users/groups use "displayName" or "name"
		if(obj.has("value") && !obj.isNull("value")) {
			// Keys are tried in a fixed order and the first one present and not null wins, so
			// {"name":"x","displayName":"X"} gives "X".
			Object val = obj.get("value");
			return val != null ? val.toString() : "";
		}

		if(obj.has("displayName") && !obj.isNull("displayName")) {
			return obj.optString("displayName", "");
		}

		if(obj.has("name") && !obj.isNull("name")) {
			return obj.optString("name", "");
		}

		if(obj.has("title") && !obj.isNull("title")) {
			return obj.optString("title", "");
		}

		// Handle rating objects like {"rating": 4} -> "4"
		if(obj.has("rating") && !obj.isNull("rating")) {
			// Converts any rating value to text, for example {"rating":4} gives "4".
			return String.valueOf(obj.get("rating"));
		}

		// An object with none of these keys becomes "", such as an empty entry in a joined list.
		return "";
	}

	private static LinkedIssueWbsBean parseLinkedIssue(JSONObject issueObject, JSONObject linkedIssueType, boolean isInward, String idCustomFieldEpicLink, String idCustomFieldEpicName, String idCustomFieldParentLink, JiraDeploymentType deploymentType) {
	    // A missing issue or link type gives null, and the caller skips the link.
	    if (issueObject == null || linkedIssueType == null) return null;

	    String linkDirection = isInward ? "inward" : "outward";
	    // Reads the link type's "inward" or "outward" wording to match the side the issue was
	    // found on; optString gives "" when that key is missing.
	    String linkedIssueTypeText = linkedIssueType.optString(linkDirection);
	    String linkTypeId = linkedIssueType.optString("id");

	    // The nested issue is parsed with the same custom-field ids and deployment type as the
	    // issue that holds the link.
	    return new LinkedIssueWbsBean(issueObject, idCustomFieldEpicLink, idCustomFieldEpicName, idCustomFieldParentLink, deploymentType, isInward, linkedIssueTypeText, linkTypeId);
	}

}
