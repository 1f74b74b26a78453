package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.services.impl.json.response.parsers.JSONResponseJiraExpressionsMeta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Response of the Jira expression call for expressions that return one list per issue property,
 * all indexed alike (the i-th entry of each list belongs to the i-th issue of the page).
 * Maps to:
 * {
 *     "value": { "ids": [...], "keys": [...], "created": [...], "statusIds": [...], "summaries": [...] },
 *     "meta": { "issues": { "jql": { "nextPageToken": "..." } } }
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraExpressionEvaluateResponseDTO implements IExpressionEvaluateResponse {

    /**
     * Stays null when the response has no "value" key.
     */
    @JsonProperty("value")
    private Value value;

    @JsonProperty("meta")
    private Meta meta;

    public Value getValue() {
        return value;
    }

    @Override
    public Meta getMeta() {
        return meta;
    }

    /**
     * The paging part of the response; the same JSON the Gson parsers read.
     */
    public static class Meta extends JSONResponseJiraExpressionsMeta {
    }

    /**
     * The lists an expression returned. A list the expression did not ask for is null. Any other
     * list (custom fields, summaries, ...) is kept by its name in the additional properties.
     */
    public static class Value {

        @JsonProperty("ids")
        private List<String> ids;

        @JsonProperty("keys")
        private List<String> keys;

        @JsonProperty("created")
        private List<String> created;

        @JsonProperty("parentKeys")
        private List<String> parentKeys;

        @JsonProperty("issueTypeIds")
        private List<String> issueTypeIds;

        @JsonProperty("issueTypeNames")
        private List<String> issueTypeNames;

        /**
         * The levels are JSON numbers, unlike the other lists, which hold text.
         */
        @JsonProperty("hierarchyLevels")
        private List<Integer> hierarchyLevels;

        @JsonProperty("statusIds")
        private List<String> statusIds;

        /**
         * Every key of "value" that matches no field above is kept here under its JSON name. The
         * LinkedHashMap keeps the order of the response.
         */
        @JsonAnySetter
        private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

        public List<String> getIds() {
            return ids;
        }

        public List<String> getKeys() {
            return keys;
        }

        public List<String> getCreated() {
            return created;
        }

        public List<String> getParentKeys() {
            return parentKeys;
        }

        public List<String> getIssueTypeIds() {
            return issueTypeIds;
        }

        public List<String> getIssueTypeNames() {
            return issueTypeNames;
        }

        public List<Integer> getHierarchyLevels() {
            return hierarchyLevels;
        }

        public List<String> getStatusIds() {
            return statusIds;
        }

        /**
         * This is the live map, so changes to it change the bean.
         */
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }

        /**
         * @return the additional property of that name, or null when it is absent or not of the
         * asked type
         */
        public <T> T getAdditionalProperty(String name, Class<T> type) {
            // isInstance is false for null, so a missing name and a value of another type both
            // give null. An untyped JSON array arrives as a java.util.List, so ask for List.class.
            Object property = additionalProperties.get(name);
            return type.isInstance(property) ? type.cast(property) : null;
        }
    }
}
