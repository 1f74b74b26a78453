// Stands in for the Jira host: turns the entities of the data file into the JSON shapes of Jira's REST API.
package com.atlassian.jira.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.atlassian.jira.standin.StandInData.array;
import static com.atlassian.jira.standin.StandInData.object;

/**
 * JSON of Jira's REST API (version 2, agile 1.0) built from the data file.
 */
class RestJson {

    static final String SPRINT_TYPE = "com.pyxis.greenhopper.jira:gh-sprint";

    /** System fields: id, name, schema type, and whether the issue shows the field under "fields". */
    static final String[][] SYSTEM_FIELDS = {
            {"summary", "Summary", "string"},
            {"issuetype", "Issue Type", "issuetype"},
            {"status", "Status", "status"},
            {"project", "Project", "project"},
            {"priority", "Priority", "priority"},
            {"resolution", "Resolution", "resolution"},
            {"assignee", "Assignee", "user"},
            {"reporter", "Reporter", "user"},
            {"creator", "Creator", "user"},
            {"created", "Created", "datetime"},
            {"updated", "Updated", "datetime"},
            {"resolutiondate", "Resolved", "datetime"},
            {"duedate", "Due Date", "date"},
            {"parent", "Parent", "issuelinks"},
            {"fixVersions", "Fix Version/s", "array"},
            {"versions", "Affects Version/s", "array"},
            {"components", "Component/s", "array"},
            {"labels", "Labels", "array"},
            {"subtasks", "Sub-Tasks", "array"},
            {"issuelinks", "Linked Issues", "array"},
            {"timeoriginalestimate", "Original Estimate", "number"},
            {"timeestimate", "Remaining Estimate", "number"},
            {"timespent", "Time Spent", "number"},
            {"aggregatetimeoriginalestimate", "Σ Original Estimate", "number"},
            {"aggregatetimeestimate", "Σ Remaining Estimate", "number"},
            {"aggregatetimespent", "Σ Time Spent", "number"},
            {"worklog", "Log Work", "array"},
            {"description", "Description", "string"},
            {"environment", "Environment", "string"}};

    private final StandInData data;

    RestJson(StandInData data) {
        this.data = data;
    }

    private String self(String path) {
        return data.baseUrl + path;
    }

    // ---- users, projects, versions, statuses and the like ----

    ObjectNode user(ObjectNode u) {
        if (u == null) {
            return null;
        }
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/user?username=" + u.path("name").asText()));
        n.put("key", u.path("key").asText());
        n.put("name", u.path("name").asText());
        n.put("emailAddress", u.path("emailAddress").asText(u.path("email").asText("")));
        // Only the 48x48 avatar is given here, while Jira lists the 16x16, 24x24, 32x32 and 48x48
        // sizes.
        ObjectNode avatars = n.putObject("avatarUrls");
        avatars.put("48x48", self("/secure/useravatar?ownerId=" + u.path("key").asText()));
        n.put("displayName", u.path("displayName").asText(u.path("name").asText()));
        n.put("active", u.path("active").asBoolean(true));
        n.put("timeZone", u.path("timeZone").asText(data.serverZone.getId()));
        n.put("locale", u.path("locale").asText("en_US"));
        return n;
    }

    ObjectNode myself(ObjectNode u) {
        ObjectNode n = user(u);
        ObjectNode groups = n.putObject("groups");
        List<String> names = data.groupsOf(u);
        groups.put("size", names.size());
        ArrayNode items = groups.putArray("items");
        for (String g : names) {
            items.addObject().put("name", g);
        }
        // Here applicationRoles reports size 1 but always has an empty items list, while Jira
        // lists the user's roles.
        n.putObject("applicationRoles").put("size", 1).putArray("items");
        n.put("expand", "groups,applicationRoles");
        return n;
    }

