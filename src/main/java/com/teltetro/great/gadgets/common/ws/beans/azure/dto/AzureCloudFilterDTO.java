/*
 * Represents one node of a query tree, either a folder or a query, with optional children.
 * getNestedPublicQueries walks the tree, and toJiraCloudFieldBean turns one node into a
 * JiraCloudFilterBean built from its id and name.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure.dto;

import com.teltetro.great.gadgets.common.ws.beans.JiraCloudFilterBean;

import java.util.ArrayList;
import java.util.List;

public class AzureCloudFilterDTO {

    private String name;
    private String id;
    private String path;
    private boolean isFolder;
    private boolean isPublic;
    private ArrayList<AzureCloudFilterDTO> children;

    public JiraCloudFilterBean toJiraCloudFieldBean() {
        return new JiraCloudFilterBean(id, name);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public boolean getIsFolder() {
        return isFolder;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public ArrayList<AzureCloudFilterDTO> getChildren() {
        return children;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setChildren(ArrayList<AzureCloudFilterDTO> children) {
        this.children = children;
    }

    /**
     * Walks depth-first, parent before children, and appends to the caller's list rather than
     * returning a new one. Only public non-folder nodes are added, but folders are still
     * descended, and a null children list ends the branch. Example: a public folder holding a
     * public query and a private query adds just the public query.
     */
    public void getNestedPublicQueries(List<AzureCloudFilterDTO> queries) {
        if (!isFolder && isPublic) {
            queries.add(this);
        }

        if (children == null) {
            return;
        }

        for (AzureCloudFilterDTO child : children) {
            child.getNestedPublicQueries(queries);
        }
    }
}
