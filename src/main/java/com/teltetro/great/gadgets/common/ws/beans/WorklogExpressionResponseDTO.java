/*
 * Jackson target for an expression-evaluation response whose value is a list of issues, each
 * carrying its id, key and worklog entries, alongside the shared Meta block. Unknown JSON keys are
 * ignored on both the outer and the nested class, so extra response fields do not fail
 * deserialization. getMeta satisfies IExpressionEvaluateResponse, which lets callers read metadata
 * without knowing the shape of value.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response DTO for Jira expression evaluation with worklogs.
 * Maps to: 
 * {
 *     "value": [
 *         {
 *             "id": "10000",
 *             "key": "ABC-1",
 *             "worklogs": [
 *                 {
 *                     "author": {
 *                         "displayName": "Example User",
 *                         "accountId": "12345"
 *                     },
 *                     "timeSpent": "2h 30m",
 *                     "started": "2026-01-01T10:00:00.000+0000"
 *                 }
 *             ]
 *         }
 *     ],
 *     "meta": {...}
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorklogExpressionResponseDTO implements IExpressionEvaluateResponse {
    
    /**
     * Has no default, so it stays null when the response lacks a value key.
     */
    private List<IssueWorklogData> value;
    private JiraExpressionEvaluateResponseDTO.Meta meta;
    
    public List<IssueWorklogData> getValue() {
        return value;
    }
    
    public void setValue(List<IssueWorklogData> value) {
        this.value = value;
    }
    
    @Override
    public JiraExpressionEvaluateResponseDTO.Meta getMeta() {
        return meta;
    }
    
    public void setMeta(JiraExpressionEvaluateResponseDTO.Meta meta) {
        this.meta = meta;
    }
    
    /**
     * Represents a single issue's worklog data in the expression response.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IssueWorklogData {
        private String id;
        private String key;
        /**
         * Each worklog object is mapped through WorklogEntryBean's own field annotations.
         */
        private List<WorklogEntryBean> worklogs;
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public String getKey() {
            return key;
        }
        
        public void setKey(String key) {
            this.key = key;
        }
        
        public List<WorklogEntryBean> getWorklogs() {
            return worklogs;
        }
        
        public void setWorklogs(List<WorklogEntryBean> worklogs) {
            this.worklogs = worklogs;
        }
    }
}