    ObjectNode project(ObjectNode p, boolean full) {
        ObjectNode n = object();
        n.put("expand", "description,lead,url,projectKeys");
        n.put("self", self("/rest/api/2/project/" + p.path("id").asText()));
        n.put("id", p.path("id").asText());
        n.put("key", p.path("key").asText());
        n.put("name", p.path("name").asText());
        // Only the 48x48 project avatar is given here, while Jira lists all four avatar sizes.
        n.putObject("avatarUrls").put("48x48", self("/secure/projectavatar?pid=" + p.path("id").asText()));
        n.put("projectTypeKey", p.path("projectTypeKey").asText("software"));
        if (full) {
            n.put("description", p.path("description").asText(""));
            ObjectNode lead = user(data.userByName(p.path("lead").asText(null)));
            if (lead != null) {
                n.set("lead", lead);
            }
            // Here the full project always has an empty components list, while Jira lists the
            // project's components.
            n.putArray("components");
            ArrayNode types = n.putArray("issueTypes");
            for (ObjectNode t : data.issueTypes) {
                types.add(issueType(t));
            }
            ArrayNode versions = n.putArray("versions");
            for (JsonNode v : p.path("versions")) {
                versions.add(version((ObjectNode) v, p));
            }
        }
        return n;
    }

    ObjectNode version(ObjectNode v, ObjectNode p) {
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/version/" + v.path("id").asText()));
        n.put("id", v.path("id").asText());
        if (v.has("description")) {
            n.put("description", v.path("description").asText());
        }
        n.put("name", v.path("name").asText());
        n.put("archived", v.path("archived").asBoolean(false));
        n.put("released", v.path("released").asBoolean(false));
        if (v.hasNonNull("startDate")) {
            n.put("startDate", v.path("startDate").asText());
        }
        if (v.hasNonNull("releaseDate")) {
            n.put("releaseDate", v.path("releaseDate").asText());
        }
        if (p != null) {
            n.put("projectId", p.path("id").asLong());
        }
        return n;
    }

    ObjectNode status(ObjectNode s) {
        if (s == null) {
            return null;
        }
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/status/" + s.path("id").asText()));
        n.put("description", s.path("description").asText(""));
        // Here every status gets the same fixed icon URL, while Jira returns the icon configured
        // for each status.
        n.put("iconUrl", self("/images/icons/statuses/generic.png"));
        n.put("name", s.path("name").asText());
        n.put("id", s.path("id").asText());
        ObjectNode category = StandInData.statusCategoryJson(StandInData.categoryKeyOfStatus(s));
        category.put("self", self("/rest/api/2/statuscategory/" + category.path("id").asText()));
        n.set("statusCategory", category);
        return n;
    }

    ObjectNode issueType(ObjectNode t) {
        if (t == null) {
            return null;
        }
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/issuetype/" + t.path("id").asText()));
        n.put("id", t.path("id").asText());
        n.put("description", t.path("description").asText(""));
        n.put("iconUrl", self("/images/icons/issuetypes/generic.png"));
        n.put("name", t.path("name").asText());
        n.put("subtask", t.path("subtask").asBoolean(false));
        // Here every issue type gets the fixed avatarId 10300, while Jira gives each issue type
        // its own avatar id.
        n.put("avatarId", 10300);
        if (t.has("hierarchyLevel")) {
            n.put("hierarchyLevel", t.path("hierarchyLevel").asInt());
        }
        return n;
    }

    ObjectNode named(ObjectNode x, String kind) {
        if (x == null) {
            return null;
        }
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/" + kind + "/" + x.path("id").asText()));
        if (x.has("statusColor")) {
            n.put("statusColor", x.path("statusColor").asText());
        }
        n.put("description", x.path("description").asText(""));
        if ("priority".equals(kind)) {
            // Here every priority gets the medium icon, while Jira returns the icon of each
            // priority. Resolutions get no iconUrl at all.
            n.put("iconUrl", self("/images/icons/priorities/medium.svg"));
        }
        n.put("name", x.path("name").asText());
        n.put("id", x.path("id").asText());
        return n;
    }

