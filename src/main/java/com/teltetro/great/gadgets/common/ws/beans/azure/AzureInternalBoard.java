/*
 * Models one board and derives lookup data from its columns when they are assigned. The derived
 * data is the ordered list of work item types and three sets of states, grouped by each column's
 * type. setColumns is what fills these collections, so they stay empty until it is called.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AzureInternalBoard {

    private String id;
    private String name;
    private List<AzureInternalBoardColumn> columns;
    private String projectId;
    private String teamId;

    /**
     * Holds types in first-seen order without duplicates; getWorkItemTypes returns this same list,
     * so callers see later additions.
     */
    private final List<String> workItemTypes = new ArrayList<>();
    private final Set<String> workItemStatesNew = new HashSet<>();
    private final Set<String> workItemStatesInProgress = new HashSet<>();
    private final Set<String> workItemStatesCompleted = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTeamId() {
        return teamId;
    }

    public List<String> getWorkItemTypes() {
        return workItemTypes;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public List<AzureInternalBoardColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AzureInternalBoardColumn> columns) {
        this.columns = columns;

        // The derived collections are never cleared, so a second call adds to what earlier calls
        // collected. Example: mappings {Bug=Active} and then {Bug=Closed, Task=Done} give the
        // types [Bug, Task].
        for (AzureInternalBoardColumn column : columns) {
            for (String type : column.getStateMappings().keySet()) {
                if (!workItemTypes.contains(type)) {
                    workItemTypes.add(type);
                }
            }

            for (String state : column.getStateMappings().values()) {
                // Column types other than incoming, inProgress and outgoing match no case, so
                // their states go into no set.
                switch (column.getColumnType()) {
                    case "incoming" -> workItemStatesNew.add(state);
                    case "inProgress" -> workItemStatesInProgress.add(state);
                    case "outgoing" -> workItemStatesCompleted.add(state);
                }
            }
        }
    }
}
