/*
 * Maps an Azure work item search response; count defaults to 0 and value holds the parsed work
 * items.
 */
package com.teltetro.great.gadgets.common.services.impl.json.response.parsers.azure;

import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseSearchForIssuesUtil;

public class JSONResponseSearchForAzureWorkItemsFieldValue {
    public long count = 0L;
    public JSONResponseSearchForIssuesUtil.IssuesCollection value = null; // maps to the work items in Azure
}
