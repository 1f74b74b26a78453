package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;

/**
 * Result of a project search: the found projects and whether this is the last page.
 */
public class SearchProjectBeanResult {
	
	/**
	 * The list is stored as given, so changes made by the caller show here too.
	 */
	public final List<Project> projects;
	public final boolean isLast;
	
	public SearchProjectBeanResult(List<Project> projects, boolean isLast) {
		this.projects = projects;
		this.isLast = isLast;
	}

}