    ArrayNode fields() {
        ArrayNode result = array();
        for (String[] f : SYSTEM_FIELDS) {
            ObjectNode n = result.addObject();
            n.put("id", f[0]);
            n.put("name", f[1]);
            n.put("custom", false);
            n.put("orderable", true);
            n.put("navigable", true);
            n.put("searchable", true);
            n.putArray("clauseNames").add(f[0]);
            ObjectNode schema = n.putObject("schema");
            schema.put("type", f[2]);
            schema.put("system", f[0]);
        }
        for (ObjectNode f : data.customFields) {
            ObjectNode n = f.deepCopy();
            n.put("custom", true);
            String number = f.path("id").asText().replace("customfield_", "");
            if (!n.has("clauseNames")) {
                n.putArray("clauseNames").add("cf[" + number + "]").add(f.path("name").asText());
            }
            n.put("orderable", true);
            n.put("navigable", true);
            n.put("searchable", true);
            if (n.path("schema") instanceof ObjectNode && !n.path("schema").has("customId")) {
                ((ObjectNode) n.path("schema")).put("customId", Long.parseLong(number));
            }
            result.add(n);
        }
        return result;
    }

    // ---- agile ----

    ObjectNode sprint(ObjectNode s) {
        ObjectNode n = object();
        n.put("id", s.path("id").asInt());
        n.put("self", self("/rest/agile/1.0/sprint/" + s.path("id").asText()));
        n.put("state", s.path("state").asText("future").toLowerCase());
        n.put("name", s.path("name").asText());
        for (String d : new String[]{"startDate", "endDate", "activatedDate", "completeDate"}) {
            if (s.hasNonNull(d)) {
                n.put(d, s.path(d).asText());
            }
        }
        n.put("originBoardId", s.path("boardId").asInt());
        n.put("goal", s.path("goal").asText(""));
        return n;
    }

    /** The Server form of a sprint in the sprint field of an issue. */
    String sprintString(ObjectNode s) {
        StringBuilder b = new StringBuilder("com.atlassian.greenhopper.service.sprint.Sprint@");
        // The hex part here is 0x1a2b3c plus the sprint id, so sprint 5 gives "1a2b41". Jira
        // Server prints the object's identity hash code there instead.
        b.append(Integer.toHexString(0x1a2b3c + s.path("id").asInt()));
        b.append("[id=").append(s.path("id").asInt());
        b.append(",rapidViewId=").append(s.path("boardId").asInt());
        b.append(",state=").append(s.path("state").asText("future").toUpperCase());
        b.append(",name=").append(s.path("name").asText());
        b.append(",startDate=").append(s.path("startDate").asText("<null>"));
        b.append(",endDate=").append(s.path("endDate").asText("<null>"));
        b.append(",completeDate=").append(s.path("completeDate").asText("<null>"));
        b.append(",activatedDate=").append(s.path("activatedDate").asText(s.path("startDate").asText("<null>")));
        b.append(",sequence=").append(s.path("id").asInt());
        b.append(",goal=").append(s.path("goal").asText(""));
        b.append("]");
        return b.toString();
    }

    ObjectNode boardLocation(ObjectNode b) {
        ObjectNode p = data.project(b.path("projectKey").asText(null));
        if (p == null) {
            return null;
        }
        ObjectNode location = object();
        location.put("type", "project");
        location.put("projectId", p.path("id").asLong());
        location.put("projectKey", p.path("key").asText());
        location.put("projectName", p.path("name").asText());
        location.put("displayName", p.path("name").asText() + " (" + p.path("key").asText() + ")");
        location.put("projectTypeKey", p.path("projectTypeKey").asText("software"));
        location.put("name", p.path("name").asText() + " (" + p.path("key").asText() + ")");
        return location;
    }

