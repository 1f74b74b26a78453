/*
 * Turns one issue's REST JSON into a flat record: the key, the HTML-escaped type and status names,
 * the status category key, a numeric estimate and an optional epic name. getBeanAsJSONObject
 * writes these values back out for a client. The resolved flag and the completion interval do not
 * come from the JSON. They stay false and 0 until their setters are called.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.util.JiraUtil;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BacklogItemBean {
	
	private static final Logger log = LoggerFactory.getLogger(BacklogItemBean.class);
	
	/**
	 * The string fields default to "", so parts missing from the JSON give empty strings instead
	 * of null.
	 */
	private String key = "";
	
	private String issueTypeName = "";
	
	private String issueStatusName = "";
	
	private String issueStatusCategory = "";
	
	private String epicName = "";
	
	private boolean isResolved = false;
	
	private int expectedCompletionInterval;

	private double currentEstimate;
	
	/**
	 * "key" and "fields" must be present, and "fields" must be an object. Every other part is
	 * optional and keeps its default when absent.
	 */
	public BacklogItemBean(JSONObject jsonObject, String idCustomFieldEpicName,  CalculationFieldBean estimationFieldInfo) {
		try {
			this.key = jsonObject.getString("key");
			
			JSONObject fields = (JSONObject)jsonObject.get("fields");
		    if(fields.has("issuetype")){
				JSONObject issueType = (JSONObject)fields.get("issuetype");
				if(issueType.has("name")){
					this.issueTypeName = Util.escapeHTMLString(issueType.getString("name"));
				}
			}
		    
			if(fields.has("status")) {
				JSONObject issueStatus = (JSONObject)fields.get("status");
				if(issueStatus.has("name")){
					this.issueStatusName	= Util.escapeHTMLString(issueStatus.getString("name"));
				}
				if(issueStatus.has("statusCategory")){
					this.issueStatusCategory = issueStatus.getJSONObject("statusCategory").getString("key");
				}
			}
			
			// The estimate is chosen in this order. ISSUE_COUNT gives 1 whatever the fields
			// contain. Otherwise, a configured field that is present and not null is read as a
			// double. In any other case, including a null estimationFieldInfo, the estimate is 0.
			if(estimationFieldInfo != null && (estimationFieldInfo.getCalculationFieldType().equals(CalculationFieldType.ISSUE_COUNT))) {
				this.currentEstimate = 1;
			} else if (estimationFieldInfo != null && estimationFieldInfo.getCalculationFieldId() != null && fields.has(estimationFieldInfo.getCalculationFieldId()) && !fields.isNull(estimationFieldInfo.getCalculationFieldId())){
				this.currentEstimate = fields.getDouble(estimationFieldInfo.getCalculationFieldId());
				// original time estimate is given in seconds, shown in hours
				if((estimationFieldInfo.getCalculationFieldType().equals(CalculationFieldType.ORIGINAL_TIME_ESTIMATE))) {
					// For example, 7200 seconds gives 2.0 before being passed to JiraUtil.
					this.currentEstimate = JiraUtil.transformToDoubleWithTwoDecimals((this.currentEstimate / 3600));
				}
		    } else {
		        this.currentEstimate = 0;
		    }	
			
			// The epic name is read only when a non-empty custom field id is given and that field
			// is present and not null. getString then expects a string value there.
			if(idCustomFieldEpicName != null && !idCustomFieldEpicName.isEmpty()) {
				if(fields.has(idCustomFieldEpicName) && !fields.isNull(idCustomFieldEpicName)){
					this.epicName = fields.getString(idCustomFieldEpicName);
				}
			}
		   
		} catch (Exception exc) {
			// The whole issue JSON is logged and the error is rethrown unchecked, so a single bad
			// issue stops the caller instead of producing a partial bean.
			log.error("Error creating backlog item bean for json " + jsonObject.toString(), exc);
			throw new RuntimeException(exc);
		}
		
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * The output keys differ from the field names ("statusName", "typeName"), and epicName is not
	 * included.
	 */
	public JSONObject getBeanAsJSONObject() {
		JSONObject res = new JSONObject();
		res.put("key", this.key);
		res.put("statusName", this.issueStatusName);
		res.put("statusCategory", this.issueStatusCategory);
		res.put("typeName", this.issueTypeName);
		res.put("isResolved", this.isResolved);
		res.put("expectedCompletionInterval", this.expectedCompletionInterval);
		res.put("currentEstimate", this.currentEstimate);
		return res;
	}

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public String getIssueStatusName() {
		return issueStatusName;
	}

	/**
	 * True only when an epic name was read in the constructor. Because the field starts as "", it
	 * stays false when no epic name is found.
	 */
	public boolean isEpic() {
		if(this.epicName != null & !this.epicName.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isResolved() {
		return isResolved;
	}

	public void setResolved(boolean isResolved) {
		this.isResolved = isResolved;
	}

	public int getExpectedCompletionInterval() {
		return expectedCompletionInterval;
	}

	public void setExpectedCompletionInterval(int expectedCompletionInterval) {
		this.expectedCompletionInterval = expectedCompletionInterval;
	}

	public double getCurrentEstimate() {
		return currentEstimate;
	}

	public void setCurrentEstimate(double currentEstimate) {
		this.currentEstimate = currentEstimate;
	}

}
