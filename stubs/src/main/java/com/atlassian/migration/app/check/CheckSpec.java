// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A pre-migration check: its id, title, description and the steps to resolve it by key. */
public class CheckSpec {
    private final String checkId;
    private final String title;
    private final String description;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, String description, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.description = description;
        this.stepsToResolve = stepsToResolve == null ? null : Collections.unmodifiableMap(new HashMap<>(stepsToResolve));
    }

    public String getCheckId() {
        return checkId;
    }

    /** The problems of this spec; empty when it is complete. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (isBlank(checkId)) {
            errors.add("checkId must not be blank");
        }
        if (isBlank(title)) {
            errors.add("title must not be blank");
        }
        if (isBlank(description)) {
            errors.add("description must not be blank");
        }
        if (stepsToResolve != null) {
            for (Map.Entry<String, String> step : stepsToResolve.entrySet()) {
                if (isBlank(step.getKey()) || isBlank(step.getValue())) {
                    errors.add("stepsToResolve entry '" + step.getKey() + "' must have a key and a text");
                }
            }
        }
        return errors;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
