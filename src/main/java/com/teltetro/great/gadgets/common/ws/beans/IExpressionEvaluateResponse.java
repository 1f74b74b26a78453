package com.teltetro.great.gadgets.common.ws.beans;

/**
 * Generic interface for Jira Expression evaluation responses that support pagination via meta.issues.jql.nextPageToken
 */
public interface IExpressionEvaluateResponse {
    JiraExpressionEvaluateResponseDTO.Meta getMeta();

    /**
     * Convenience method to safely extract the next page token from the response
     * @return the next page token, or null if not available
     */
    default String getNextPageToken() {
        JiraExpressionEvaluateResponseDTO.Meta meta = getMeta();
        // Each level of the meta path may be absent, for example on the last page. Any missing
        // level yields null, so callers can treat null as "no more pages".
        if (meta != null && meta.getIssues() != null && meta.getIssues().getJql() != null) {
            return meta.getIssues().getJql().getNextPageToken();
        }
        return null;
    }
}
