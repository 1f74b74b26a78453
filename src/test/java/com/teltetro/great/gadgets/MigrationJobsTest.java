/*
 * Runs the migration export once before all tests and checks what it uploaded, then runs the
 * pre-migration checks and reads their CSV reports. startAndExport starts a licensed host from the
 * migration data, hands its in-memory gateway to the plug-in's listener, then splits every upload
 * into the exported map by gadget id and the uploads list of dashboard-id sets; the export tests
 * only read these static collections. The check tests call the plug-in's check repository
 * directly, and the edit-permission test changes the shares of two host dashboards, which stay
 * changed for any test run after it.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableForgeListener;
import com.atlassian.migration.app.standin.InMemoryMigrationGateway;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J35 (the migration export) and J36 (the pre-migration checks), called the way the migration platform calls the
 * plug-in's exported components, on the host's components filled from standin/migration.json.
 */
class MigrationJobsTest {

    private static JobTestSupport jira;
    /**
     * The host's gateway: it serves the id mappings, stores each upload and records whether the
     * export was completed.
     */
    private static InMemoryMigrationGateway gateway;
    /** The gadgets the export uploaded, by gadget id. */
    private static final Map<Long, JSONObject> exported = new HashMap<>();
    /** The dashboard ids of each upload. */
    private static final List<Set<Long>> uploads = new ArrayList<>();

