// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

/**
 * Holds a status, an optional steps key and a CSV report; build() passes them to CheckResult.
 */
public class CheckResultBuilder {
    private final CheckStatus status;
    private String stepsToResolveKey;
    private CsvFileContent csvFileContent;

    private CheckResultBuilder(CheckStatus status) {
        this.status = status;
    }

    public static CheckResultBuilder resultBuilder(CheckStatus status) {
        return new CheckResultBuilder(status);
    }

    public CheckResultBuilder withCsvFileContent(CsvFileContent csvFileContent) {
        this.csvFileContent = csvFileContent;
        return this;
    }

    public CheckResultBuilder withStepsToResolveKey(String stepsToResolveKey) {
        this.stepsToResolveKey = stepsToResolveKey;
        return this;
    }

    public CheckResult build() {
        return new CheckResult(status, stepsToResolveKey, csvFileContent);
    }
}
