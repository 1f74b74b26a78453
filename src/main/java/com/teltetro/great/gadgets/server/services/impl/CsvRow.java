/*
 * Builds rows of a CSV report about dashboard gadgets and their boards and filters. Callers fill
 * the package-private fields, then call a write method, which appends the current values to the
 * shared CsvFileContent. Each message-bearing write sets status and message for that one write and
 * resets them to null afterwards. One row object can therefore be reused or cloned to emit several
 * lines without earlier messages leaking into later ones.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.migration.app.check.CsvFileContent;

import java.util.List;

class CsvRow implements Cloneable {
    static final String STATUS_OK = "OK";
    static final String STATUS_WARNING = "WARNING";
    static final String STATUS_ERROR = "ERROR";

    String ownerUsername;
    String dashboardId;
    String dashboardName;
    String gadgetId;
    String gadgetName;
    String gadgetType;
    String dataSource;
    String boardId;
    String boardName;
    String filterId;
    String filterName;
    String jqlString;
    boolean permissionWarning;
    String status;
    String lastError;
    String configuration;

    private final CsvFileContent csvFile;

    CsvRow(CsvFileContent csvFile) {
        this.csvFile = csvFile;
    }

    /**
     * The copy is shallow, so the clone shares the same csvFile and its lines land in the same
     * file.
     */
    @Override
    public CsvRow clone() {
        try {
            return (CsvRow) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    void writeLineToFile() {
        // Nulls become empty strings because List.of rejects null elements. Column order puts
        // dashboardId before ownerUsername, permissionWarning is written as X, and a missing
        // status defaults to OK.
        this.csvFile.addRow(List.of(
                dashboardId != null ? dashboardId : "",
                ownerUsername != null ? ownerUsername : "",
                dashboardName != null ? dashboardName : "",
                gadgetId != null ? gadgetId : "",
                gadgetName != null ? gadgetName : "",
                gadgetType != null ? gadgetType : "",
                dataSource != null ? dataSource : "",
                boardId != null ? boardId : "",
                boardName != null ? boardName : "",
                filterId != null ? filterId : "",
                filterName != null ? filterName : "",
                permissionWarning ? "X" : "",
                jqlString != null ? jqlString : "",
                status != null ? status : STATUS_OK,
                lastError != null ? lastError : ""));
    }

    void writeErrorOrWarningLineToFile(String error, boolean isWarning) {
        this.lastError = error;
        this.status = isWarning ? STATUS_WARNING : STATUS_ERROR;

        writeLineToFile();

        this.lastError = null;
        this.status = null;
    }

    void writeErrorLineToFile(String error) {
        writeErrorOrWarningLineToFile(error, false);
    }

    void writeWarningLineToFile(String warning) {
        writeErrorOrWarningLineToFile(warning, true);
    }

    public void writeInfoLineToFile(String info) {
        this.status = STATUS_OK;
        this.lastError = info;

        writeLineToFile();

        this.lastError = null;
        this.status = null;
    }
}
