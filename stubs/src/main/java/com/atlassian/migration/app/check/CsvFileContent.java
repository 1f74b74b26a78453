// Stand-in for the Jira host API (com.atlassian.migration.app.check): only the members the plug-in calls.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A CSV report: its column headers and rows, in the order they were added. */
public class CsvFileContent {
    private final List<String> columnHeaders;
    private final List<List<String>> rows = new ArrayList<>();

    public CsvFileContent(List<String> columnHeaders) {
        this.columnHeaders = Collections.unmodifiableList(new ArrayList<>(columnHeaders));
    }

    public void addRow(List<String> row) {
        rows.add(Collections.unmodifiableList(new ArrayList<>(row)));
    }

    public List<String> getColumnHeaders() {
        return columnHeaders;
    }

    public List<List<String>> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
