// Stand-in for the Jira host API (com.atlassian.jira.sharing.search): only the members the plug-in calls.
package com.atlassian.jira.sharing.search;

public class SharedEntitySearchParametersBuilder {
    private String name;
    private SharedEntitySearchContext entitySearchContext;
    private SharedEntitySearchParameters.TextSearchMode textSearchMode;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext entitySearchContext) {
        this.entitySearchContext = entitySearchContext;
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode textSearchMode) {
        this.textSearchMode = textSearchMode;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        final String name = this.name;
        final SharedEntitySearchContext entitySearchContext = this.entitySearchContext;
        final SharedEntitySearchParameters.TextSearchMode textSearchMode = this.textSearchMode;
        return new SharedEntitySearchParameters() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public SharedEntitySearchContext getEntitySearchContext() {
                return entitySearchContext;
            }

            @Override
            public TextSearchMode getTextSearchMode() {
                return textSearchMode;
            }
        };
    }
}
