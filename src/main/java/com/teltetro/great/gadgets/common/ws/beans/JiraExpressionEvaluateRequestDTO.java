package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the Jira expression call (POST .../expression/evaluate): the expression and the JQL whose
 * issues it is evaluated over, one page at a time.
 * Maps to:
 * {
 *     "expression": "...",
 *     "context": { "issues": { "jql": { "query": "...", "maxResults": 100, "nextPageToken": "..." } } }
 * }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JiraExpressionEvaluateRequestDTO {

    @JsonProperty("expression")
    private final String expression;

    @JsonProperty("context")
    private final Context context;

    public JiraExpressionEvaluateRequestDTO(String expression, Context context) {
        this.expression = expression;
        this.context = context;
    }

    /**
     * Each nested class has its own NON_NULL. A null issues or jql is left out instead of being
     * written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Context {
        @JsonProperty("issues")
        private final Issues issues;

        public Context(Issues issues) {
            this.issues = issues;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Issues {
        @JsonProperty("jql")
        private final Jql jql;

        public Issues(Jql jql) {
            this.jql = jql;
        }
    }

    /**
     * A null nextPageToken (the first page) is left out of the body.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Jql {
        @JsonProperty("query")
        private final String query;

        /**
         * An int is never null, so NON_NULL always writes maxResults, even when 0 is passed.
         */
        @JsonProperty("maxResults")
        private final int maxResults;

        @JsonProperty("nextPageToken")
        private final String nextPageToken;

        public Jql(String query, int maxResults, String nextPageToken) {
            this.query = query;
            this.maxResults = maxResults;
            this.nextPageToken = nextPageToken;
        }
    }
}
