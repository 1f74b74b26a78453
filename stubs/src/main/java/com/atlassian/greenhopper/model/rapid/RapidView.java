// Stand-in for the Jira host API (com.atlassian.greenhopper.model.rapid): only the members the plug-in calls.
package com.atlassian.greenhopper.model.rapid;

/** An agile board and the saved filter it shows. */
public class RapidView {
    private final Long id;
    private final String name;
    private final Long savedFilterId;

    public RapidView(Long id, String name, Long savedFilterId) {
        this.id = id;
        this.name = name;
        this.savedFilterId = savedFilterId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSavedFilterId() {
        return savedFilterId;
    }
}
