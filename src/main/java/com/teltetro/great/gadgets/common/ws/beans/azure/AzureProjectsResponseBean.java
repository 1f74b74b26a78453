package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.teltetro.great.gadgets.common.ws.beans.Project;

import org.json.JSONObject;

/**
 * A project of the Azure DevOps projects list. Azure projects have no key; the name serves as one.
 */
public class AzureProjectsResponseBean {

    @JsonProperty
    private String id;
    private String name;

    public String getName() {
        return name;
    }

    public Project toProject() {
        // JSONObject.put with null removes the key, so a null id or name makes the Project
        // constructor throw. No style is set, so the project is never next-gen.
        return new Project(new JSONObject().put("id", id).put("key", name).put("name", name));
    }
}
