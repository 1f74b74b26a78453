// Stand-in for the Jira host API (com.atlassian.jira.sharing.search): only the members the plug-in calls.
package com.atlassian.jira.sharing.search;

public class SharedEntitySearchParametersBuilder {
    private String name;
    private SharedEntitySearchParameters.TextSearchMode textSearchMode;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /** The host's search always finds the filters the user may use, the one context the plug-in asks for. */
    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext entitySearchContext) {
        // The argument is dropped here; Jira's builder keeps it in the parameters it builds.
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode textSearchMode) {
        this.textSearchMode = textSearchMode;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        final String name = this.name;
        final SharedEntitySearchParameters.TextSearchMode textSearchMode = this.textSearchMode;
        return new SharedEntitySearchParameters() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public TextSearchMode getTextSearchMode() {
                return textSearchMode;
            }
        };
    }
}