    ObjectNode board(ObjectNode b) {
        ObjectNode n = object();
        n.put("id", b.path("id").asInt());
        n.put("self", self("/rest/agile/1.0/board/" + b.path("id").asText()));
        n.put("name", b.path("name").asText());
        n.put("type", b.path("type").asText("scrum"));
        ObjectNode location = boardLocation(b);
        if (location != null) {
            n.set("location", location);
        }
        return n;
    }

    ObjectNode boardConfiguration(ObjectNode b) {
        ObjectNode n = object();
        n.put("id", b.path("id").asInt());
        n.put("name", b.path("name").asText());
        n.put("type", b.path("type").asText("scrum"));
        n.put("self", self("/rest/agile/1.0/board/" + b.path("id").asText() + "/configuration"));
        ObjectNode location = boardLocation(b);
        if (location != null) {
            ObjectNode l = n.putObject("location");
            l.put("type", "project");
            l.put("key", location.path("projectKey").asText());
            l.put("id", location.path("projectId").asText());
            l.put("self", self("/rest/api/2/project/" + location.path("projectId").asText()));
            l.put("name", location.path("projectName").asText());
        }
        ObjectNode filter = n.putObject("filter");
        filter.put("id", b.path("filterId").asText());
        filter.put("self", self("/rest/api/2/filter/" + b.path("filterId").asText()));
        if (b.hasNonNull("subQuery")) {
            n.putObject("subQuery").put("query", b.path("subQuery").asText());
        }
        ObjectNode columnConfig = n.putObject("columnConfig");
        ArrayNode columns = columnConfig.putArray("columns");
        for (JsonNode c : b.path("columns")) {
            ObjectNode column = columns.addObject();
            column.put("name", c.path("name").asText());
            ArrayNode statuses = column.putArray("statuses");
            for (JsonNode s : c.path("statuses")) {
                ObjectNode status = data.status(s.asText());
                if (status != null) {
                    statuses.addObject().put("id", status.path("id").asText())
                            .put("self", self("/rest/api/2/status/" + status.path("id").asText()));
                }
            }
            if (c.hasNonNull("min")) {
                column.put("min", c.path("min").asInt());
            }
            if (c.hasNonNull("max")) {
                column.put("max", c.path("max").asInt());
            }
        }
        columnConfig.put("constraintType", b.path("constraintType").asText("issueCount"));
        String estimationField = b.path("estimationField").asText(null);
        if (estimationField != null) {
            ObjectNode estimation = n.putObject("estimation");
            estimation.put("type", "field");
            ObjectNode field = estimation.putObject("field");
            field.put("fieldId", estimationField);
            ObjectNode cf = data.customField(estimationField);
            field.put("displayName", cf != null ? cf.path("name").asText() : estimationField);
        }
        String rankField = data.customFieldIdOfType("com.pyxis.greenhopper.jira:gh-lexo-rank");
        if (rankField != null) {
            n.putObject("ranking").put("rankCustomFieldId", Long.parseLong(rankField.replace("customfield_", "")));
        }
        return n;
    }

    ObjectNode filter(ObjectNode f) {
        ObjectNode n = object();
        n.put("self", self("/rest/api/2/filter/" + f.path("id").asText()));
        n.put("id", f.path("id").asText());
        n.put("name", f.path("name").asText());
        n.put("description", f.path("description").asText(""));
        ObjectNode owner = user(data.userByName(f.path("owner").asText(null)));
        if (owner != null) {
            n.set("owner", owner);
        }
        n.put("jql", f.path("jql").asText());
        n.put("viewUrl", self("/issues/?filter=" + f.path("id").asText()));
        // Here the JQL is appended to searchUrl unencoded, while Jira gives a URL-encoded query
        // string.
        n.put("searchUrl", self("/rest/api/2/search?jql=" + f.path("jql").asText()));
        n.put("favourite", f.path("favourite").asBoolean(false));
        ArrayNode perms = n.putArray("sharePermissions");
        int i = 1;
        for (JsonNode sp : f.path("sharePermissions")) {
            ObjectNode perm = perms.addObject();
            perm.put("id", i++);
            perm.put("type", sp.path("type").asText());
            if (sp.has("project")) {
                ObjectNode p = data.project(sp.path("project").asText());
                if (p != null) {
                    perm.set("project", project(p, false));
                }
            }
            if (sp.has("group")) {
                perm.putObject("group").put("name", sp.path("group").asText());
            }
        }
        // Here sharedUsers and subscriptions are always empty with size 0, whatever the data file
        // holds.
        n.putObject("sharedUsers").put("size", 0).putArray("items");
        n.putObject("subscriptions").put("size", 0).putArray("items");
        return n;
    }

