/*
 * Represents an issue reached through an issue link of another issue. It is parsed by the parent
 * class's JSON constructor and adds the side of the link it came from, the link type's wording for
 * that side and the link type id.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.JiraDeploymentType;

import org.json.JSONObject;

public class LinkedIssueWbsBean extends JiraIssueWbsBean {

	private final boolean isInward;
	private final String linkTypeDescription; 
	private final String linkTypeId;

	public LinkedIssueWbsBean(JSONObject object, String idCustomFieldEpicLink, String idCustomFieldEpicName,
			String idCustomFieldParentLink, JiraDeploymentType deploymentType, boolean isInward, String linkTypeDescription, String linkTypeId) {
		
		// Parent parsing runs first; if it fails, its RuntimeException propagates and no link data
		// is set.
		super(object, idCustomFieldEpicLink, idCustomFieldEpicName, idCustomFieldParentLink, deploymentType);
		this.isInward = isInward;
		this.linkTypeDescription = linkTypeDescription;
		this.linkTypeId = linkTypeId;
	}

	public boolean isInward() {
		return isInward;
	}

	public String getLinkTypeDescription() {
		return linkTypeDescription;
	}

	public String getLinkTypeId() {
		return linkTypeId;
	}
}
