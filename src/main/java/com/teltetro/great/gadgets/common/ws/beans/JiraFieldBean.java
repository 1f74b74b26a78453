/*
 * Holds one field definition, built either from given values or by parsing a JSON field
 * description. The JSON constructor does all the parsing. It reads id, name and the custom flag,
 * then the optional clause names, schema and scope, and finally derives the satisfaction flag and
 * the "team" type from the schema values it has already read. The shorter constructors only set
 * the values they are given and leave the rest at Java defaults. After construction, only id, name
 * and customId can change.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraFieldBean {
    private String id;
    private String name;
    private String system;
    private String schemaCustom;

    /**
     * Set only from the second entry of a clauseNames array with two or more entries. It stays
     * null in the JSON and shorter constructors when there is no such entry, but the five-argument
     * constructor sets it to an empty string.
     */
    private String clauseNames002;
    private boolean custom;
    private String type;
    /**
     * Boxed, so it stays null unless the schema supplies customId, a setter assigns it, or the
     * five-argument constructor sets it to 0.
     */
    private Integer customId;
    private boolean hasScope;
    private String scopeProjectId;
    private boolean isSatisfactionField = false;

    /**
     * Besides storing its arguments, it sets customId to 0 and clauseNames002 to "", so these
     * getters return those values instead of null; system and scopeProjectId stay null.
     */
    public JiraFieldBean(String id, String name, String type, String schemaCustom, boolean custom) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.schemaCustom = schemaCustom;
        this.custom = custom;
        this.customId = 0;
        this.hasScope = false;
        this.scopeProjectId = null;
        this.isSatisfactionField = false;
        this.clauseNames002 = "";
    }

    /**
     * Leaves custom and hasScope false and customId, system, schemaCustom and clauseNames002 null.
     */
    public JiraFieldBean(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * The id, name and custom keys are required, and getString or getBoolean throw a JSONException
     * if one is missing. Every other key is optional and guarded by has and isNull.
     */
    public JiraFieldBean(JSONObject field) {
        id = field.getString("id");
        name = field.getString("name");
        custom = field.getBoolean("custom");

        if (field.has("clauseNames") && !field.isNull("clauseNames")) {
            JSONArray clause_names_array = field.getJSONArray("clauseNames");
            // For example, ["a", "b"] yields "b", while a one-element array leaves the value null.
            if (clause_names_array.length() > 1) {
                clauseNames002 = clause_names_array.getString(1);
            }
        }

        if (field.has("schema") && !field.isNull("schema")) {
            JSONObject schema = field.getJSONObject("schema");
            if (schema.has("type") && !schema.isNull("type")) {
                type = schema.getString("type");
            }
            if (schema.has("system") && !schema.isNull("system")) {
                system = schema.getString("system");
            }
            if (schema.has("customId") && !schema.isNull("customId")) {
                customId = schema.getInt("customId");
            }
            if (schema.has("custom") && !schema.isNull("custom")) {
                schemaCustom = schema.getString("custom");
            }
        }

        // hasScope reflects only whether the scope key is present; scopeProjectId is filled only
        // for a PROJECT scope that carries a project object.
        this.hasScope = field.has("scope");

        if (this.hasScope) {
            JSONObject scope = field.getJSONObject("scope");
            if (scope.has("type") && "PROJECT".equals(scope.getString("type"))) {
                if (scope.has("project")) {
                    JSONObject project = scope.getJSONObject("project");
                    this.scopeProjectId = project.getString("id");
                }
            }
        }

        // Uses the schema type read above, so a field is marked as satisfaction only when its
        // schema custom key matches and its type is "sd-feedback" or "any".
        if (this.schemaCustom != null && this.schemaCustom.equals("com.atlassian.servicedesk:sd-request-feedback")) {
            if (this.type != null && (this.type.equals("sd-feedback") || this.type.equals("any"))) {
                this.isSatisfactionField = true;
            }
        }

        // Runs last, so this schema custom key overrides whatever type the schema gave with
        // "team".
        if ("com.atlassian.teams:rm-teams-custom-field-team".equals(this.schemaCustom)) {
            this.type = "team";
        }
    }

    /**
     * Leaves type null as well as everything the three-argument constructor leaves unset.
     */
    public JiraFieldBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCustom() {
        return custom;
    }

    public String getType() {
        return type;
    }

    public String getSystem() {
        return system;
    }

    public String getSchemaCustom() {
        return schemaCustom;
    }

    public String  getClauseNames002() {
        return clauseNames002;
    }

    public Integer getCustomId() {
        return customId;
    }

    public void setCustomId(Integer id) {
        customId = id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public boolean hasScope() {
        return hasScope;
    }

    public boolean isSatisfactionField() {
        return isSatisfactionField;
    }

    /**
     * Uses string concatenation, so a null name becomes the text "null" followed by the suffix.
     */
    public void appendSuffixToName(String suffix) {
        this.name += suffix;

    }

    public String getScopeProjectId() {
        return scopeProjectId;
    }

    /**
     * Shows only id, name, type and the satisfaction flag.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("type", type)
                .append("isSatisfactionField", isSatisfactionField)
                .toString();
    }
}
