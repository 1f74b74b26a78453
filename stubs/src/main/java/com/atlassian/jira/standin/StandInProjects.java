// Stands in for the Jira host: the projects of the data file.
package com.atlassian.jira.standin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Finds the projects of the data file by id.
 */
public class StandInProjects implements ProjectManager {

    private final StandInData data;

    public StandInProjects(StandInData data) {
        this.data = data;
    }

    @Override
    public Project getProjectObj(Long id) {
        if (id == null) {
            return null;
        }
        ObjectNode p = StandInData.find(data.projects, String.valueOf(id), "id");
        return p == null ? null : new StandInProject();
    }

    /** A project of the data file; the plug-in only asks whether there is one. */
    static final class StandInProject implements Project {
    }
}