    // ---- issues ----

    /** Which fields of an issue a request asks for: null = all. */
    static Set<String> parseFieldsParam(String fieldsParam) {
        if (fieldsParam == null || fieldsParam.isBlank()) {
            return null;
        }
        Set<String> result = new LinkedHashSet<>();
        for (String f : fieldsParam.split(",")) {
            String t = f.trim();
            // Here "*navigable" yields all fields, like "*all", while Jira limits the result to
            // the navigable fields.
            if (t.equals("*all") || t.equals("*navigable")) {
                return null;
            }
            // Here entries prefixed with "-" are dropped rather than removed from the set, and
            // Jira removes them. So "*all,-comment" still gives every field, and
            // "summary,-summary" gives summary.
            if (!t.isEmpty() && !t.startsWith("-")) {
                result.add(t);
            }
        }
        return result;
    }

    ObjectNode issue(ObjectNode issue, Set<String> fields, boolean expandChangelog) {
        ObjectNode n = object();
        n.put("expand", "operations,versionedRepresentations,editmeta,changelog,renderedFields");
        n.put("id", issue.path("id").asText());
        n.put("self", self("/rest/api/2/issue/" + issue.path("id").asText()));
        n.put("key", issue.path("key").asText());
        ObjectNode stored = (ObjectNode) issue.path("fields");
        ObjectNode out = n.putObject("fields");

        Set<String> names = new LinkedHashSet<>();
        if (fields == null) {
            stored.fieldNames().forEachRemaining(names::add);
            names.add("subtasks");
            names.add("worklog");
        } else {
            names.addAll(fields);
        }
        for (String name : names) {
            if (name.equals("id") || name.equals("key")) {
                continue;
            }
            if (stored.has(name) || isKnownField(name)) {
                out.set(name, fieldValue(issue, name));
            }
        }
        if (expandChangelog) {
            ArrayNode histories = histories(issue);
            ObjectNode changelog = n.putObject("changelog");
            changelog.put("startAt", 0);
            // Here the embedded changelog always holds every history on one page, with maxResults
            // equal to total.
            changelog.put("maxResults", histories.size());
            changelog.put("total", histories.size());
            changelog.set("histories", histories);
        }
        return n;
    }

    private boolean isKnownField(String name) {
        for (String[] f : SYSTEM_FIELDS) {
            if (f[0].equals(name)) {
                return true;
            }
        }
        return data.customField(name) != null && name.startsWith("customfield_");
    }

