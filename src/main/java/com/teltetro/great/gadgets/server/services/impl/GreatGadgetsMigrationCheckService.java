/*
 * Supplies the migration framework with three pre-migration checks: getAvailableChecks advertises
 * their specs, and executeCheck runs one of them by ID. Two checks scan every dashboard. One lists
 * dashboards that hold the app's gadgets but lack a project all-roles edit share. The other parses
 * each gadget's stored configuration JSON and resolves every filter or board it references, to
 * report whether that filter is shared acceptably. Both checks run their Jira calls between
 * JiraThreadLocalUtils.preCall and postCall, build a CsvFileContent for the result, and write the
 * same rows to a timestamped CSV under the Jira data directory, with per-run maps memoising filter
 * and board lookups.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.JiraFeatureFlagRegistrar;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.CsvFileContent;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.teltetro.great.gadgets.server.util.JiraServerUtil;

import io.atlassian.fugue.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class keeps no mutable fields: caches, report content and result flags are created inside
 * each check run and passed down as arguments, so separate runs never see each other's state
 * through this instance.
 */
@ExportAsService()
@Named
/**
 * Provides Jira Cloud Migration Assistant with pre-migration checks that this app needs to check and resolve.
 */
public class GreatGadgetsMigrationCheckService implements PreMigrationCheckRepository {
    /**
     * The slf4j logger carries every message; the log4j logger below is used only as the argument
     * to JiraThreadLocalUtils.postCall.
     */
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(GreatGadgetsMigrationCheckService.class);
    private static final Logger jiraThreadLog = Logger.getLogger(GreatGadgetsMigrationCheckService.class);

    private static final String SERVER_APP_KEY = "com.teltetro.great.gadgets.server";
    /**
     * Used by isOurGadget, which needs the app key followed by a colon, so a spec URI where the
     * key is followed by other characters, such as ".x", does not match.
     */
    private static final String SERVER_APP_KEY_WITH_COLON = SERVER_APP_KEY + ":";

    /**
     * This ID is advertised but has no branch in executeCheck, so running it always falls through
     * to the generic warning result.
     */
    private static final String CHECK_ID_MIGRATOR_NEEDED = "warn-about-gg-migrator-needed-in-cloud";
    private static final String CHECK_ID_UNSHARED_FILTERS = "warn-about-unshared-filters-in-gadgets";
    private static final String CHECK_ID_DASHBOARD_EDIT_PERMISSIONS = "warn-about-dashboard-edit-permissions";

    /**
     * Gadget configurations can hold up to ten data sources, read from keys such as filterName,
     * filterNameA up to filterNameI; the empty suffix selects the unsuffixed key, and this order
     * fixes the order of the report rows for a gadget.
     */
    private static final String[] FILTER_NAME_SUFFIXES = {"", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    private static final String REPORTS_SUBFOLDER = "great-gadgets-migration-reports";
    /**
     * Seconds are the finest unit here, so two runs of the same check within one second resolve to
     * the same file name, and the later write replaces the earlier file's content.
     */
    private static final DateTimeFormatter REPORT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final PortalPageManager portalPageManager;
    private final SearchRequestManager searchRequestManager;
    private final RapidViewService rapidViewService;
    private final GroupManager groupManager;
    private final PortletConfigurationManager portletConfigurationManager;
    private final FeatureManager featureManager;
    private final JiraHome jiraHome;

    /**
     * Every collaborator is a Jira or agile-board component imported into the plugin; the
     * constructor only stores them.
     */
    @Autowired
    public GreatGadgetsMigrationCheckService(@ComponentImport PortalPageManager portalPageManager,
                                             @ComponentImport SearchRequestManager searchRequestManager,
                                             @ComponentImport RapidViewService rapidViewService,
                                             @ComponentImport GroupManager groupManager,
                                             @ComponentImport PortletConfigurationManager portletConfigurationManager,
                                             @ComponentImport FeatureManager featureManager,
                                             @ComponentImport JiraHome jiraHome) {
        this.portalPageManager = portalPageManager;
        this.searchRequestManager = searchRequestManager;
        this.rapidViewService = rapidViewService;
        this.groupManager = groupManager;
        this.portletConfigurationManager = portletConfigurationManager;
        this.featureManager = featureManager;
        this.jiraHome = jiraHome;
    }

    @Override
    public Set<CheckSpec> getAvailableChecks() {
        // Each factory validates its spec and only logs problems, so a spec that fails validation
        // is still advertised here.
        return Set.of(
                createMigratorNeededCheck(),
                createUnsharedFiltersCheck(),
                createDashboardEditPermissionsCheck()
        );
    }

    @Override
    public CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext) {
        // The constant is on the left of equals, so a null checkId is not dereferenced and falls
        // through to the generic warning.
        if (CHECK_ID_UNSHARED_FILTERS.equals(checkId)) {
            return executeUnsharedFiltersCheck();
        }

        if (CHECK_ID_DASHBOARD_EDIT_PERMISSIONS.equals(checkId)) {
            return executeDashboardEditPermissionsCheck();
        }

        // Reached for the migrator-needed check and for any unrecognised ID: a WARNING with no CSV
        // that points at the spec's steps-to-fix text, so that requirement is shown on every run.
        return new CheckResult(CheckStatus.WARNING, "steps-to-fix");
    }

