/*
 * Pairs an id and an optional parent id with a JiraIssueWbsBean. The two-argument constructor
 * leaves parentId null, and the no-argument constructor leaves all three fields null; these
 * package-private fields are also writable through setters.
 */
package com.teltetro.great.gadgets.common.ws.beans;

public class ProjectStructuredInformations {

	String id;
	String parentId;
	JiraIssueWbsBean informations;

	public ProjectStructuredInformations() {
	}

	public ProjectStructuredInformations(String id, JiraIssueWbsBean informations) {
		this.id = id;
		this.informations = informations;
	}

	public ProjectStructuredInformations(String id, String parentId, JiraIssueWbsBean informations) {
		this.id = id;
		this.parentId = parentId;
		this.informations = informations;
	}

	public String getId() {
		return this.id;
	}

	public String getParentId() {
		return this.parentId;
	}

	public JiraIssueWbsBean getInformations() {
		return this.informations;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setInformations(JiraIssueWbsBean informations) {
		this.informations = informations;
	}
}