    /** The REST value of one field of an issue (references of the data file are expanded). */
    JsonNode fieldValue(ObjectNode issue, String name) {
        ObjectNode stored = (ObjectNode) issue.path("fields");
        JsonNode v = stored.get(name);
        switch (name) {
            case "subtasks":
                return subtasks(issue);
            case "worklog":
                return worklogPage(issue, 0, Integer.MAX_VALUE);
            case "aggregatetimeoriginalestimate":
            case "aggregatetimeestimate":
            case "aggregatetimespent":
                if (v == null || v.isNull()) {
                    return aggregate(issue, name.substring("aggregate".length()));
                }
                break;
            case "timespent":
                if ((v == null || v.isNull()) && issue.path("worklogs").size() > 0) {
                    long sum = 0;
                    for (JsonNode w : issue.path("worklogs")) {
                        sum += w.path("timeSpentSeconds").asLong();
                    }
                    return StandInData.NODES.numberNode(sum);
                }
                break;
            case "fixVersions":
            case "versions":
            case "components":
            case "labels":
            case "issuelinks":
                if (v == null || v.isNull()) {
                    return array();
                }
                break;
            default:
                break;
        }
        if (v == null || v.isNull()) {
            return StandInData.NODES.nullNode();
        }
        if (v.isObject()) {
            return v;
        }
        switch (name) {
            case "project":
                ObjectNode p = data.project(v.asText());
                return p == null ? v : project(p, false);
            case "issuetype":
                return orText(issueType(data.issueType(v.asText())), v);
            case "status":
                return orText(status(data.status(v.asText())), v);
            case "priority":
                return orText(named(data.priority(v.asText()), "priority"), v);
            case "resolution":
                return orText(named(data.resolution(v.asText()), "resolution"), v);
            case "assignee":
            case "reporter":
            case "creator":
                return orText(user(data.userByName(v.asText())), v);
            case "fixVersions":
            case "versions": {
                ObjectNode project = data.project(stored.path("project").asText());
                ArrayNode result = array();
                for (JsonNode x : v) {
                    if (x.isObject()) {
                        result.add(x);
                        continue;
                    }
                    ObjectNode version = data.version(x.asText(), project);
                    if (version != null) {
                        result.add(version(version, data.projectOfVersion(version.path("id").asText())));
                    }
                }
                return result;
            }
            case "parent":
                return parentOf(v.asText(), v);
            case "issuelinks":
                return issueLinks(v);
            default:
                break;
        }
        ObjectNode cf = data.customField(name);
        if (cf != null && name.startsWith("customfield_")) {
            String custom = cf.path("schema").path("custom").asText("");
            String type = cf.path("schema").path("type").asText("");
            if (SPRINT_TYPE.equals(custom)) {
                ArrayNode result = array();
                for (JsonNode x : v.isArray() ? v : array().add(v)) {
                    ObjectNode sprint = data.sprint(x.asText());
                    if (sprint != null) {
                        result.add(sprintString(sprint));
                    }
                }
                return result;
            }
            if ("user".equals(type)) {
                return orText(user(data.userByName(v.asText())), v);
            }
            if ("option".equals(type) && v.isTextual()) {
                ObjectNode option = object();
                // The option id and self come from the absolute hash of the option text, while
                // Jira uses the option's stored id. Two values with equal hashes would share an
                // id.
                option.put("self", self("/rest/api/2/customFieldOption/" + Math.abs(v.asText().hashCode())));
                option.put("value", v.asText());
                option.put("id", String.valueOf(Math.abs(v.asText().hashCode())));
                return option;
            }
        }
        return v;
    }

    private static JsonNode orText(ObjectNode expanded, JsonNode original) {
        return expanded != null ? expanded : original;
    }

    private JsonNode parentOf(String key, JsonNode original) {
        ObjectNode parent = data.issue(key);
        if (parent == null) {
            return original;
        }
        ObjectNode n = object();
        n.put("id", parent.path("id").asText());
        n.put("key", parent.path("key").asText());
        n.put("self", self("/rest/api/2/issue/" + parent.path("id").asText()));
        ObjectNode f = n.putObject("fields");
        f.put("summary", parent.path("fields").path("summary").asText(""));
        f.set("status", fieldValue(parent, "status"));
        f.set("priority", fieldValue(parent, "priority"));
        f.set("issuetype", fieldValue(parent, "issuetype"));
        return n;
    }

