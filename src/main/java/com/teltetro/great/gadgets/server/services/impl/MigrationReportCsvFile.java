/*
 * Builds rows for a migration report CSV whose fifteen column headers are fixed when the object is
 * created. Every row handed out is tied to the same CsvFileContent, optionally prefilled with
 * dashboard and gadget identifiers, and the shared content is read back through getCsvFile.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.migration.app.check.CsvFileContent;

import java.util.List;

class MigrationReportCsvFile {

    private final CsvFileContent csvFile;

    MigrationReportCsvFile() {
        // Header order is the column order of the report; there are fifteen columns.
        csvFile = new CsvFileContent(List.of("Dashboard ID", "Dashboard Owner", "Dashboard Name", "Gadget ID", "Gadget Name", "Gadget Type",
                "Data Source", "Board ID", "Board Name", "Filter ID", "Filter Name", "Permission Warning", "JQL", "Status", "Message"));
    }

    CsvRow getEmptyRow() {
        return new CsvRow(csvFile);
    }

    CsvRow getRowForDashboardAndGadget(String dashboardId, String dashboardName, String gadgetId, String gadgetType) {
        final CsvRow csvRow = new CsvRow(csvFile);
        csvRow.dashboardId = dashboardId;
        csvRow.dashboardName = dashboardName;
        csvRow.gadgetId = gadgetId;
        csvRow.gadgetType = gadgetType;

        return csvRow;
    }

    /**
     * Despite the name, only the dashboard ID is set here; the gadget fields keep whatever CsvRow
     * starts with.
     */
    CsvRow getRowForDashboardAndGadget(String dashboardId) {
        final CsvRow csvRow = new CsvRow(csvFile);
        csvRow.dashboardId = dashboardId;

        return csvRow;
    }

    public CsvFileContent getCsvFile() {
        return csvFile;
    }
}
