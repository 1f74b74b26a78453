// Stands in for the Jira host: the REST API of Jira (api/2, agile/1.0, greenhopper/1.0, gadget/1.0, jpo-api/1.0) that the
// plug-in reads, served from the data file for the user of the session cookie.
package com.atlassian.jira.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.jira.standin.StandInData.array;
import static com.atlassian.jira.standin.StandInData.object;

/**
 * Answers GET (and POST for the search) under /rest. The endpoints are listed in {@link #route}. A request
 * without a known session cookie gets 401, except serverInfo which Jira also answers anonymously.
 */
public class RestStandInServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(RestStandInServlet.class);

    /** Request attribute holding the data-file user of the session (set by {@link SessionFilter}). */
    public static final String USER_ATTRIBUTE = "standin.user";

    private static final int DEFAULT_MAX_RESULTS = 50;
    private static final int MAX_RESULTS_LIMIT = 1000;

    private final transient StandInData data;
    private final transient RestJson json;

    public RestStandInServlet(StandInData data) {
        this.data = data;
        this.json = new RestJson(data);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        answer(req, resp, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] body = req.getInputStream().readAllBytes();
        JsonNode parsed = body.length == 0 ? object() : StandInData.MAPPER.readTree(body);
        answer(req, resp, parsed);
    }

    private void answer(HttpServletRequest req, HttpServletResponse resp, JsonNode body) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        // "latest" is the same as version 2 on Jira Server
        path = path.replace("/api/latest/", "/api/2/");
        List<String> parts = new ArrayList<>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
        ObjectNode user = (ObjectNode) req.getAttribute(USER_ATTRIBUTE);
        boolean anonymousAllowed = path.equals("/api/2/serverInfo");
        if (user == null && !anonymousAllowed) {
            error(resp, 401, "You are not authenticated. Authentication required to perform this operation.");
            return;
        }
        Params params = new Params(req, body);
        JsonNode result;
        try {
            result = route(parts, req.getMethod(), params, user);
        } catch (Jql.JqlException | BadRequest e) {
            error(resp, 400, e.getMessage());
            return;
        } catch (NumberFormatException e) {
            error(resp, 400, "Invalid number: " + e.getMessage());
            return;
        }
        if (result == null) {
            error(resp, 404, "The requested resource does not exist: " + path);
            return;
        }
        resp.setStatus(200);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(StandInData.MAPPER.writeValueAsBytes(result));
    }

    private static void error(HttpServletResponse resp, int status, String message) throws IOException {
        log.warn("REST stand-in answers {}: {}", status, message);
        ObjectNode n = object();
        n.putArray("errorMessages").add(message);
        n.putObject("errors");
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(StandInData.MAPPER.writeValueAsBytes(n));
    }

    /**
     * The endpoints served; null means 404.
     */
    JsonNode route(List<String> p, String method, Params params, ObjectNode user) {
        String area = at(p, 0) + "/" + at(p, 1);
        switch (area) {
            case "api/2":
                return api2(p.subList(2, p.size()), method, params, user);
            case "agile/1.0":
                return agile(p.subList(2, p.size()), params, user);
            case "greenhopper/1.0":
                if (at(p, 2).equals("rapid") && at(p, 3).equals("charts") && at(p, 4).equals("scopechangeburndownchart")) {
                    return scopeChange(params);
                }
                return null;
            case "gadget/1.0":
                if (at(p, 2).equals("pickers") && at(p, 3).equals("filters")) {
                    return filterPicker(params, user);
                }
                return null;
            case "jpo-api/1.0":
                return at(p, 2).equals("hierarchy") ? hierarchy() : null;
            default:
                return null;
        }
    }

    // ---- /rest/api/2 ----

    private JsonNode api2(List<String> p, String method, Params params, ObjectNode user) {
        String resource = at(p, 0);
        switch (resource) {
            case "myself":
                return json.myself(user);
            case "serverInfo":
                return serverInfo();
            case "search":
                return search(params, user, null);
            case "issue":
                return issue(p, params, user);
            case "status": {
                if (p.size() > 1) {
                    return json.status(data.status(p.get(1)));
                }
                ArrayNode all = array();
                data.statuses.forEach(s -> all.add(json.status(s)));
                return all;
            }
            case "statuscategory": {
                ArrayNode all = array();
                for (String[] c : StandInData.STATUS_CATEGORIES) {
                    all.add(StandInData.statusCategoryJson(c[1]));
                }
                return all;
            }
            case "priority":
                return p.size() > 1 ? json.named(data.priority(p.get(1)), "priority") : namedList(data.priorities, "priority");
            case "resolution":
                return p.size() > 1 ? json.named(data.resolution(p.get(1)), "resolution") : namedList(data.resolutions, "resolution");
            case "issuetype": {
                if (p.size() > 1) {
                    return json.issueType(data.issueType(p.get(1)));
                }
                ArrayNode all = array();
                data.issueTypes.forEach(t -> all.add(json.issueType(t)));
                return all;
            }
            case "field":
                return json.fields();
            case "project":
                return project(p, params);
            case "version": {
                ObjectNode v = p.size() > 1 ? data.version(p.get(1), null) : null;
                return v == null ? null : json.version(v, data.projectOfVersion(v.path("id").asText()));
            }
            case "filter":
                return filter(p, params, user);
            case "user":
                return user(p, params);
            case "customFieldOption":
                return customFieldOption(at(p, 1));
            default:
                return null;
        }
    }

    private ObjectNode serverInfo() {
        ObjectNode n = object();
        // the base URL set in Jira's settings: the data file may name one other than the address served
        n.put("baseUrl", data.baseUrl);
        n.put("version", data.root.path("serverInfo").path("version").asText("9.12.0"));
        ArrayNode numbers = n.putArray("versionNumbers");
        for (String x : n.path("version").asText().split("\\.")) {
            numbers.add(Integer.parseInt(x.replaceAll("\\D", "0")));
        }
        n.put("deploymentType", "Server");
        n.put("buildNumber", data.root.path("serverInfo").path("buildNumber").asInt(912000));
        // The build date and the scmInfo text are fixed values here, while Jira reports the date
        // and source revision of its own build.
        n.put("buildDate", "2024-01-01T00:00:00.000+0000");
        n.put("serverTime", data.formatDate(OffsetDateTime.now(data.serverZone)));
        n.put("scmInfo", "stand-in");
        n.put("serverTitle", data.root.path("serverInfo").path("serverTitle").asText("Jira stand-in"));
        return n;
    }

    private ArrayNode namedList(List<ObjectNode> list, String kind) {
        ArrayNode all = array();
        list.forEach(x -> all.add(json.named(x, kind)));
        return all;
    }

    /** GET/POST /search: jql, startAt, maxResults, fields, expand=changelog. */
    private ObjectNode search(Params params, ObjectNode user, String extraJql) {
        String jql = params.get("jql");
        List<ObjectNode> found = new Jql(data, user).search(jql);
        if (extraJql != null) {
            List<ObjectNode> scope = new Jql(data, user).search(extraJql);
            found.retainAll(scope);
        }
        int startAt = params.getInt("startAt", 0);
        int maxResults = Math.min(params.getInt("maxResults", DEFAULT_MAX_RESULTS), MAX_RESULTS_LIMIT);
        Set<String> fields = RestJson.parseFieldsParam(params.get("fields"));
        boolean changelog = params.get("expand") != null && params.get("expand").contains("changelog");
        ObjectNode n = object();
        n.put("expand", "schema,names");
        n.put("startAt", startAt);
        n.put("maxResults", maxResults);
        n.put("total", found.size());
        ArrayNode issues = n.putArray("issues");
        for (int i = startAt; i < found.size() && i - startAt < maxResults; i++) {
            issues.add(json.issue(found.get(i), fields, changelog));
        }
        return n;
    }

    private JsonNode issue(List<String> p, Params params, ObjectNode user) {
        if (p.size() < 2) {
            return null;
        }
        if (p.get(1).equals("picker")) {
            return issuePicker(params, user);
        }
        ObjectNode issue = data.issue(p.get(1));
        if (issue == null) {
            return null;
        }
        String sub = at(p, 2);
        switch (sub) {
            case "":
                return json.issue(issue, RestJson.parseFieldsParam(params.get("fields")),
                        params.get("expand") != null && params.get("expand").contains("changelog"));
            case "changelog": {
                List<JsonNode> histories = new ArrayList<>();
                json.histories(issue).forEach(histories::add);
                return RestJson.page(histories, params.getInt("startAt", 0), Math.min(params.getInt("maxResults", 100), 100));
            }
            case "worklog":
                return json.worklogPage(issue, params.getInt("startAt", 0), params.getInt("maxResults", 5000));
            case "remotelink": {
                ArrayNode links = array();
                int i = 1;
                for (JsonNode l : issue.path("remoteLinks")) {
                    ObjectNode n = links.addObject();
                    // Ids here count from 1 within each answer, so the same link can get another
                    // id when the list changes, while Jira returns the id stored with each remote
                    // link.
                    n.put("id", i++);
                    if (l.has("relationship")) {
                        n.put("relationship", l.path("relationship").asText());
                    }
                    ObjectNode o = n.putObject("object");
                    o.put("url", l.path("url").asText());
                    o.put("title", l.path("title").asText(l.path("url").asText()));
                }
                return links;
            }
            default:
                return null;
        }
    }

    /** GET /issue/picker?query=..&currentJQL=..: the issues whose key or summary hold the query. */
    private ObjectNode issuePicker(Params params, ObjectNode user) {
        String query = params.get("query") == null ? "" : params.get("query").toLowerCase(Locale.ROOT);
        List<ObjectNode> candidates = new Jql(data, user).search(params.get("currentJQL"));
        ObjectNode n = object();
        ArrayNode sections = n.putArray("sections");
        ObjectNode history = sections.addObject();
        history.put("label", "History Search");
        // The History Search section is always empty here, while Jira fills it with matching
        // issues from the user's recent history.
        history.put("sub", "Showing 0 of 0 matching issues");
        history.put("id", "hs");
        history.putArray("issues");
        ObjectNode current = sections.addObject();
        current.put("label", "Current Search");
        current.put("id", "cs");
        ArrayNode issues = current.putArray("issues");
        for (ObjectNode issue : candidates) {
            String key = issue.path("key").asText();
            String summary = issue.path("fields").path("summary").asText("");
            if (key.toLowerCase(Locale.ROOT).contains(query) || summary.toLowerCase(Locale.ROOT).contains(query)) {
                ObjectNode i = issues.addObject();
                i.put("key", key);
                // Key and summary go out as plain text and every issue gets the same generic icon,
                // while Jira marks the matched part of keyHtml and summary and gives the icon of
                // each issue's type.
                i.put("keyHtml", key);
                i.put("img", "/images/icons/issuetypes/generic.png");
                i.put("summary", summary);
                i.put("summaryText", summary);
            }
        }
        current.put("sub", "Showing " + issues.size() + " of " + issues.size() + " matching issues");
        return n;
    }

    private JsonNode project(List<String> p, Params params) {
        if (p.size() == 1) {
            ArrayNode all = array();
            data.projects.forEach(x -> all.add(json.project(x, false)));
            return all;
        }
        if (p.get(1).equals("search")) {
            String query = params.get("query");
            Set<String> ids = params.getAll("id");
            Set<String> keys = params.getAll("keys");
            List<JsonNode> matching = new ArrayList<>();
            for (ObjectNode x : data.projects) {
                boolean match = (query == null || x.path("name").asText().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                        || x.path("key").asText().equalsIgnoreCase(query))
                        && (ids.isEmpty() || ids.contains(x.path("id").asText()))
                        && (keys.isEmpty() || keys.contains(x.path("key").asText()));
                if (match) {
                    matching.add(json.project(x, false));
                }
            }
            return RestJson.page(matching, params.getInt("startAt", 0), params.getInt("maxResults", 50));
        }
        ObjectNode project = data.project(p.get(1));
        if (project == null) {
            return null;
        }
        switch (at(p, 2)) {
            case "":
                return json.project(project, true);
            case "versions": {
                ArrayNode all = array();
                project.path("versions").forEach(v -> all.add(json.version((ObjectNode) v, project)));
                return all;
            }
            case "version": {
                String query = params.get("query");
                List<JsonNode> matching = new ArrayList<>();
                for (JsonNode v : project.path("versions")) {
                    if (query == null || v.path("name").asText().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                        matching.add(json.version((ObjectNode) v, project));
                    }
                }
                return RestJson.page(matching, params.getInt("startAt", 0), params.getInt("maxResults", 50));
            }
            case "statuses": {
                ArrayNode result = array();
                // Each issue type lists every status of the data file, while Jira lists only the
                // statuses of the workflow that the project uses for that type.
                for (ObjectNode t : data.issueTypes) {
                    ObjectNode n = result.addObject();
                    n.put("id", t.path("id").asText());
                    n.put("name", t.path("name").asText());
                    n.put("subtask", t.path("subtask").asBoolean(false));
                    ArrayNode statuses = n.putArray("statuses");
                    data.statuses.forEach(s -> statuses.add(json.status(s)));
                }
                return result;
            }
            default:
                return null;
        }
    }

    private JsonNode filter(List<String> p, Params params, ObjectNode user) {
        if (p.size() < 2) {
            return null;
        }
        if (p.get(1).equals("search") || p.get(1).equals("favourite")) {
            String name = params.get("filterName");
            List<JsonNode> matching = new ArrayList<>();
            for (ObjectNode f : data.filters) {
                if (FilterVisibility.canUse(data, f, user)
                        && (name == null || f.path("name").asText().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                        && (!p.get(1).equals("favourite") || f.path("favourite").asBoolean(false))) {
                    matching.add(json.filter(f));
                }
            }
            if (p.get(1).equals("favourite")) {
                ArrayNode all = array();
                all.addAll(matching);
                return all;
            }
            return RestJson.page(matching, params.getInt("startAt", 0), params.getInt("maxResults", 50));
        }
        ObjectNode f = data.filter(p.get(1));
        if (f == null || !p.get(1).equals(f.path("id").asText()) || !FilterVisibility.canUse(data, f, user)) {
            return null;
        }
        return json.filter(f);
    }

    /**
     * GET /jpo-api/1.0/hierarchy: a level per hierarchyLevel of the data file's issue types, lowest first, with
     * id = hierarchyLevel + 1 (sub-tasks 0, stories 1, epics 2, initiatives 3) and the ids of its issue types.
     */
    private ArrayNode hierarchy() {
        TreeMap<Integer, ArrayNode> idsByLevel = new TreeMap<>();
        data.issueTypes.forEach(t -> idsByLevel.computeIfAbsent(t.path("hierarchyLevel").asInt(0), l -> array()).add(t.path("id").asText()));
        ArrayNode levels = array();
        idsByLevel.forEach((level, ids) -> {
            ObjectNode n = levels.addObject();
            n.put("id", level + 1);
            n.set("issueTypeIds", ids);
        });
        return levels;
    }

    /** GET /gadget/1.0/pickers/filters?fieldName=quickfind&query=..: the filters whose name holds the query. */
    private ObjectNode filterPicker(Params params, ObjectNode user) {
        String query = params.get("query") == null ? "" : params.get("query").toLowerCase(Locale.ROOT);
        ObjectNode n = object();
        ArrayNode filters = n.putArray("filters");
        for (ObjectNode f : data.filters) {
            if (FilterVisibility.canUse(data, f, user) && f.path("name").asText().toLowerCase(Locale.ROOT).contains(query)) {
                ObjectNode x = filters.addObject();
                x.put("id", f.path("id").asText());
                x.put("name", f.path("name").asText());
                x.put("nameHtml", f.path("name").asText());
                x.put("desc", f.path("description").asText(""));
                x.put("descHtml", f.path("description").asText(""));
            }
        }
        return n;
    }

    private JsonNode user(List<String> p, Params params) {
        if (at(p, 1).equals("bulk")) {
            List<JsonNode> found = new ArrayList<>();
            for (String id : params.getAll("accountId")) {
                ObjectNode u = data.userByKey(id);
                if (u != null) {
                    ObjectNode n = json.user(u);
                    n.put("accountId", u.path("key").asText());
                    found.add(n);
                }
            }
            return RestJson.page(found, params.getInt("startAt", 0), params.getInt("maxResults", 50));
        }
        if (p.size() == 1) {
            String name = params.get("username") != null ? params.get("username") : params.get("key");
            ObjectNode u = name == null ? null : data.userByName(name);
            return u == null ? null : json.user(u);
        }
        return null;
    }

    private JsonNode customFieldOption(String id) {
        for (ObjectNode issue : data.issues) {
            for (JsonNode v : issue.path("fields")) {
                if (v.isTextual() && String.valueOf(Math.abs(v.asText().hashCode())).equals(id)) {
                    ObjectNode n = object();
                    n.put("self", data.baseUrl + "/rest/api/2/customFieldOption/" + id);
                    n.put("value", v.asText());
                    return n;
                }
                if (v.isObject() && v.has("value") && id.equals(v.path("id").asText())) {
                    ObjectNode n = object();
                    n.put("self", data.baseUrl + "/rest/api/2/customFieldOption/" + id);
                    n.put("value", v.path("value").asText());
                    return n;
                }
            }
        }
        return null;
    }

    // ---- /rest/agile/1.0 ----

    private JsonNode agile(List<String> p, Params params, ObjectNode user) {
        switch (at(p, 0)) {
            case "board":
                return board(p, params, user);
            case "sprint": {
                ObjectNode sprint = p.size() > 1 ? data.sprint(p.get(1)) : null;
                if (sprint == null || !p.get(1).equals(sprint.path("id").asText())) {
                    return null;
                }
                if (at(p, 2).equals("issue")) {
                    String sprintField = data.customFieldIdOfType(RestJson.SPRINT_TYPE);
                    return search(params, user, sprintField == null ? "id = -1" : sprintField + " = " + p.get(1));
                }
                return p.size() == 2 ? json.sprint(sprint) : null;
            }
            default:
                return null;
        }
    }

    private JsonNode board(List<String> p, Params params, ObjectNode user) {
        if (p.size() == 1) {
            String name = params.get("name");
            String type = params.get("type");
            List<JsonNode> matching = new ArrayList<>();
            for (ObjectNode b : data.boards) {
                if ((name == null || b.path("name").asText().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                        && (type == null || Arrays.asList(type.split(",")).contains(b.path("type").asText("scrum")))) {
                    matching.add(json.board(b));
                }
            }
            return RestJson.page(matching, params.getInt("startAt", 0), params.getInt("maxResults", 50));
        }
        ObjectNode board = data.board(p.get(1));
        if (board == null) {
            return null;
        }
        String boardJql = "filter = " + board.path("filterId").asText();
        switch (at(p, 2)) {
            case "":
                return json.board(board);
            case "configuration":
                return json.boardConfiguration(board);
            case "quickfilter": {
                List<JsonNode> all = new ArrayList<>();
                int position = 0;
                for (JsonNode q : board.path("quickFilters")) {
                    ObjectNode n = object();
                    n.put("id", q.path("id").asInt());
                    n.put("boardId", board.path("id").asInt());
                    n.put("name", q.path("name").asText());
                    n.put("jql", q.path("jql").asText());
                    n.put("description", q.path("description").asText(""));
                    n.put("position", position++);
                    all.add(n);
                }
                return RestJson.page(all, params.getInt("startAt", 0), params.getInt("maxResults", 50));
            }
            case "sprint": {
                if (!"scrum".equals(board.path("type").asText("scrum"))) {
                    throw new BadRequest("The board does not support sprints");
                }
                if (p.size() > 3) {
                    String sprintField = data.customFieldIdOfType(RestJson.SPRINT_TYPE);
                    if (!at(p, 4).equals("issue") || sprintField == null) {
                        return null;
                    }
                    return search(params, user, "(" + boardJql + ") AND " + sprintField + " = " + p.get(3));
                }
                Set<String> states = new LinkedHashSet<>();
                if (params.get("state") != null) {
                    states.addAll(Arrays.asList(params.get("state").toLowerCase(Locale.ROOT).split(",")));
                }
                List<JsonNode> all = new ArrayList<>();
                for (ObjectNode s : data.sprints) {
                    if (s.path("boardId").asText().equals(board.path("id").asText())
                            && (states.isEmpty() || states.contains(s.path("state").asText().toLowerCase(Locale.ROOT)))) {
                        all.add(json.sprint(s));
                    }
                }
                return RestJson.page(all, params.getInt("startAt", 0), params.getInt("maxResults", 50));
            }
            case "issue":
                return search(params, user, boardJql);
            case "epic": {
                List<JsonNode> all = new ArrayList<>();
                String epicName = data.customFieldIdOfType("com.pyxis.greenhopper.jira:gh-epic-label");
                for (ObjectNode issue : new Jql(data, user).search(boardJql)) {
                    ObjectNode type = data.issueType(issue.path("fields").path("issuetype").asText());
                    if (type != null && type.path("hierarchyLevel").asInt(0) == 1) {
                        ObjectNode n = object();
                        n.put("id", issue.path("id").asInt());
                        n.put("key", issue.path("key").asText());
                        n.put("self", data.baseUrl + "/rest/agile/1.0/epic/" + issue.path("id").asText());
                        n.put("name", epicName != null ? issue.path("fields").path(epicName).asText(issue.path("fields").path("summary").asText())
                                : issue.path("fields").path("summary").asText());
                        n.put("summary", issue.path("fields").path("summary").asText());
                        // Every epic gets the same color key here, while Jira returns the color
                        // set on each epic.
                        n.putObject("color").put("key", "color_1");
                        ObjectNode status = data.status(issue.path("fields").path("status").asText());
                        n.put("done", "done".equals(StandInData.categoryKeyOfStatus(status)));
                        all.add(n);
                    }
                }
                return RestJson.page(all, params.getInt("startAt", 0), params.getInt("maxResults", 50));
            }
            case "project": {
                Set<String> keys = new LinkedHashSet<>();
                if (board.hasNonNull("projectKey")) {
                    keys.add(board.path("projectKey").asText());
                }
                for (ObjectNode issue : new Jql(data, user).search(boardJql)) {
                    ObjectNode project = data.project(issue.path("fields").path("project").asText());
                    if (project != null) {
                        keys.add(project.path("key").asText());
                    }
                }
                List<JsonNode> all = new ArrayList<>();
                for (String key : keys) {
                    ObjectNode project = data.project(key);
                    if (project != null) {
                        all.add(json.project(project, false));
                    }
                }
                return RestJson.page(all, params.getInt("startAt", 0), params.getInt("maxResults", 50));
            }
            default:
                return null;
        }
    }

    // ---- /rest/greenhopper/1.0 ----

    /**
     * The scope changes of a sprint: for each time an issue entered or left the sprint (its sprint field
     * changed in the changelog), an entry {key, added} under the epoch milliseconds of the change.
     */
    private JsonNode scopeChange(Params params) {
        String sprintId = leadingDigits(params.get("sprintId"));
        ObjectNode sprint = sprintId == null ? null : data.sprint(sprintId);
        String sprintField = data.customFieldIdOfType(RestJson.SPRINT_TYPE);
        if (sprint == null || sprintField == null) {
            return null;
        }
        ObjectNode cf = data.customField(sprintField);
        TreeMap<Long, ArrayNode> changes = new TreeMap<>();
        for (ObjectNode issue : data.issues) {
            for (JsonNode h : issue.path("changelog")) {
                for (JsonNode item : h.path("items")) {
                    String field = item.path("field").asText();
                    if (!field.equalsIgnoreCase(cf.path("name").asText()) && !field.equals(sprintField)) {
                        continue;
                    }
                    boolean wasIn = idList(item.path("from").asText(null)).contains(sprintId);
                    boolean isIn = idList(item.path("to").asText(null)).contains(sprintId);
                    if (wasIn != isIn) {
                        long when = data.parseDate(h.path("created").asText()).toInstant().toEpochMilli();
                        ObjectNode change = changes.computeIfAbsent(when, k -> array()).addObject();
                        change.put("key", issue.path("key").asText());
                        change.put("added", isIn);
                    }
                }
            }
        }
        ObjectNode n = object();
        ObjectNode c = n.putObject("changes");
        changes.forEach((k, v) -> c.set(String.valueOf(k), v));
        putEpoch(n, "startTime", sprint.path("startDate").asText(null));
        putEpoch(n, "endTime", sprint.path("endDate").asText(null));
        putEpoch(n, "completeTime", sprint.path("completeDate").asText(null));
        n.put("now", System.currentTimeMillis());
        return n;
    }

    private void putEpoch(ObjectNode n, String name, String date) {
        if (date != null) {
            n.put(name, data.parseDate(date).toInstant().toEpochMilli());
        }
    }

    private static List<String> idList(String ids) {
        List<String> result = new ArrayList<>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                if (!s.isBlank()) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }

    private static String leadingDigits(String s) {
        if (s == null) {
            return null;
        }
        String digits = s.replaceAll("^(\\d+).*$", "$1");
        return digits.matches("\\d+") ? digits : null;
    }

    private static String at(List<String> p, int i) {
        return i < p.size() ? p.get(i) : "";
    }

    /** A request that Jira answers with 400 and this message. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** Query parameters of a GET, or the members of a POST body. */
    static final class Params {
        private final HttpServletRequest req;
        private final JsonNode body;

        Params(HttpServletRequest req, JsonNode body) {
            this.req = req;
            this.body = body;
        }

        String get(String name) {
            if (body != null && body.has(name)) {
                JsonNode v = body.get(name);
                if (v.isArray()) {
                    List<String> items = new ArrayList<>();
                    v.forEach(x -> items.add(x.asText()));
                    return String.join(",", items);
                }
                return v.isNull() ? null : v.asText();
            }
            String v = req.getParameter(name);
            if (v == null) {
                return null;
            }
            // a parameter that the caller put behind a "?" already in the path keeps only its own value
            int q = v.indexOf('?');
            return q >= 0 && !name.equals("jql") ? v.substring(0, q) : v;
        }

        int getInt(String name, int defaultValue) {
            String v = get(name);
            return v == null || v.isBlank() ? defaultValue : Integer.parseInt(v.trim());
        }

        Set<String> getAll(String name) {
            Set<String> result = new LinkedHashSet<>();
            String[] values = req.getParameterValues(name);
            if (values != null) {
                for (String v : values) {
                    result.addAll(idList(v));
                }
            }
            return result;
        }
    }
}