    /**
     * Links of the data file, {"type": NAME, "outwardIssue" or "inwardIssue": KEY}: the type is looked up in the
     * file's "issueLinkTypes" by name, the linked issue is given in the short form Jira uses for it.
     */
    private ArrayNode issueLinks(JsonNode links) {
        ArrayNode result = array();
        int i = 1;
        for (JsonNode l : links) {
            ObjectNode n = result.addObject();
            n.put("id", String.valueOf(i++));
            for (JsonNode t : data.root.path("issueLinkTypes")) {
                if (t.path("name").asText().equalsIgnoreCase(l.path("type").asText())) {
                    n.set("type", t);
                }
            }
            for (String side : new String[] {"inwardIssue", "outwardIssue"}) {
                if (l.hasNonNull(side)) {
                    n.set(side, parentOf(l.path(side).asText(), l.path(side)));
                }
            }
        }
        return result;
    }

    /** The time field of the issue plus that of its sub-tasks; null when none has it. */
    private JsonNode aggregate(ObjectNode issue, String timeField) {
        JsonNode own = fieldValue(issue, timeField);
        boolean any = own.isNumber();
        long sum = own.asLong();
        for (JsonNode subtask : subtasks(issue)) {
            ObjectNode child = data.issue(subtask.path("key").asText());
            JsonNode v = child == null ? null : fieldValue(child, timeField);
            if (v != null && v.isNumber()) {
                any = true;
                sum += v.asLong();
            }
        }
        return any ? StandInData.NODES.numberNode(sum) : StandInData.NODES.nullNode();
    }

    private ArrayNode subtasks(ObjectNode issue) {
        ArrayNode result = array();
        String key = issue.path("key").asText();
        for (ObjectNode child : data.issues) {
            ObjectNode type = data.issueType(child.path("fields").path("issuetype").asText());
            if (type != null && type.path("subtask").asBoolean(false)
                    && key.equalsIgnoreCase(child.path("fields").path("parent").asText())) {
                ObjectNode n = result.addObject();
                n.put("id", child.path("id").asText());
                n.put("key", child.path("key").asText());
                n.put("self", self("/rest/api/2/issue/" + child.path("id").asText()));
                ObjectNode f = n.putObject("fields");
                f.put("summary", child.path("fields").path("summary").asText(""));
                f.set("status", fieldValue(child, "status"));
                f.set("priority", fieldValue(child, "priority"));
                f.set("issuetype", fieldValue(child, "issuetype"));
            }
        }
        return result;
    }

    ArrayNode worklogs(ObjectNode issue) {
        ArrayNode result = array();
        int i = 1;
        for (JsonNode w : issue.path("worklogs")) {
            ObjectNode n = result.addObject();
            String id = w.path("id").asText(issue.path("id").asText() + "0" + i);
            n.put("self", self("/rest/api/2/issue/" + issue.path("id").asText() + "/worklog/" + id));
            ObjectNode author = user(data.userByName(w.path("author").asText(null)));
            if (author != null) {
                n.set("author", author);
                n.set("updateAuthor", author);
            }
            n.put("comment", w.path("comment").asText(""));
            n.put("created", w.path("created").asText(w.path("started").asText()));
            n.put("updated", w.path("updated").asText(w.path("started").asText()));
            n.put("started", w.path("started").asText());
            long seconds = w.path("timeSpentSeconds").asLong();
            n.put("timeSpent", formatDuration(seconds));
            n.put("timeSpentSeconds", seconds);
            n.put("id", id);
            n.put("issueId", issue.path("id").asText());
            i++;
        }
        return result;
    }

    ObjectNode worklogPage(ObjectNode issue, int startAt, int maxResults) {
        ArrayNode all = worklogs(issue);
        ObjectNode n = object();
        n.put("startAt", startAt);
        n.put("maxResults", Math.min(maxResults, Math.max(all.size(), 0)));
        n.put("total", all.size());
        ArrayNode page = n.putArray("worklogs");
        for (int i = startAt; i < all.size() && i - startAt < maxResults; i++) {
            page.add(all.get(i));
        }
        return n;
    }

