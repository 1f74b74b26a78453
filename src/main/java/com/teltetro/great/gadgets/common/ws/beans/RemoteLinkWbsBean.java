/*
 * Holds a remote link as a WBS item: the superclass receives the combined title-and-URL text,
 * while the link URL and relationship are stored here and the icon URL goes through the inherited
 * setter.
 */
package com.teltetro.great.gadgets.common.ws.beans;

/**
 * Represents a remote link.
 */
public class RemoteLinkWbsBean extends JiraIssueWbsBean {

	private final String remoteLinkUrl;
	private final String relationship;

	public RemoteLinkWbsBean(String titleAndUrl, String remoteLinkUrl, String relationship, String iconUrl) {
		super(titleAndUrl);
		// Every instance gets the fixed type name "RemoteLink".
		this.setIssueTypeName("RemoteLink");
		this.remoteLinkUrl = remoteLinkUrl;
		this.relationship = relationship;
		setIconUrl(iconUrl);
	}
	
	public String getRemoteLinkUrl() {
		return remoteLinkUrl;
	}
	
	public String getRelationship() {
		return relationship;
	}

}
