// Stands in for the Jira host: the saved filters (search requests) of the data file.
package com.atlassian.jira.standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Filters of the data file. The search finds the filters the user may use (owned or shared with them),
 * whose name matches, sorted by name, one page at a time.
 */
public class StandInFilters implements SearchRequestService, SearchRequestManager {

    private final StandInData data;

    public StandInFilters(StandInData data) {
        this.data = data;
    }

    /**
     * Of the search parameters, only the name and its text search mode are read here; owner,
     * description, favourite, share-type and sort-column settings are ignored, unlike Jira, which
     * applies them; results here are always sorted by name.
     */
    @Override
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceCtx, SharedEntitySearchParameters searchParameters,
                                                          int pagePosition, int pageWidth) {
        ApplicationUser user = serviceCtx == null ? null : serviceCtx.getLoggedInApplicationUser();
        ObjectNode userNode = user == null ? null : data.userByKey(user.getKey());
        List<ObjectNode> matching = new ArrayList<>();
        for (ObjectNode f : data.filters) {
            if (FilterVisibility.canUse(data, f, userNode) && nameMatches(f.path("name").asText(), searchParameters)) {
                matching.add(f);
            }
        }
        matching.sort(Comparator.comparing(f -> f.path("name").asText().toLowerCase(Locale.ROOT)));
        int from = Math.min(pagePosition * pageWidth, matching.size());
        int to = Math.min(from + pageWidth, matching.size());
        List<SearchRequest> page = new ArrayList<>();
        for (ObjectNode f : matching.subList(from, to)) {
            page.add(toSearchRequest(f));
        }
        return new SharedEntitySearchResult<>(page, to < matching.size(), matching.size());
    }

    /**
     * An empty name matches all; a name in double quotes matches names holding that phrase; in WILDCARD mode
     * each word of the name must start a word of the filter's name; otherwise the name must hold it.
     */
    static boolean nameMatches(String filterName, SharedEntitySearchParameters p) {
        String wanted = p == null || p.getName() == null ? "" : p.getName().trim().toLowerCase(Locale.ROOT);
        String name = filterName.toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) {
            return true;
        }
        if (wanted.length() > 1 && wanted.startsWith("\"") && wanted.endsWith("\"")) {
            return name.contains(wanted.substring(1, wanted.length() - 1));
        }
        if (p.getTextSearchMode() == SharedEntitySearchParameters.TextSearchMode.WILDCARD) {
            String[] words = name.split("\\W+");
            for (String term : wanted.split("\\s+")) {
                String prefix = term.replace("*", "");
                boolean found = false;
                for (String w : words) {
                    if (w.startsWith(prefix)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return name.contains(wanted);
    }

    @Override
    public SearchRequest getSearchRequestById(Long id) {
        ObjectNode f = id == null ? null : StandInData.find(data.filters, String.valueOf(id), "id");
        return f == null ? null : toSearchRequest(f);
    }

    @Override
    public List<SearchRequest> findByNameIgnoreCase(String name) {
        List<SearchRequest> result = new ArrayList<>();
        for (ObjectNode f : data.filters) {
            if (f.path("name").asText().equalsIgnoreCase(name)) {
                result.add(toSearchRequest(f));
            }
        }
        return result;
    }

    private SearchRequest toSearchRequest(ObjectNode f) {
        String jql = f.path("jql").asText();
        return new SearchRequest(f.path("id").asLong(), f.path("name").asText(), () -> jql, sharePermissions(f));
    }

    /**
     * The shares of a filter or dashboard of the data file: type global, authenticated, group (param1 = "group")
     * or project (param1 = "project", param2 = "role"); "edit": true shares for editing too.
     */
    static SharedEntity.SharePermissions sharePermissions(ObjectNode entity) {
        Set<SharePermission> perms = new HashSet<>();
        for (JsonNode sp : entity.path("sharePermissions")) {
            String type = sp.path("type").asText();
            String param1 = sp.has("project") ? sp.path("project").asText() : sp.has("group") ? sp.path("group").asText() : null;
            String param2 = sp.has("role") ? sp.path("role").asText() : null;
            perms.add(new SharePermissionImpl(shareTypeName(type), param1, param2,
                    sp.path("edit").asBoolean(false) ? ShareRights.VIEW_EDIT : ShareRights.VIEW));
        }
        return new SharedEntity.SharePermissions(perms);
    }

    private static ShareType.Name shareTypeName(String type) {
        switch (type) {
            case "global":
                return ShareType.Name.GLOBAL;
            case "authenticated":
            case "loggedin":
                return ShareType.Name.AUTHENTICATED;
            case "group":
                return ShareType.Name.GROUP;
            case "project":
                return ShareType.Name.PROJECT;
            default:
                return new ShareType.Name(type);
        }
    }
}