    @BeforeAll
    static void startAndExport() throws Exception {
        jira = JobTestSupport.start("migration", true);
        gateway = jira.host().getHostComponent(InMemoryMigrationGateway.class);
        // The export runs here, once for the class; every test that reads exported or uploads
        // depends on it.
        jira.host().getPluginComponent(DiscoverableForgeListener.class).onStartAppMigration(gateway, new MigrationDetailsV1());
        // Each element is the bytes of one upload.
        for (byte[] upload : gateway.getAppData()) {
            // An upload is a UTF-8 JSON array of gadget objects.
            JSONArray gadgets = new JSONArray(new String(upload, StandardCharsets.UTF_8));
            Set<Long> dashboards = new HashSet<>();
            for (int i = 0; i < gadgets.length(); i++) {
                // A gadget id seen twice would overwrite its first entry, so the count of 27
                // checked later also rules out duplicates across uploads.
                exported.put(gadgets.getJSONObject(i).getLong("id"), gadgets.getJSONObject(i));
                dashboards.add(gadgets.getJSONObject(i).getLong("dashboardId"));
            }
            // The batch limit of 20 is checked per upload here, since the merged map no longer
            // shows the batches.
            assertTrue(gadgets.length() <= 20);
            uploads.add(dashboards);
        }
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void exportRewritesGadgetConfigurationsWithTheCloudIds() {
        assertTrue(gateway.isExportCompleted());
        // 27 gadgets go up in batches of at most 20 (checked on reading), a dashboard's gadgets in one batch
        assertEquals(27, exported.size());
        // 27 gadgets at no more than 20 per upload need at least two uploads; exactly two are
        // made.
        assertEquals(2, uploads.size());
        // Disjoint dashboard sets mean no dashboard's gadgets are split across the two uploads.
        assertTrue(Collections.disjoint(uploads.get(0), uploads.get(1)));

        JSONObject burndown = exported.get(10200L);
        assertEquals(10100L, burndown.getLong("dashboardId"));
        assertEquals("sprint-burndown-gadget", burndown.getString("type"));
        assertEquals(0, burndown.getInt("row"));
        assertEquals("white", burndown.getString("color"));
        // Ids in this configuration are rewritten from the mappings in plain values, in arrays, in
        // the nested tableSettings object and inside the JSON text of fieldsToDisplay and
        // fieldsDisplayMode, which stay strings.
        JSONObject c = burndown.getJSONObject("configuration");
        assertEquals("11", c.getString("boardId"));
        assertEquals("12", c.getString("board"));
        assertEquals("102", c.getString("sprintId"));
        assertEquals("101", c.getString("dataSourceSprintId"));
        assertEquals("40100", c.getString("releaseId"));
        assertEquals("customfield_20016", c.getString("calculationField"));
        assertEquals("customfield_20020", c.getString("groupByField"));
        // In a value joined by ~ the part before it is mapped and the part after is kept.
        assertEquals("customfield_20016~priority", c.getString("fieldForBands"));
        assertEquals("20000", c.getString("selectedStartStatus"));
        assertEquals("20003", c.getString("selectedFinishStatus"));
        // 99999, 77777 and customfield_55555 stand beside mapped entries: an id without a mapping
        // is kept rather than dropped from its list.
        assertEquals(List.of("20000", "20002", "99999"), c.getJSONArray("specificStatuses").toList());
        assertEquals(List.of("20000~inward", "77777~outward"), c.getJSONArray("selectedLinkTypes").toList());
        assertEquals(List.of("summary", "customfield_20020", "customfield_55555"), c.getJSONArray("issueFields").toList());
        assertEquals(List.of("customfield_20016"), c.getJSONObject("tableSettings").getJSONArray("rows").toList());
        assertEquals(List.of("customfield_55555"), c.getJSONObject("tableSettings").getJSONArray("vals").toList());
        assertEquals("[{\"id\":\"customfield_20020\"},\"customfield_20016\"]", c.getString("fieldsToDisplay"));
        assertEquals("{\"customfield_20020\":\"bar\"}", c.getString("fieldsDisplayMode"));
        // The formula text is not an id and passes unchanged.
        assertEquals("A+B", c.getString("formula"));

        // stored compressed: the decoded configuration is exported; filterNameA is mapped from the second page of jira:filter
        JSONObject advanced = exported.get(10201L).getJSONObject("configuration");
        assertEquals("30003", advanced.getString("filterNameA"));
        assertEquals("customfield_20020", advanced.getString("calculationFieldA"));
        // The layout members, color and column, are exported along with the configuration.
        assertEquals("cyan", exported.get(10201L).getString("color"));
        assertEquals(1, exported.get(10201L).getInt("column"));
    }

    @Test
    void exportIsNotCompletedWhenAnUploadFails() {
        // A one-element array, because the anonymous class below can only capture effectively
        // final locals but must set the flag.
        boolean[] completed = {false};
        // Delegates the mappings to the real gateway so the export gets as far as uploading, where
        // every write fails.
        AppCloudForgeMigrationGateway failing = new AppCloudForgeMigrationGateway() {
            @Override
            public PaginatedMapping getPaginatedMapping(String namespace, int pageSize) {
                return gateway.getPaginatedMapping(namespace, pageSize);
            }

            @Override
            public OutputStream createAppData() {
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Fails on the first byte written, so no upload gets through.
                        throw new IOException("upload refused");
                    }
                };
            }

            @Override
            public void completeExport() {
                completed[0] = true;
            }
        };
        DiscoverableForgeListener listener = jira.host().getPluginComponent(DiscoverableForgeListener.class);
        // The write failure reaches the caller wrapped as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> listener.onStartAppMigration(failing, new MigrationDetailsV1()));
        // completeExport was never called, so a failed upload does not mark the export done.
        assertFalse(completed[0]);
    }

    @Test
    void exportKeepsUnmappedIdsAndLeavesOtherGadgetsAlone() {
        JSONObject advanced = exported.get(10201L).getJSONObject("configuration");
        // Filter 99 has no mapping and stays as it was; the filter check reports it Not found.
        assertEquals("99", advanced.getString("filterName"));
        // A filter given by name is not an id and is left as the name.
        assertEquals("open bugs", advanced.getString("filterNameB"));
        // A negative sprint id is kept as it is.
        assertEquals("-2", advanced.getString("sprintId"));
        // Board 7, which the filter check reports as not existing, is still exported with its id
        // unchanged.
        assertEquals("7", exported.get(10203L).getJSONObject("configuration").getString("boardId"));
        // another plug-in's gadget, an unconfigured gadget and a dashboard without a mapping are not exported
        assertFalse(exported.containsKey(10202L) || exported.containsKey(10204L) || exported.containsKey(10205L)
                || exported.containsKey(10206L));
        // Only these five dashboards have exported gadgets; 10103, the Unmapped dashboard, is not
        // among them though its gadget 10205 gets a check row.
        assertEquals(Set.of(10100L, 10101L, 10110L, 10111L, 10112L),
                exported.values().stream().map(g -> g.getLong("dashboardId")).collect(Collectors.toSet()));
    }

    @Test
    void filterCheckReportsTheDataSourceOfEachGadget() throws Exception {
        // The plug-in's own component, called the way the migration platform calls it.
        PreMigrationCheckRepository checks = jira.host().getPluginComponent(PreMigrationCheckRepository.class);
        assertEquals(Set.of("warn-about-gg-migrator-needed-in-cloud", "warn-about-unshared-filters-in-gadgets",
                        "warn-about-dashboard-edit-permissions"),
                checks.getAvailableChecks().stream().map(CheckSpec::getCheckId).collect(Collectors.toSet()));
        // The cloud-migrator check warns here.
        assertEquals(CheckStatus.WARNING,
                checks.executeCheck("warn-about-gg-migrator-needed-in-cloud", new MigrationPlanContext()).getStatus());

        CheckResult result = checks.executeCheck("warn-about-unshared-filters-in-gadgets", new MigrationPlanContext());
        assertEquals(CheckStatus.WARNING, result.getStatus());
        assertEquals("steps-to-fix", result.getStepsToResolveKey());
        // Column 14 of row 0 holds the report path and of row 1 the current user and setting; the
        // last row holds only Completed.
        List<List<String>> rows = result.getCsvFileContent().getRows();
        // 15 headers, one per column listed below.
        assertEquals(15, result.getCsvFileContent().getColumnHeaders().size());
        assertEquals("Current user: 'admin - Ada Admin'. ADMINS_CAN_EDIT_PRIVATE_FILTERS_AND_DASHBOARDS=false", rows.get(1).get(14));
        // columns: dashboard, owner, dashboard name, gadget, title, type, data source, board, board name, filter,
        // filter name, permission warning, JQL, status, message
        assertTrue(rows.contains(List.of("10100", "admin", "Team dashboard", "10200", "Sprint burndown", "sprint-burndown-gadget",
                "board", "2", "KAN board", "10001", "Filter for KAN board", "X", "project = KAN", "OK", "")));
        // Gadget 10200 reads from two boards and gets a row for each, with the board's filter and
        // its JQL; X marks the row with a permission warning.
        assertTrue(rows.contains(List.of("10100", "admin", "Team dashboard", "10200", "Sprint burndown", "sprint-burndown-gadget",
                "board", "1", "SCRUM board", "10000", "Filter for SCRUM board", "", "project = SCRUM ORDER BY Rank ASC", "OK", "")));
        // The advanced formula gadget 10201 gets one row per variable filter, given by id (10003)
        // or by name (open bugs).
        assertTrue(rows.contains(List.of("10100", "admin", "Team dashboard", "10201", "Bug ratio", "advanced-formula-gadget",
                "filter", "", "", "10003", "All bugs", "X", "issuetype = Bug", "OK", "")));
        assertTrue(rows.contains(List.of("10100", "admin", "Team dashboard", "10201", "Bug ratio", "advanced-formula-gadget",
                "filter", "", "", "open bugs", "Open bugs", "", "issuetype = Bug AND resolution IS EMPTY", "OK", "")));
        assertTrue(rows.contains(List.of("10101", "alice", "Alice's dashboard, private", "10203", "Flow", "cumulative-flow-gadget",
                "jql", "", "", "", "", "", "project = KAN", "OK", "")));
        // Gadget 10205 is checked though its dashboard's gadgets are not exported.
        assertTrue(rows.contains(List.of("10103", "admin", "Unmapped dashboard", "10205", "Count", "filter-formula-gadget",
                "filter", "", "", "10001", "Filter for KAN board", "X", "project = KAN", "OK", "")));
        assertEquals(List.of("Completed"), rows.get(rows.size() - 1));

        // the rows of the error paths: a filter not found, an unknown board, a gadget not configured
        assertTrue(rows.contains(List.of("10100", "admin", "Team dashboard", "10201", "Bug ratio", "advanced-formula-gadget",
                "filter", "", "", "99", "", "", "", "ERROR", "Not found")));
        assertTrue(rows.contains(List.of("10101", "alice", "Alice's dashboard, private", "10203", "Flow", "cumulative-flow-gadget",
                "board", "7", "", "", "", "", "", "ERROR", "Could not load board 7: [The board with id 7 does not exist]")));
        assertTrue(rows.contains(List.of("10101", "alice", "Alice's dashboard, private", "10204", "", "wip-run-chart-gadget",
                "", "", "", "", "", "", "", "WARNING", "Not configured")));
        // another plug-in's gadgets have no row
        assertFalse(rows.stream().anyMatch(r -> r.size() > 3 && (r.get(3).equals("10202") || r.get(3).equals("10206"))));

        // The report path is row 0's last column after its fixed prefix.
        Path file = Path.of(rows.get(0).get(14).substring("Report written to: ".length()));
        // The file separates lines with CRLF.
        List<String> lines = List.of(Files.readString(file).split("\r\n"));
        // One line more than there are rows, which fits the header line kept apart in
        // getColumnHeaders.
        assertEquals(rows.size() + 1, lines.size());
        // A field holding a comma is quoted, and empty fields stay empty between commas.
        assertTrue(lines.contains("10101,alice,\"Alice's dashboard, private\",10203,Flow,cumulative-flow-gadget,jql,,,,,,project = KAN,OK,"));
    }

    @Test
    void dashboardEditCheckWarnsThenPassesOnceEditIsShared() throws Exception {
        PreMigrationCheckRepository checks = jira.host().getPluginComponent(PreMigrationCheckRepository.class);
        CheckResult warning = checks.executeCheck("warn-about-dashboard-edit-permissions", new MigrationPlanContext());
        assertEquals(CheckStatus.WARNING, warning.getStatus());
        // As in the filter report, the first row names the file and the last reads Completed; the
        // dashboard rows lie between.
        List<List<String>> rows = warning.getCsvFileContent().getRows();
        // no share; a share for one role only; the dashboard with another plug-in's gadget alone is not listed
        assertEquals(Set.of(List.of("10101", "Alice's dashboard, private", "alice"), List.of("10103", "Unmapped dashboard", "admin")),
                Set.copyOf(rows.subList(1, rows.size() - 1)));
        assertEquals(List.of("Completed"), rows.get(rows.size() - 1));
        // Here the path sits in column 1, this report having only three columns.
        Path file = Path.of(rows.get(0).get(1));
        // The file begins with the header and then the Report written to line.
        assertTrue(Files.readString(file).startsWith("Dashboard ID,Dashboard Name,Owner\r\nReport written to,"));
        assertTrue(Files.readString(file).contains("\r\n10101,\"Alice's dashboard, private\",alice\r\n"));

        PortalPageManager pages = jira.host().getHostComponent(PortalPageManager.class);
        // A project share with view and edit rights, which this check accepts as an edit share.
        SharedEntity.SharePermissions editShare = new SharedEntity.SharePermissions(
                Set.of(new SharePermissionImpl(ShareType.Name.PROJECT, "10000", null, ShareRights.VIEW_EDIT)));
        for (long id : new long[] {10101L, 10103L}) {
            // Rebuilds each listed dashboard from its stored copy with only the permissions
            // replaced, then saves it on the host.
            pages.update(PortalPage.portalPage(pages.getPortalPageById(id)).permissions(editShare).build());
        }
        CheckResult success = checks.executeCheck("warn-about-dashboard-edit-permissions", new MigrationPlanContext());
        // With both dashboards shared for editing the check passes and offers no steps to resolve.
        assertEquals(CheckStatus.SUCCESS, success.getStatus());
        assertNull(success.getStepsToResolveKey());
        // Just two rows remain, with no dashboard rows between them.
        assertEquals(2, success.getCsvFileContent().getRows().size());
    }
}