    private static CheckSpec createMigratorNeededCheck() {
        // The map key "steps-to-fix" must equal the key given to each CheckResult, because results
        // refer to the resolution text only through that key.
        CheckSpec spec = new CheckSpec(
                CHECK_ID_MIGRATOR_NEEDED,
                "Requirements",
                "Great Gadgets Migration Assistant app must be installed in Jira Cloud before running the migration",
                Collections.singletonMap("steps-to-fix",
                        "The Great Gadgets Migration Assistant app must be installed in Jira Cloud before running the migration. " +
                                "Please refer to the migration documentation for instructions on how to install this app. " +
                                "If the app is already installed, you can ignore this warning."
                )
        );

        // validate returns a list of messages; an empty list means the spec is valid, and a
        // non-empty one is logged but does not stop the spec from being returned.
        List<String> validationErrors = spec.validate();
        if (!validationErrors.isEmpty()) {
            log.error("Validation errors found for '{}': {}", CHECK_ID_MIGRATOR_NEEDED, validationErrors);
        }

        return spec;
    }

    private static CheckSpec createUnsharedFiltersCheck() {
        // The description says the cloud app cannot read unshared filters;
        // executeUnsharedFiltersCheck defines acceptable sharing through
        // hasAcceptableSharePermission.
        CheckSpec spec = new CheckSpec(
                CHECK_ID_UNSHARED_FILTERS,
                "Filter Sharing & Gadget Configuration Checks",
                "Some gadgets are configured with filters that are not shared. Great Gadgets cloud app will not be able to access these filters.",
                Collections.singletonMap("steps-to-fix",
                        "Please download the report and check whether there are any filters that need to be shared. If there are, share them by granting View permission to at least one Project – All roles or to All logged-in users before running the migration. " +
                                "Also, review the app documentation for any additional data preparation steps required before starting the migration."
                )
        );

        List<String> validationErrors = spec.validate();
        if (!validationErrors.isEmpty()) {
            log.error("Validation errors found for '{}': {}", CHECK_ID_UNSHARED_FILTERS, validationErrors);
        }

        return spec;
    }

    private static CheckSpec createDashboardEditPermissionsCheck() {
        // The report this text mentions is the CSV built by executeDashboardEditPermissionsCheck,
        // whose data rows hold the ID, name and owner of each dashboard found lacking the share.
        CheckSpec spec = new CheckSpec(
                CHECK_ID_DASHBOARD_EDIT_PERMISSIONS,
                "Dashboard Permissions",
                "The app needs edit permissions for the Jira dashboards in order to migrate the gadgets.",
                Collections.singletonMap("steps-to-fix",
                        "The app needs edit permissions for the Jira dashboards in order to migrate the gadgets. " +
                                "Please download the report to identify the dashboards that are missing the edit permissions. " +
                                "You can grant the required permissions automatically (recommended) by clicking Fix Dashboard Permissions " +
                                "on the app's Great Gadgets Migration page in Jira Administration, or you can grant them manually. " +
                                "This must be done before running the migration. " +
                                "Please refer to the app migration documentation for detailed instructions. " +
                                "If the report is empty, you can ignore this warning."
                )
        );

        List<String> validationErrors = spec.validate();
        if (!validationErrors.isEmpty()) {
            log.error("Validation errors found for '{}': {}", CHECK_ID_DASHBOARD_EDIT_PERMISSIONS, validationErrors);
        }

        return spec;
    }

