package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

// Purely response corresponding POJO mapping a Jira expression response with a double result
public class JSONResponseJiraExpressionDoubleValue {

    /**
     * The length and result properties mirror the expression response JSON. The result stays null
     * when the response has no numeric result.
     */
    public static class Value {
        public long length = 0;

        @SuppressWarnings("unused")
		public Double result = null;
	}

	public Value value = null;
	public JSONResponseJiraExpressionsMeta meta = null;
}
