package com.teltetro.great.gadgets.common.ws.beans;

import java.util.List;
import java.util.Map;

/**
 * Holds the issues and the group-by field values for time in status data.
 */
public class TimeInStatusIssueInfoResultBean {
	
	private final List<IssueInfoBean> issues;
	
	private final Map<String, String> groupByFieldValues;
	
	/**
	 * Both collections are stored by reference, with no copy and no null check.
	 */
	public TimeInStatusIssueInfoResultBean(List<IssueInfoBean> issues, Map<String, String> groupByFieldValues) {
		this.issues = issues;
		this.groupByFieldValues = groupByFieldValues;
	}

	public List<IssueInfoBean> getIssues() {
		return issues;
	}

	/**
	 * @return the groupByFieldValues
	 */
	public Map<String, String> getGroupByFieldValues() {
		return groupByFieldValues;
	}

}
