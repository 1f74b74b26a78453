package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

// Purely response corresponding POJO mapping a Jira expression response with an integer value

public class JSONResponseJiraExpressionIntValue {

	/**
	 * Stays 0 when the response has no value, so 0 cannot be told apart from a missing value.
	 */
	public int value = 0;
	public JSONResponseJiraExpressionsMeta meta = null;

}
