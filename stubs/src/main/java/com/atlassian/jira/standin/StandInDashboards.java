// Stands in for the Jira host: the dashboards (portal pages) of the data file and their gadgets.
package com.atlassian.jira.standin;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dashboards of the data file. An update replaces the stored page, so later reads see it.
 */
public class StandInDashboards implements PortalPageManager, PortletConfigurationManager {

    private final StandInData data;
    private final Map<Long, PortalPage> pages = new LinkedHashMap<>();

    public StandInDashboards(StandInData data) {
        this.data = data;
        for (ObjectNode d : data.dashboards) {
            PortalPage page = new PortalPage.Builder()
                    .id(d.path("id").asLong())
                    .name(d.path("name").asText())
                    .owner(StandInApplicationUser.of(data.userByName(d.path("owner").asText(null))))
                    .permissions(StandInFilters.sharePermissions(d))
                    .build();
            pages.put(page.getId(), page);
        }
    }

    @Override
    public synchronized EnclosedIterable<PortalPage> getAll() {
        List<PortalPage> snapshot = new ArrayList<>(pages.values());
        return sink -> snapshot.forEach(sink::consume);
    }

    @Override
    public synchronized PortalPage getPortalPageById(Long portalPageId) {
        return pages.get(portalPageId);
    }

    /**
     * Unlike Jira, which saves the page to its database, this stub only replaces it in this
     * in-memory map, so the change lasts only while the process runs; getByPortalPage still reads
     * gadgets from the data file.
     */
    @Override
    public synchronized PortalPage update(PortalPage portalPage) {
        pages.put(portalPage.getId(), portalPage);
        return portalPage;
    }

    @Override
    public List<PortletConfiguration> getByPortalPage(Long portalPageId) {
        List<PortletConfiguration> result = new ArrayList<>();
        ObjectNode d = portalPageId == null ? null : data.dashboard(String.valueOf(portalPageId));
        if (d != null) {
            for (JsonNode p : d.path("portlets")) {
                result.add(new StandInPortletConfiguration((ObjectNode) p));
            }
        }
        return result;
    }

    /** A gadget of a dashboard of the data file. */
    static final class StandInPortletConfiguration implements PortletConfiguration {
        private final ObjectNode node;

        StandInPortletConfiguration(ObjectNode node) {
            this.node = node;
        }

        @Override
        public Long getId() {
            return node.path("id").asLong();
        }

        @Override
        public Integer getRow() {
            return node.path("row").asInt(0);
        }

        @Override
        public Integer getColumn() {
            return node.path("column").asInt(0);
        }

        @Override
        public Color getColor() {
            return Color.valueOf(node.path("color").asText("color1"));
        }

        @Override
        public Map<String, String> getUserPrefs() {
            Map<String, String> prefs = new LinkedHashMap<>();
            node.path("userPrefs").fields().forEachRemaining(e -> prefs.put(e.getKey(), e.getValue().asText()));
            return Collections.unmodifiableMap(prefs);
        }

        @Override
        public Option<URI> getOpenSocialSpecUri() {
            String uri = node.path("gadgetUri").asText(null);
            return uri == null ? Option.none() : Option.some(URI.create(uri));
        }
    }
}
