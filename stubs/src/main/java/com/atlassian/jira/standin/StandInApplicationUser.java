// Stands in for the Jira host: a user of the data file.
package com.atlassian.jira.standin;

import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A user of the data file.
 */
public final class StandInApplicationUser implements ApplicationUser {

    final ObjectNode node;

    StandInApplicationUser(ObjectNode node) {
        this.node = node;
    }

    static StandInApplicationUser of(ObjectNode node) {
        return node == null ? null : new StandInApplicationUser(node);
    }

    @Override
    public String getKey() {
        return node.path("key").asText();
    }

    @Override
    public String getUsername() {
        return node.path("name").asText();
    }

    @Override
    public String getDisplayName() {
        return node.path("displayName").asText(getUsername());
    }

    @Override
    public boolean isActive() {
        return node.path("active").asBoolean(true);
    }

    @Override
    public String toString() {
        return getUsername() + "(" + getKey() + ")";
    }
}
