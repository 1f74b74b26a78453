package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

import com.teltetro.connect.base.rest.client.JiraRestServiceProvider;

// Purely response corresponding POJO mapping a single JIRA field search response

public class JSONResponseSearchForIssuesFieldValue extends JiraRestServiceProvider.ResponsePageInfo {

	/**
	 * Paging fields come from ResponsePageInfo. The issues array is read through an
	 * IssuesCollection adapter, so only its length is kept here.
	 */
	public JSONResponseSearchForIssuesUtil.IssuesCollection issues = null;

}
