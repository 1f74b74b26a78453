/*
 * Mirrors the meta part of a Jira expression response, reached as meta.issues.jql.nextPageToken;
 * each level the parser leaves out stays null, so callers check each getter.
 */
package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

public class JSONResponseJiraExpressionsMeta {

    public static class Issues {

        public static class Jql {
            public String nextPageToken = null;

            public String getNextPageToken() {
                return nextPageToken;
            }
        }

        public Jql jql = null;

        public Jql getJql() {
            return jql;
        }
    }

	public Issues issues = null;

	public Issues getIssues() {
		return issues;
	}

}