    static String formatDuration(long seconds) {
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Here days are 8 hours and there are no weeks, and leftover seconds are dropped. Jira's
        // default time tracking folds 5 days into a week, so 144000 s (40 h) gives "5d" here but
        // "1w" in Jira. A value of 30 s gives "0m" here.
        long days = hours / 8;
        StringBuilder b = new StringBuilder();
        if (days > 0) {
            b.append(days).append("d ");
        }
        if (hours % 8 > 0) {
            b.append(hours % 8).append("h ");
        }
        if (minutes % 60 > 0 || b.length() == 0) {
            b.append(minutes % 60).append("m");
        }
        return b.toString().trim();
    }

    /** The change histories of an issue, in REST form (id, author, created, items). */
    ArrayNode histories(ObjectNode issue) {
        ArrayNode result = array();
        int i = 1;
        for (JsonNode h : issue.path("changelog")) {
            ObjectNode n = result.addObject();
            n.put("id", h.path("id").asText(issue.path("id").asText() + "0" + i));
            ObjectNode author = user(data.userByName(h.path("author").asText(null)));
            if (author != null) {
                n.set("author", author);
            }
            n.put("created", h.path("created").asText());
            ArrayNode items = n.putArray("items");
            for (JsonNode item : h.path("items")) {
                items.add(historyItem((ObjectNode) item));
            }
            i++;
        }
        return result;
    }

    private ObjectNode historyItem(ObjectNode item) {
        ObjectNode n = object();
        String field = item.path("field").asText();
        ObjectNode cf = data.customField(field);
        n.put("field", cf != null ? cf.path("name").asText() : field);
        n.put("fieldtype", item.path("fieldtype").asText(cf != null ? "custom" : "jira"));
        n.put("fieldId", item.path("fieldId").asText(cf != null ? cf.path("id").asText() : systemFieldId(field)));
        String from = item.hasNonNull("from") ? item.path("from").asText() : null;
        String to = item.hasNonNull("to") ? item.path("to").asText() : null;
        String fromString = item.hasNonNull("fromString") ? item.path("fromString").asText() : null;
        String toString = item.hasNonNull("toString") ? item.path("toString").asText() : null;
        if (field.equalsIgnoreCase("status")) {
            ObjectNode f = data.status(from);
            ObjectNode t = data.status(to);
            if (f != null) {
                from = f.path("id").asText();
                fromString = fromString != null ? fromString : f.path("name").asText();
            }
            if (t != null) {
                to = t.path("id").asText();
                toString = toString != null ? toString : t.path("name").asText();
            }
        } else if (cf != null && SPRINT_TYPE.equals(cf.path("schema").path("custom").asText())) {
            fromString = fromString != null ? fromString : sprintNames(from);
            toString = toString != null ? toString : sprintNames(to);
        } else {
            fromString = fromString != null ? fromString : from;
            toString = toString != null ? toString : to;
        }
        n.put("from", from);
        n.put("fromString", fromString);
        n.put("to", to);
        n.put("toString", toString);
        return n;
    }

    private String sprintNames(String ids) {
        if (ids == null || ids.isBlank()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String id : ids.split(",")) {
            ObjectNode s = data.sprint(id.trim());
            names.add(s != null ? s.path("name").asText() : id.trim());
        }
        return String.join(", ", names);
    }

    private static String systemFieldId(String field) {
        switch (field.toLowerCase()) {
            case "fix version":
                return "fixVersions";
            case "version":
                return "versions";
            case "component":
                return "components";
            case "worklogid":
                return "worklogId";
            default:
                return field.toLowerCase().replace(" ", "");
        }
    }

    /** A page of items: startAt, maxResults, total, isLast and the items under "values". */
    static ObjectNode page(List<? extends JsonNode> all, int startAt, int maxResults) {
        ObjectNode n = object();
        n.put("maxResults", maxResults);
        n.put("startAt", startAt);
        n.put("total", all.size());
        n.put("isLast", startAt + maxResults >= all.size());
        ArrayNode values = n.putArray("values");
        for (int i = startAt; i < all.size() && i - startAt < maxResults; i++) {
            values.add(all.get(i));
        }
        return n;
    }
}
