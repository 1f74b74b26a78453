// Stands in for the Jira host: the content of the stand-in Jira (users, projects, issues, boards, filters,
// dashboards), read from one JSON data file and shared by the REST stand-in and the in-memory managers.
package com.atlassian.jira.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file, kept as JSON trees. Issues keep the compact form of the file (references by name, key or id);
 * {@link RestJson} expands them into the REST form.
 */
public class StandInData {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    /** Jira's date-time form in REST answers, e.g. 2024-01-08T09:00:00.000+0000. */
    static final DateTimeFormatter JIRA_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** The four status categories of Jira. */
    static final String[][] STATUS_CATEGORIES = {
            {"1", "undefined", "No Category", "medium-gray"},
            {"2", "new", "To Do", "blue-gray"},
            {"4", "indeterminate", "In Progress", "yellow"},
            {"3", "done", "Done", "green"}};

    final ObjectNode root;
    final ZoneId serverZone;
    final List<ObjectNode> users = new ArrayList<>();
    final List<ObjectNode> projects = new ArrayList<>();
    final List<ObjectNode> statuses = new ArrayList<>();
    final List<ObjectNode> issueTypes = new ArrayList<>();
    final List<ObjectNode> priorities = new ArrayList<>();
    final List<ObjectNode> resolutions = new ArrayList<>();
    final List<ObjectNode> customFields = new ArrayList<>();
    final List<ObjectNode> issues = new ArrayList<>();
    final List<ObjectNode> boards = new ArrayList<>();
    final List<ObjectNode> sprints = new ArrayList<>();
    final List<ObjectNode> filters = new ArrayList<>();
    final List<ObjectNode> dashboards = new ArrayList<>();
    final Map<String, ObjectNode> issuesByKey = new LinkedHashMap<>();

    /** Set once the server listens: the base URL of the stand-in. */
    volatile String baseUrl = "";

    public StandInData(InputStream in) throws IOException {
        JsonNode tree = MAPPER.readTree(in);
        if (!(tree instanceof ObjectNode)) {
            throw new IOException("The data file must hold a JSON object");
        }
        root = (ObjectNode) tree;
        serverZone = ZoneId.of(root.path("serverTimeZone").asText("UTC"));
        fill(users, "users");
        fill(projects, "projects");
        fill(statuses, "statuses");
        fill(issueTypes, "issueTypes");
        fill(priorities, "priorities");
        fill(resolutions, "resolutions");
        fill(customFields, "fields");
        fill(issues, "issues");
        fill(boards, "boards");
        fill(sprints, "sprints");
        fill(filters, "filters");
        fill(dashboards, "dashboards");
        for (ObjectNode issue : issues) {
            issuesByKey.put(issue.path("key").asText(), issue);
        }
    }

    private void fill(List<ObjectNode> list, String name) {
        JsonNode array = root.path(name);
        for (JsonNode n : array) {
            if (n instanceof ObjectNode) {
                list.add((ObjectNode) n);
            }
        }
    }

    // ---- look-ups; each matches by id, key or name as the data file may use any of them ----

    ObjectNode userByName(String name) {
        return find(users, name, "name", "key");
    }

    ObjectNode userByKey(String key) {
        return find(users, key, "key", "name");
    }

    ObjectNode userBySession(String session) {
        return find(users, session, "session");
    }

    ObjectNode project(String idKeyOrName) {
        return find(projects, idKeyOrName, "id", "key", "name");
    }

    ObjectNode status(String idOrName) {
        return find(statuses, idOrName, "id", "name");
    }

    ObjectNode issueType(String idOrName) {
        return find(issueTypes, idOrName, "id", "name");
    }

    ObjectNode priority(String idOrName) {
        return find(priorities, idOrName, "id", "name");
    }

    ObjectNode resolution(String idOrName) {
        return find(resolutions, idOrName, "id", "name");
    }

    ObjectNode board(String id) {
        return find(boards, id, "id");
    }

    ObjectNode sprint(String idOrName) {
        return find(sprints, idOrName, "id", "name");
    }

    ObjectNode filter(String idOrName) {
        return find(filters, idOrName, "id", "name");
    }

