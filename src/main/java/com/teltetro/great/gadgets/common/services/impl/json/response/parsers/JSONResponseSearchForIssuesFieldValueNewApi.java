/*
 * Maps one search response page: its next-page token and its issues.
 */
package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

public class JSONResponseSearchForIssuesFieldValueNewApi {

    public String nextPageToken;
    public JSONResponseSearchForIssuesUtil.IssuesCollection issues = null;

}