    /**
     * Checks every dashboard that contains a GG gadget for a project share permission (all roles)
     * with edit rights. Dashboards without one are listed in the CSV report, which is also written to disk.
     */
    private CheckResult executeDashboardEditPermissionsCheck() {
        log.warn("Executing dashboard edit permissions check");

        // Status rows such as the report path and "Completed" share these three columns, with
        // their label in the first cell.
        CsvFileContent csv = new CsvFileContent(List.of(
                "Dashboard ID",
                "Dashboard Name",
                "Owner"));

        // The file is resolved before scanning so its path can become the first CSV row; the rows
        // are written to it only after the scan, and a null file skips the disk copy.
        File reportFile = resolveReportFile("dashboard-edit-permissions-report");
        if (reportFile != null) {
            csv.addRow(List.of("Report written to", reportFile.getAbsolutePath()));
        } else {
            csv.addRow(List.of("Failed to create report file on disk"));
        }

        // postCall runs in the finally block so the thread-local state set up here is torn down
        // even if the scan throws.
        JiraThreadLocalUtils.preCall();
        boolean hasErrors = false;
        try {
            HashSet<Long> dashboardIds = new HashSet<>();
            // IDs are gathered first and each page is fetched again by ID in the loop; the set
            // drops any duplicate IDs.
            portalPageManager.getAll().foreach(portalPage -> dashboardIds.add(portalPage.getId()));
            log.warn("Starting dashboard edit permissions check for {} dashboards", dashboardIds.size());

            for (Long dashboardId : dashboardIds) {
                // A failure on one dashboard is logged and skipped: it adds no CSV row and does
                // not set hasErrors, so the scan continues with the next ID.
                try {
                    PortalPage page = portalPageManager.getPortalPageById(dashboardId);
                    log.warn("Processing dashboard {} '{}'", dashboardId, page.getName());

                    // Dashboards without the app's gadgets are never reported, whatever their
                    // permissions.
                    if (!JiraServerUtil.hasGGGadgets(dashboardId, portletConfigurationManager, log)) {
                        continue;
                    }
                    log.warn("This dashboard has GG gadgets");

                    // A single flagged dashboard is enough to turn the result into a WARNING.
                    if (!hasAnyProjectAllRolesEditPermission(page)) {
                        hasErrors = true;
                        csv.addRow(List.of(
                                String.valueOf(dashboardId),
                                page.getName(),
                                page.getOwnerUserName()));
                    }
                } catch (Exception e) {
                    log.error("Error checking edit permissions for dashboard {}", dashboardId, e);
                }
            }

            // Added only when the loop finishes without an outer exception, so a report lacking
            // "Completed" marks a scan that stopped early.
            csv.addRow(List.of("Completed"));
        } catch (Exception e) {
            log.error("Error checking dashboard edit permissions", e);
        } finally {
            JiraThreadLocalUtils.postCall(jiraThreadLog, null);
        }

        log.warn("Done executing dashboard edit permissions check");

        writeCsvToDisk(csv, reportFile);

        // SUCCESS whenever no dashboard was flagged, which also covers a scan stopped by an outer
        // exception before any flag was set; that report then lacks the "Completed" row.
        if (!hasErrors) {
            return CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS)
                    .withCsvFileContent(csv)
                    .build();
        }