    ObjectNode dashboard(String id) {
        return find(dashboards, id, "id");
    }

    ObjectNode issue(String idOrKey) {
        if (idOrKey == null) {
            return null;
        }
        ObjectNode byKey = issuesByKey.get(idOrKey.toUpperCase());
        return byKey != null ? byKey : find(issues, idOrKey, "id");
    }

    /** The version of any project, by id, or by name when a project is given. */
    ObjectNode version(String idOrName, ObjectNode inProject) {
        for (ObjectNode p : projects) {
            for (JsonNode v : p.path("versions")) {
                if (v.path("id").asText().equals(idOrName)) {
                    return (ObjectNode) v;
                }
            }
        }
        if (inProject != null) {
            for (JsonNode v : inProject.path("versions")) {
                if (v.path("name").asText().equalsIgnoreCase(idOrName)) {
                    return (ObjectNode) v;
                }
            }
        }
        return null;
    }

    ObjectNode projectOfVersion(String versionId) {
        for (ObjectNode p : projects) {
            for (JsonNode v : p.path("versions")) {
                if (v.path("id").asText().equals(versionId)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The custom field with the given id (customfield_N), its number, "cf[N]" or its name. */
    ObjectNode customField(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        String s = idOrName.trim();
        if (s.toLowerCase().startsWith("cf[") && s.endsWith("]")) {
            s = "customfield_" + s.substring(3, s.length() - 1).trim();
        } else if (s.matches("\\d+")) {
            s = "customfield_" + s;
        }
        return find(customFields, s, "id", "name");
    }

    /** The id of the first custom field whose schema.custom is the given type, or null. */
    String customFieldIdOfType(String schemaCustom) {
        for (ObjectNode f : customFields) {
            if (schemaCustom.equals(f.path("schema").path("custom").asText())) {
                return f.path("id").asText();
            }
        }
        return null;
    }

    static ObjectNode find(List<ObjectNode> list, String value, String... props) {
        if (value == null) {
            return null;
        }
        for (String prop : props) {
            for (ObjectNode n : list) {
                JsonNode v = n.get(prop);
                if (v != null && !v.isNull() && v.asText().equalsIgnoreCase(value)) {
                    return n;
                }
            }
        }
        return null;
    }

    static String categoryKeyOfStatus(ObjectNode status) {
        return status == null ? "undefined" : status.path("category").asText("undefined");
    }

    static ObjectNode statusCategoryJson(String key) {
        for (String[] c : STATUS_CATEGORIES) {
            if (c[1].equals(key) || c[0].equals(key) || c[2].equalsIgnoreCase(key)) {
                ObjectNode n = NODES.objectNode();
                n.put("id", Integer.parseInt(c[0]));
                n.put("key", c[1]);
                n.put("colorName", c[3]);
                n.put("name", c[2]);
                return n;
            }
        }
        return statusCategoryJson("undefined");
    }

    /** Groups of a user from the data file. */
    List<String> groupsOf(ObjectNode user) {
        List<String> result = new ArrayList<>();
        if (user != null) {
            for (JsonNode g : user.path("groups")) {
                result.add(g.asText());
            }
        }
        return result;
    }

    /** Dates of the data file, in Jira's form or ISO-8601; a plain date means its start in the server's zone. */
    OffsetDateTime parseDate(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim();
        try {
            return OffsetDateTime.parse(t, JIRA_DATE_TIME);
        } catch (Exception ignored) {
            // next form
        }
        try {
            return OffsetDateTime.parse(t);
        } catch (Exception ignored) {
            // next form
        }
        try {
            return java.time.LocalDate.parse(t).atStartOfDay(serverZone).toOffsetDateTime();
        } catch (Exception ignored) {
            // next form
        }
        return java.time.LocalDateTime.parse(t).atZone(serverZone).toOffsetDateTime();
    }

    String formatDate(OffsetDateTime dt) {
        return dt == null ? null : dt.format(JIRA_DATE_TIME);
    }

    static ArrayNode array() {
        return NODES.arrayNode();
    }

    static ObjectNode object() {
        return NODES.objectNode();
    }
}
