// Stands in for the Jira host: who may use a saved filter (its owner, or a user it is shared with).
package com.atlassian.jira.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Share permissions of the data file: "global", "authenticated", "group" (with "group") and "project"
 * (with "project"; every logged-in user may browse every project of the stand-in).
 */
final class FilterVisibility {

    private FilterVisibility() {
    }

    static boolean canUse(StandInData data, ObjectNode sharedEntity, ObjectNode user) {
        if (user != null && user.path("name").asText().equalsIgnoreCase(sharedEntity.path("owner").asText())) {
            return true;
        }
        for (JsonNode perm : sharedEntity.path("sharePermissions")) {
            switch (perm.path("type").asText()) {
                case "global":
                    return true;
                case "authenticated":
                case "loggedin":
                // Project shares ignore any role here; Jira limits them to the role's members.
                case "project":
                    if (user != null) {
                        return true;
                    }
                    break;
                case "group":
                    if (user != null && data.groupsOf(user).contains(perm.path("group").asText())) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }
}