        return CheckResultBuilder.resultBuilder(CheckStatus.WARNING)
                .withCsvFileContent(csv)
                .withStepsToResolveKey("steps-to-fix")
                .build();
    }

    /**
     * A share counts only if it is a project share with edit rights, names a project in param1 and
     * has no role in param2, which means all roles of that project. For example, project 10000
     * with no role returns true, while the same project limited to one role, or a group share,
     * does not count.
     */
    private static boolean hasAnyProjectAllRolesEditPermission(PortalPage page) {
        for (SharePermission perm : page.getPermissions()) {
            if (ShareType.Name.PROJECT.equals(perm.getType())
                    && perm.isEdit()
                    && perm.getParam1() != null
                    && perm.getParam2() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the path of a timestamped report file under the Jira data folder and creates the
     * directory if needed. Returns {@code null} if reports cannot be persisted.
     */
    private File resolveReportFile(String baseFileName) {
        try {
            // createDirectories does nothing when the folder already exists; if it cannot be
            // created, the exception is caught below and null is returned.
            File reportsDir = new File(jiraHome.getDataDirectory(), REPORTS_SUBFOLDER);
            Files.createDirectories(reportsDir.toPath());

            String timestamp = LocalDateTime.now().format(REPORT_TIMESTAMP_FORMATTER);
            // For base name "filter-check-report" this gives "filter-check-report-" followed by
            // the formatted timestamp and ".csv", placed inside the reports subfolder.
            String fileName = String.format("%s-%s.csv", baseFileName, timestamp);
            return new File(reportsDir, fileName);
        } catch (Exception e) {
            log.error("Could not resolve migration report directory under the Jira data folder", e);
            return null;
        }
    }

    /**
     * Writes a {@link CsvFileContent} to a CSV file on disk. Fields containing commas, quotes, or
     * newlines are quoted; embedded quotes are doubled.
     */
    private void writeCsvToDisk(CsvFileContent csv, File target) {
        // A null target means resolveReportFile failed; the check still returns its CSV to the
        // framework, and only the disk copy is skipped.
        if (target == null) {
            return;
        }
        // With no open options, newBufferedWriter creates the file or truncates an existing one.
        // The try-with-resources flushes and closes it, and an IOException is only logged, so the
        // check result is not affected.
        try (BufferedWriter writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            writer.write(toCsvLine(csv.getColumnHeaders()));
            // Every line, the last one included, ends with CRLF.
            writer.write("\r\n");
            for (List<String> row : csv.getRows()) {
                writer.write(toCsvLine(row));
                writer.write("\r\n");
            }
            log.warn("Migration report written to '{}'", target.getAbsolutePath());
        } catch (IOException e) {
            log.error("Could not write migration report to '{}'", target.getAbsolutePath(), e);
        }
    }

    /**
     * Each field is escaped and followed by a comma, and the final comma is then removed. For
     * example, ["a", "b,c"] becomes a,"b,c", while an empty list and a list holding one empty
     * field both give an empty line.
     */
    private static String toCsvLine(List<String> fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            line.append(escapeCsvField(field)).append(',');
        }
        // strip the trailing comma
        if (line.length() > 0) {
            line.setLength(line.length() - 1);
        }
        return line.toString();
    }

    private static String escapeCsvField(String field) {
        // A null field is written as an empty cell. For example, He said "ok" contains a quote, so
        // it becomes "He said ""ok""" with the inner quotes doubled and the whole field wrapped in
        // quotes.
        String value = field != null ? field : "";
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private CheckResult executeUnsharedFiltersCheck() {
        log.warn("Executing unshared filters check");
        // General messages go through getEmptyRow(), while per-gadget results go through rows from
        // getRowForDashboardAndGadget; getCsvFile() later turns everything collected into the
        // returned CSV.
        MigrationReportCsvFile migrationReport = new MigrationReportCsvFile();

        File reportFile = resolveReportFile("filter-check-report");
        if (reportFile != null) {
            migrationReport.getEmptyRow().writeInfoLineToFile("Report written to: " + reportFile.getAbsolutePath());
        } else {
            migrationReport.getEmptyRow().writeErrorLineToFile("Failed to create report file on disk");
        }

        JiraThreadLocalUtils.preCall();
        try {
            // Pick an active administrator as the user for board lookups
            ApplicationUser admin = groupManager.getUsersInGroup("jira-administrators")
                    .stream()
                    .filter(ApplicationUser::isActive)
                    .findFirst()
                    .orElse(null);

            if (admin == null) {
                log.error("No active administrators found");
                migrationReport.getEmptyRow().writeErrorLineToFile("No active administrators found - this will prevent boards verification");
            } else {
                // Records which account was used for board lookups and whether the feature flag
                // that lets admins edit private filters and dashboards is on, which helps when
                // reading board errors in the report.
                migrationReport.getEmptyRow().writeInfoLineToFile(String.format("Current user: '%s - %s'. ADMINS_CAN_EDIT_PRIVATE_FILTERS_AND_DASHBOARDS=%b",
                        admin.getUsername(),
                        admin.getDisplayName(),
                        featureManager.isEnabled(JiraFeatureFlagRegistrar.ADMINS_CAN_EDIT_PRIVATE_FILTERS_AND_DASHBOARDS)));
            }

            // Collect all dashboards
            HashMap<String, FilterInfo> filtersCache = new HashMap<>();
            HashMap<Long, BoardInfo> boardsCache = new HashMap<>();

            HashSet<Long> dashboardIds = new HashSet<>();
            portalPageManager.getAll().foreach(portalPage -> dashboardIds.add(portalPage.getId()));
            log.warn("Starting unshared filters check for {} dashboards", dashboardIds.size());

            for (Long dashboardId : dashboardIds) {
                try {
                    PortalPage page = portalPageManager.getPortalPageById(dashboardId);
                    ApplicationUser owner = page.getOwner();
                    String portalPageName = page.getName();
                    log.warn("Processing dashboard {} '{}' owned by {}", dashboardId, portalPageName, owner);

                    // A null gadget type skips the portlet without adding any report row.
                    for (PortletConfiguration portletConfig : portletConfigurationManager.getByPortalPage(dashboardId)) {
                        String gadgetType = JiraServerUtil.getGadgetTypeFromUri(dashboardId, portletConfig.getId(), portletConfig.getOpenSocialSpecUri(), log);
                        if (gadgetType == null) continue;  // just skip this one
                        // The row is prefilled with dashboard and gadget identity; processGadget
                        // fills in owner, title and data source details and decides how many rows
                        // to write.
                        CsvRow csvRow = migrationReport.getRowForDashboardAndGadget(
                                String.valueOf(dashboardId),
                                portalPageName,
                                String.valueOf(portletConfig.getId()),
                                gadgetType);

                        // A failure inside one gadget writes an error on that gadget's row, and
                        // the loop moves on to the next portlet.
                        try {
                            processGadget(owner, dashboardId, portletConfig, csvRow, filtersCache, boardsCache, admin);
                        } catch (Exception e) {
                            String message = String.format("Error processing gadget %d on dashboard %d: %s",
                                    portletConfig.getId(),
                                    dashboardId,
                                    e.getMessage());
                            log.error(message, e);
                            csvRow.writeErrorLineToFile(message);
                        }
                    }
                } catch (Exception e) {
                    String message = String.format("Error processing dashboard %d: %s", dashboardId, e.getMessage());
                    log.error(message, e);
                    // Errors before or outside the gadget loop, such as the page lookup, land on a
                    // row that carries only the dashboard ID.
                    migrationReport.getRowForDashboardAndGadget(String.valueOf(dashboardId)).writeErrorLineToFile(message);
                }
            }
            log.warn("Done processing dashboards");
        } catch (Exception e) {
            String message = String.format("Error executing unshared filters check: %s", e.getMessage());
            log.error(message, e);
            migrationReport.getEmptyRow().writeErrorLineToFile(message);
        } finally {
            JiraThreadLocalUtils.postCall(jiraThreadLog, null);
        }
        log.warn("Done executing unshared filters check");
        CsvFileContent migrationReportCsvFile = migrationReport.getCsvFile();
        // Unlike the dashboard permissions check, "Completed" is appended even after an outer
        // failure, and the result is always a WARNING, so the report is offered on every run.
        migrationReportCsvFile.addRow(List.of("Completed"));
        writeCsvToDisk(migrationReportCsvFile, reportFile);
        return CheckResultBuilder.resultBuilder(CheckStatus.WARNING)
                        .withCsvFileContent(migrationReportCsvFile)
                        .withStepsToResolveKey("steps-to-fix")
                .build();
    }

    private void processGadget(ApplicationUser owner,
                               long dashboardId,
                               PortletConfiguration portletConfig,
                               CsvRow csvRow,
                               HashMap<String, FilterInfo> filtersCache,
                               HashMap<Long, BoardInfo> boardsCache,
                               ApplicationUser admin
    ) {
        // A dashboard without an owner is recorded as "unknown".
        csvRow.ownerUsername = owner != null ? owner.getUsername() : "unknown";

        // Parse configuration JSON
        Map<String, String> userPrefs = portletConfig.getUserPrefs();
        String rawConfig = userPrefs == null ? null : userPrefs.get("configuration");
        // A missing userPrefs map, a missing key or a blank value each produce one "Not
        // configured" warning row and no lookups.
        if (StringUtils.isBlank(rawConfig)) {
            csvRow.writeWarningLineToFile("Not configured");
            return;
        }
        rawConfig = GreatGadgetsDiscoverableForgeListenerImpl.fixConfigurationString(rawConfig);

        JSONObject configuration;
        try {
            configuration = new JSONObject(rawConfig);
        } catch (Exception e) {
            String message = String.format("Could not parse configuration JSON for gadget %d on dashboard %d: %s",
                    portletConfig.getId(), dashboardId, e.getMessage());
            log.warn(message, e);
            csvRow.writeErrorLineToFile(String.format("Failed to parse configuration: %s", e.getMessage()));
            return;
        }
        // A compressed configuration keeps its real settings as a string under configData; the
        // decompressed JSON replaces the outer object, so title and all data source keys are read
        // from the inner one.
        if (configuration.optBoolean("isCompressed", false)) {
            try {
                String configData = configuration.optString("configData");
                configuration = new JSONObject(GreatGadgetsDiscoverableForgeListenerImpl.decompressString(configData));
            } catch (Exception e) {
                String message = String.format("Failed to decompress and parse configuration JSON for gadget %d on dashboard %d: %s",
                        portletConfig.getId(), dashboardId, e.getMessage());
                log.warn(message, e);
                csvRow.writeErrorLineToFile(String.format("Failed to decompress and parse configuration: %s", e.getMessage()));
                return;
            }
        }
        // Falls back to "[Not set]" when the configuration has no title key.
        csvRow.gadgetName = configuration.optString("title", "[Not set]");

        // Tracks whether any data source wrote a row; if none did, one row with just the gadget
        // details is written so that every configured gadget still appears in the report.
        boolean csvRowPrinted = false;
        // Browse all filter name suffixes
        for (String suffix : FILTER_NAME_SUFFIXES) {
            // Each suffix works on its own row built from csvRow.clone(), and the base csvRow
            // itself is used only for the boardId entry and the fallback row.
            CsvRow specificCsvRow = csvRow.clone();

            specificCsvRow.dataSource = configuration.optString("dataSourceType" + suffix, "").trim();

            // First check if there is a filter for that suffix
            String filterNameOrId = configuration.optString("filterName" + suffix, "").trim();
            if (!filterNameOrId.isEmpty()) {
                processFilter(filterNameOrId, filtersCache, specificCsvRow);
                csvRowPrinted = true;
                continue;
            }

            // If there was no filterName, check if there is a saved filter for that suffix
            String savedFilter = configuration.optString("savedFilter" + suffix, "").trim();
            if (!savedFilter.isEmpty()) {
                processFilter(savedFilter, filtersCache, specificCsvRow);
                csvRowPrinted = true;
                continue;
            }

            // There was no saved filter, so check if there is a JQL string for that suffix
            String jqlString = configuration.optString("jqlString" + suffix, "");
            // Unlike the filter keys, the JQL is checked for blankness but stored untrimmed, and
            // it is written as is without any lookup.
            if (!StringUtils.isBlank(jqlString)) {
                // A configured dataSourceType is kept; "jql" is only a fallback label when none
                // was set.
                if (StringUtils.isBlank(specificCsvRow.dataSource)) {
                    specificCsvRow.dataSource = "jql";
                }
                specificCsvRow.jqlString = jqlString;
                specificCsvRow.writeLineToFile();
                csvRowPrinted = true;
                continue;
            }

            String boardIdStr = configuration.optString("board" + suffix, "");
            // Board is the last option for a suffix, so no continue is needed after it.
            if (!StringUtils.isBlank(boardIdStr)) {
                processBoard(boardIdStr, admin, filtersCache, boardsCache, specificCsvRow);
                csvRowPrinted = true;
            }

        }

        // As a last check, check if gadget is configured to use a certain board
        String boardIdStr = configuration.optString("boardId", "");
        if (!StringUtils.isBlank(boardIdStr)) {
            processBoard(boardIdStr, admin, filtersCache, boardsCache, csvRow);
            csvRowPrinted = true;
        }

        if (!csvRowPrinted) {
            // No filters or boards found in the configuration
            csvRow.writeLineToFile();
        }
    }

    private void processBoard(String boardIdStr,
                              ApplicationUser admin,
                              HashMap<String, FilterInfo> filtersCache,
                              HashMap<Long, BoardInfo> boardsCache,
                              CsvRow csvRow) {
        // The board ID is stored before parsing, so even a non-numeric value, rejected by
        // parseLong and caught below, appears on the error row.
        csvRow.boardId = boardIdStr;
        if (StringUtils.isBlank(csvRow.dataSource)) {
            csvRow.dataSource = "board";
        }
        try {
            long boardId = Long.parseLong(boardIdStr);

            // BoardInfo results are cached even when they hold an error, so a missing board is
            // queried once and every gadget pointing at it gets the same message.
            BoardInfo boardInfo = boardsCache.get(boardId);
            boolean notFromCache = boardInfo == null;
            if (notFromCache) {
                boardInfo = getBoardInfo(boardId, admin, filtersCache);
                boardsCache.put(boardId, boardInfo);
            }
            csvRow.boardName = boardInfo.boardName;
            if (boardInfo.error != null) {
                csvRow.writeErrorLineToFile(boardInfo.error);
            } else {
                csvRow.filterId = boardInfo.filterId;
                // This guard keeps the code from dereferencing a missing filter result when a
                // board reported no error.
                if (boardInfo.filterInfo == null) {
                    log.error("Board did not have error, but the filter info was null");
                    csvRow.writeErrorLineToFile("Filter info was null");
                } else if (boardInfo.filterInfo.error != null) {
                    csvRow.writeErrorLineToFile(boardInfo.filterInfo.error);
                } else {
                    // The warning flag is set when the board's filter lacks a share that
                    // hasAcceptableSharePermission accepts.
                    csvRow.permissionWarning = !boardInfo.filterInfo.hasAcceptableSharedPermissions;
                    csvRow.filterName = boardInfo.filterInfo.filterName;
                    csvRow.jqlString = boardInfo.filterInfo.jqlString;
                    csvRow.writeLineToFile();
                }
            }
        } catch (Exception e) {
            String message = String.format("Error processing filter for board %s: %s", boardIdStr, e.getMessage());
            log.error(message, e);
            csvRow.writeErrorLineToFile(message);
        }
    }

    private BoardInfo getBoardInfo(long boardId,
                                   ApplicationUser admin,
                                   HashMap<String, FilterInfo> filtersCache) {
        // The board is loaded as the chosen admin; an invalid outcome yields a BoardInfo with no
        // name and the service errors in its message.
        ServiceOutcome<RapidView> boardOutcome = rapidViewService.getRapidView(admin, boardId);
        if (!boardOutcome.isValid()) {
            String message = String.format("Could not load board %d: %s", boardId, boardOutcome.getErrors());
            log.error(message);
            return new BoardInfo(null, message);
        }
        RapidView board = boardOutcome.getValue();
        Long filterId = board.getSavedFilterId();
        String boardName = board.getName();
        // A board whose saved filter ID is null is reported as an error that still carries the
        // board name.
        if (filterId == null) {
            String message = String.format("Board %d (%s) does not have a saved filter", board.getId(), board.getName());
            log.error(message);
            return new BoardInfo(boardName, message);
        }
        String filterIdString = filterId.toString();
        // The filter ID string is the same kind of key processFilter uses, so a filter referenced
        // both directly by ID and through a board is resolved once. The last BoardInfo argument
        // records whether the filter came from the cache.
        FilterInfo filterInfo = filtersCache.get(filterIdString);
        boolean notFromCache = filterInfo == null;
        if (notFromCache) {
            filterInfo = checkIfFilterHasAcceptableSharePermission(filterIdString, filtersCache);
        }
        return new BoardInfo(boardName, filterIdString, filterInfo, !notFromCache);
    }

    private void processFilter(String filterNameOrId, HashMap<String, FilterInfo> filtersCache, CsvRow csvRow) {
        // The raw value is stored as the filter ID column even when the gadget referenced the
        // filter by name.
        csvRow.filterId = filterNameOrId;
        if (StringUtils.isBlank(csvRow.dataSource)) {
            csvRow.dataSource = "filter";
        }
        try {
            FilterInfo filterInfo = filtersCache.get(filterNameOrId);
            boolean notFromCache = filterInfo == null;
            if (notFromCache) {
                filterInfo = checkIfFilterHasAcceptableSharePermission(filterNameOrId, filtersCache);
            }

            // checkIfFilterHasAcceptableSharePermission never returns null, so a filter that
            // cannot be found shows here as a "Not found" error row.
            if (filterInfo.error != null) {
                csvRow.writeErrorLineToFile(filterInfo.error);
            } else {
                csvRow.permissionWarning = !filterInfo.hasAcceptableSharedPermissions;
                csvRow.filterName = filterInfo.filterName;
                csvRow.jqlString = filterInfo.jqlString;
                csvRow.writeLineToFile();
            }
        } catch (Exception e) {
            String message = String.format("Error processing filter %s: %s", filterNameOrId, e.getMessage());
            log.error(message, e);
            csvRow.writeErrorLineToFile(message);
        }
    }

    private static boolean isOurGadget(PortletConfiguration portletConfig) {
        // A null or empty Option means the portlet has no spec URI and is not treated as one of
        // the app's gadgets.
        Option<URI> optUri = portletConfig.getOpenSocialSpecUri();
        if (optUri == null || optUri.isEmpty()) {
            return false;
        }
        return optUri.get().toString().contains(SERVER_APP_KEY_WITH_COLON);
    }

    /**
     *  A filter can be referenced by ID or by name. The value is first tried as an ID; if that fails,
     *  the filters with a matching name (ignoring case) are looked up and the one whose name matches is returned.
     *  If nothing is found, a "Not found" FilterInfo is returned.
     *
     *  Results are stored in the filtersCache under the given ID or name.
     */
    private FilterInfo checkIfFilterHasAcceptableSharePermission(String filterNameOrId, HashMap<String, FilterInfo> filtersCache) {
        // If the value can be parsed as a long, try it as a filter ID first
        try {
            // A numeric value with no filter of that ID falls through to the name lookup with the
            // same string, so a filter named, for example, "123" can still be found; a non-numeric
            // value reaches the name lookup through the caught NumberFormatException.
            long filterId = Long.parseLong(filterNameOrId);
            SearchRequest filter = searchRequestManager.getSearchRequestById(filterId);
            if (filter != null) {
                FilterInfo filterInfo = new FilterInfo(filter.getName(), hasAcceptableSharePermission(filter), filter.getQuery().getQueryString());
                filtersCache.put(filterNameOrId, filterInfo);
                return filterInfo;
            }
        } catch (NumberFormatException e) {
            // ignore, we will try by name if the ID was not valid or the filter was not found
        }

        // Look the filter up by name and cache the results
        FilterInfo filterInfo = null;
        // Only a result whose name equals the input, ignoring case, becomes the returned value;
        // when several do, the last one in iteration order is returned.
        for (SearchRequest filter : searchRequestManager.findByNameIgnoreCase(filterNameOrId)) {
            String filterName = filter.getName();
            if (!filterNameOrId.equalsIgnoreCase(filterName) && filtersCache.containsKey(filterName)) {
                continue;
            }
            boolean isShared = hasAcceptableSharePermission(filter);
            FilterInfo newFilterInfo = new FilterInfo(filterName, isShared, filter.getQuery().getQueryString());
            filtersCache.put(filterNameOrId, newFilterInfo);
            if (filterNameOrId.equalsIgnoreCase(filterName)) {
                filterInfo = newFilterInfo;
            }
        }

        if (filterInfo == null) {
            // no filters found by name
            filterInfo = new FilterInfo(null, false, null, "Not found");
            filtersCache.put(filterNameOrId, filterInfo);
        }
        return filterInfo;
    }

    /**
     * Acceptable means shared with all logged-in users, shared globally, or shared with at least
     * one project with no role. For example, a filter shared only with project 10000 for one role
     * returns false, and adding a share with project 10001 and no role makes it true. Null
     * permissions return false.
     */
    private static boolean hasAcceptableSharePermission(SearchRequest filter) {
        SharedEntity.SharePermissions permissions = filter.getPermissions();
        if (permissions == null) {
            return false;
        }
        if (permissions.isAuthenticated() || permissions.isGlobal()) {
            return true;
        }

        // Otherwise at least one project share with no role specified (all roles) is required
        for (SharePermission permission : permissions) {
            if (ShareType.Name.PROJECT.equals(permission.getType())) {
                if (permission.getParam1() != null && permission.getParam2() == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
