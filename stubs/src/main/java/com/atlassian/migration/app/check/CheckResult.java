// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

/** The outcome of a check: its status, the key of the steps to resolve it, and an optional CSV report. */
public class CheckResult {
    private final CheckStatus status;
    private final String stepsToResolveKey;
    private final CsvFileContent csvFileContent;

    public CheckResult(CheckStatus status, String stepsToResolveKey) {
        this(status, stepsToResolveKey, null);
    }

    public CheckResult(CheckStatus status, String stepsToResolveKey, CsvFileContent csvFileContent) {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
        this.csvFileContent = csvFileContent;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public String getStepsToResolveKey() {
        return stepsToResolveKey;
    }

    public CsvFileContent getCsvFileContent() {
        return csvFileContent;
    }
}
