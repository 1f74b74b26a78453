// Stand-in for the Jira host API (com.atlassian.greenhopper.service): only the members the plug-in calls.
package com.atlassian.greenhopper.service;

import java.util.List;

public interface ServiceOutcome<T> {
    boolean isValid();

    T getValue();

    /** The error messages; the plug-in only prints them. */
    List<String> getErrors();
}
