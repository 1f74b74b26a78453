/*
 * Bundles the structured issue information for a WBS view with the name of the filter it came
 * from.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

/**
 * Contains the data used in WBS Gadget.
 */
public class WbsGadgetDataBean {
	
	private List<ProjectStructuredInformations> issuesInfo;
	
	private String filterName;
	
	public WbsGadgetDataBean (List<ProjectStructuredInformations> issuesInfo, String filterName) {
		this.issuesInfo = issuesInfo;
		this.filterName = filterName;
		
	}

}
