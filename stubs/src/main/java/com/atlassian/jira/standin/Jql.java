// Stands in for the Jira host: the JQL of the REST stand-in. It serves only the plain forms that the plug-in
// itself builds; it is no JQL engine.
//
// Forms served (keywords and field names in any case; values bare, 'quoted' or "quoted"):
//   clauses joined by AND and OR, NOT before a clause, parentheses around a sub-query (board filters,
//   quick filters), "ORDER BY ..." at the end is ignored;
//   FIELD = v, FIELD != v, FIELD IN (v, ...), FIELD NOT IN (v, ...), FIELD IS EMPTY, FIELD IS NOT EMPTY
//     (= EMPTY / != EMPTY / = NULL too); != and NOT IN never match an empty field, as in Jira;
//   FIELD > v, >=, <, <= on numbers and dates; FIELD ~ "text" (contains, case ignored);
//   fields: project (id, key or name), key / issue / issuekey, id, status, statusCategory, issuetype / type,
//     hierarchyLevel (of the issue type), priority, resolution (also "Unresolved"), assignee, reporter, labels, summary, text, parent,
//     fixVersion, affectedVersion, sprint, "Epic Link", created / createdDate, updated / updatedDate,
//     resolved / resolutiondate, due / duedate, worklogDate (the day only), worklogAuthor, filter (id or name: the filter's
//     JQL), custom fields as cf[N], customfield_N or by name;
//   values: ids, keys, names, numbers, dates ("yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm", "yyyy/MM/dd",
//     "yyyy-MM-dd", ISO-8601, relative "-3d" / "-2w" / "-5h" / "-10m"), EMPTY / NULL;
//   functions: now(), currentUser(), standardIssueTypes(), subtaskIssueTypes(), openSprints(),
//     closedSprints(), futureSprints(), portfolioChildIssuesOf("KEY") (the issues below KEY by Parent Link,
//     Epic Link and parent, at any depth);
//   history: status CHANGED, with optional FROM v, TO v or TO (v, ...), DURING (date, date), AFTER date,
//     BEFORE date; FIELD WAS v and FIELD WAS IN (v, ...) (e.g. fixVersion: the current value or any value
//     the field's changelog shows it had).
package com.atlassian.jira.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Parses a query of the forms listed above into a predicate over the issues of the data file.
 */
public class Jql {

    private final StandInData data;
    private final ObjectNode currentUser;
    private final Set<String> filtersInUse;

    private List<String> tokens;
    private int pos;

    public Jql(StandInData data, ObjectNode currentUser) {
        this(data, currentUser, new HashSet<>());
    }

    private Jql(StandInData data, ObjectNode currentUser, Set<String> filtersInUse) {
        this.data = data;
        this.currentUser = currentUser;
        this.filtersInUse = filtersInUse;
    }

    /** The issues of the data file that the query matches, in the order of the data file. */
    public List<ObjectNode> search(String jql) {
        Predicate<ObjectNode> p = parse(jql);
        List<ObjectNode> result = new ArrayList<>();
        // Every issue of the data file is tested and returned, with no check of the current user's
        // permission to browse its project and no paging, whereas Jira only returns issues the
        // searcher may see.
        for (ObjectNode issue : data.issues) {
            if (p.test(issue)) {
                result.add(issue);
            }
        }
        return result;
    }

    public Predicate<ObjectNode> parse(String jql) {
        tokens = tokenize(jql == null ? "" : jql);
        pos = 0;
        if (tokens.isEmpty() || isWord("ORDER")) {
            return issue -> true;
        }
        Predicate<ObjectNode> result = orExpr();
        if (pos < tokens.size() && !isWord("ORDER")) {
            throw new JqlException("Unexpected '" + tokens.get(pos) + "' in the query: " + jql);
        }
        return result;
    }

    // ---- grammar ----

    private Predicate<ObjectNode> orExpr() {
        Predicate<ObjectNode> left = andExpr();
        while (isWord("OR")) {
            pos++;
            left = left.or(andExpr());
        }
        return left;
    }

    private Predicate<ObjectNode> andExpr() {
        Predicate<ObjectNode> left = notExpr();
        while (isWord("AND")) {
            pos++;
            left = left.and(notExpr());
        }
        return left;
    }

    private Predicate<ObjectNode> notExpr() {
        if (isWord("NOT")) {
            pos++;
            return notExpr().negate();
        }
        if (is("(")) {
            pos++;
            Predicate<ObjectNode> inner = orExpr();
            expect(")");
            return inner;
        }
        return clause();
    }

    private Predicate<ObjectNode> clause() {
        String field = unquote(next());
        if (field.equalsIgnoreCase("filter") || field.equalsIgnoreCase("savedfilter") || field.equalsIgnoreCase("request")) {
            boolean negate = false;
            if (isWord("NOT")) {
                pos++;
                negate = true;
            }
            String op = next();
            if (op.equals("!=")) {
                negate = true;
            } else if (!op.equals("=") && !op.equalsIgnoreCase("IN")) {
                throw new JqlException("Unsupported operator '" + op + "' for " + field);
            }
            Value all = new Value();
            for (Value v : op.equalsIgnoreCase("IN") ? valueList() : List.of(value())) {
                all.texts.addAll(v.texts);
            }
            return filterClause(all, negate);
        }
        if (isWord("CHANGED")) {
            pos++;
            return changed(field);
        }
        if (isWord("WAS")) {
            pos++;
            // Only WAS and WAS IN are recognised: in "WAS NOT v" the word NOT is read as the
            // value, while Jira supports WAS NOT and WAS NOT IN; the history modifiers BY, DURING,
            // BEFORE, AFTER and ON are not parsed after WAS either, so the query fails with an
            // unexpected token.
            if (isWord("IN")) {
                pos++;
            }
            return was(field, valueList());
        }
        if (isWord("IS")) {
            pos++;
            boolean not = false;
            if (isWord("NOT")) {
                pos++;
                not = true;
            }
            String v = next();
            if (!v.equalsIgnoreCase("EMPTY") && !v.equalsIgnoreCase("NULL")) {
                throw new JqlException("IS must be followed by EMPTY or NULL");
            }
            Predicate<ObjectNode> empty = issue -> values(issue, field).isEmpty();
            return not ? empty.negate() : empty;
        }
        if (isWord("NOT") && pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("IN")) {
            pos += 2;
            List<Value> list = valueList();
            return issue -> {
                Set<String> vs = values(issue, field);
                return !vs.isEmpty() && list.stream().noneMatch(v -> v.matches(vs));
            };
        }
        if (isWord("IN")) {
            pos++;
            List<Value> list = valueList();
            return issue -> {
                Set<String> vs = values(issue, field);
                return list.stream().anyMatch(v -> v.matches(vs));
            };
        }
        String op = next();
        switch (op) {
            case "=": {
                Value v = value();
                if (v.empty) {
                    return issue -> values(issue, field).isEmpty();
                }
                return issue -> v.matches(values(issue, field));
            }
            case "!=": {
                Value v = value();
                if (v.empty) {
                    return issue -> !values(issue, field).isEmpty();
                }
                return issue -> {
                    Set<String> vs = values(issue, field);
                    return !vs.isEmpty() && !v.matches(vs);
                };
            }
            case "~": {
                // The "*" wildcard is simply dropped and the rest is matched as a substring
                // anywhere in the value, so "win*" also matches "rewinding"; Jira's text search
                // works on whole words and treats a trailing "*" as a word prefix.
                String text = value().texts.get(0).toLowerCase(Locale.ROOT).replace("*", "");
                return issue -> values(issue, field).stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(text));
            }
            case "!~": {
                String text = value().texts.get(0).toLowerCase(Locale.ROOT).replace("*", "");
                return issue -> values(issue, field).stream().noneMatch(s -> s.toLowerCase(Locale.ROOT).contains(text));
            }
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Value v = value();
                return issue -> compare(issue, field, op, v);
            }
            default:
                throw new JqlException("Unsupported operator '" + op + "'");
        }
    }

    /** status CHANGED [FROM v] [TO v | TO (v, ...)] [DURING (a, b)] [AFTER a] [BEFORE b] */
    private Predicate<ObjectNode> changed(String field) {
        List<Value> from = null;
        List<Value> to = null;
        OffsetDateTime after = null;
        OffsetDateTime before = null;
        while (pos < tokens.size()) {
            if (isWord("FROM")) {
                pos++;
                from = is("(") ? valueList() : List.of(value());
            } else if (isWord("TO")) {
                pos++;
                to = is("(") ? valueList() : List.of(value());
            } else if (isWord("DURING")) {
                pos++;
                expect("(");
                after = date(value());
                expect(",");
                before = date(value());
                expect(")");
            } else if (isWord("AFTER")) {
                pos++;
                after = date(value());
            } else if (isWord("BEFORE")) {
                pos++;
                before = date(value());
            } else {
                // Any other word ends the modifiers, so CHANGED BY and CHANGED ON, which Jira
                // accepts, are left unread here and parse() then rejects them as unexpected.
                break;
            }
        }
        final List<Value> fromValues = from;
        final List<Value> toValues = to;
        final OffsetDateTime start = after;
        final OffsetDateTime end = before;
        return issue -> {
            for (JsonNode h : issue.path("changelog")) {
                OffsetDateTime when = data.parseDate(h.path("created").asText(null));
                if (when == null || (start != null && when.isBefore(start)) || (end != null && when.isAfter(end))) {
                    continue;
                }
                for (JsonNode item : h.path("items")) {
                    // The changelog field name must equal the clause's field exactly, ignoring
                    // case, without the space-stripping that was() applies; so "fixVersion
                    // CHANGED" does not match a changelog item named "Fix Version", though Jira
                    // supports CHANGED on fix versions.
                    if (!item.path("field").asText().equalsIgnoreCase(field)) {
                        continue;
                    }
                    if (fromValues != null && fromValues.stream().noneMatch(v -> v.matches(historyValues(field, item, "from")))) {
                        continue;
                    }
                    if (toValues != null && toValues.stream().noneMatch(v -> v.matches(historyValues(field, item, "to")))) {
                        continue;
                    }
                    return true;
                }
            }
            return false;
        };
    }

    /** FIELD WAS v / WAS IN (v, ...): the field has one of the values now, or had it before or after a change of its changelog. */
    private Predicate<ObjectNode> was(String field, List<Value> list) {
        return issue -> {
            if (list.stream().anyMatch(v -> v.matches(values(issue, field)))) {
                return true;
            }
            for (JsonNode h : issue.path("changelog")) {
                for (JsonNode item : h.path("items")) {
                    // the changelog names the field as Jira shows it, e.g. "Fix Version" for fixVersion
                    if (!item.path("field").asText().replace(" ", "").equalsIgnoreCase(field)) {
                        continue;
                    }
                    for (String side : new String[]{"from", "to"}) {
                        Set<String> had = historyValues(field, item, side);
                        if (list.stream().anyMatch(v -> v.matches(had))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        };
    }

    private Set<String> historyValues(String field, JsonNode item, String side) {
        Set<String> result = new HashSet<>();
        for (String prop : new String[]{side, side + "String"}) {
            String v = item.path(prop).asText(null);
            if (v != null) {
                result.add(v.toLowerCase(Locale.ROOT));
                if (field.equalsIgnoreCase("status")) {
                    addRef(result, data.status(v));
                }
            }
        }
        return result;
    }

    private List<Value> valueList() {
        List<Value> result = new ArrayList<>();
        if (!is("(")) {
            result.add(value());
            return result;
        }
        pos++;
        while (!is(")")) {
            result.add(value());
            if (is(",")) {
                pos++;
            }
        }
        expect(")");
        return result;
    }

    private Value value() {
        String t = next();
        if (is("(") && !isQuoted(t)) {
            pos++;
            if (t.equalsIgnoreCase("portfolioChildIssuesOf")) {
                Value children = portfolioChildIssuesOf(unquote(next()));
                expect(")");
                return children;
            }
            expect(")");
            return function(t);
        }
        if (!isQuoted(t) && (t.equalsIgnoreCase("EMPTY") || t.equalsIgnoreCase("NULL"))) {
            return Value.emptyValue();
        }
        return Value.of(unquote(t));
    }

    private Value function(String name) {
        Value v = new Value();
        switch (name.toLowerCase(Locale.ROOT)) {
            case "now":
                v.texts.add(data.formatDate(OffsetDateTime.now(data.serverZone)));
                break;
            case "currentuser":
                if (currentUser != null) {
                    v.texts.add(currentUser.path("name").asText());
                }
                break;
            case "standardissuetypes":
            case "subtaskissuetypes": {
                boolean subtask = name.equalsIgnoreCase("subtaskIssueTypes");
                for (ObjectNode t : data.issueTypes) {
                    if (t.path("subtask").asBoolean(false) == subtask) {
                        v.texts.add(t.path("id").asText());
                    }
                }
                break;
            }
            case "opensprints":
            case "closedsprints":
            case "futuresprints": {
                String state = name.substring(0, name.length() - "Sprints".length()).toLowerCase(Locale.ROOT);
                String wanted = state.equals("open") ? "active" : state.equals("closed") ? "closed" : "future";
                for (ObjectNode s : data.sprints) {
                    if (s.path("state").asText().equalsIgnoreCase(wanted)) {
                        v.texts.add(s.path("id").asText());
                    }
                }
                break;
            }
            default:
                throw new JqlException("Unsupported function " + name + "()");
        }
        return v;
    }

    /** The keys of the issues below the given one, at any depth: by Parent Link, Epic Link or parent. */
    private Value portfolioChildIssuesOf(String key) {
        Value v = new Value();
        String parentLink = data.customFieldIdOfType("com.atlassian.jpo:jpo-custom-field-parent");
        String epicLink = data.customFieldIdOfType("com.pyxis.greenhopper.jira:gh-epic-link");
        List<String> parents = new ArrayList<>(List.of(key));
        for (int i = 0; i < parents.size(); i++) {
            String parent = parents.get(i);
            for (ObjectNode issue : data.issues) {
                JsonNode fields = issue.path("fields");
                boolean child = parent.equalsIgnoreCase(fields.path("parent").asText())
                        || (epicLink != null && parent.equalsIgnoreCase(fields.path(epicLink).asText()))
                        || (parentLink != null && parent.equalsIgnoreCase(fields.path(parentLink).asText()));
                String childKey = issue.path("key").asText();
                if (child && !v.texts.contains(childKey)) {
                    v.texts.add(childKey);
                    parents.add(childKey);
                }
            }
        }
        return v;
    }

    // ---- values of an issue ----

    /** The values of a field of an issue, lower-cased: ids, keys and names of what it refers to. */
    Set<String> values(ObjectNode issue, String field) {
        Set<String> result = new HashSet<>();
        JsonNode fields = issue.path("fields");
        String f = field.toLowerCase(Locale.ROOT);
        switch (f) {
            case "key":
            case "issue":
            case "issuekey":
                result.add(issue.path("key").asText().toLowerCase(Locale.ROOT));
                result.add(issue.path("id").asText());
                return result;
            case "id":
                result.add(issue.path("id").asText());
                return result;
            case "project":
                addRef(result, refOrNull(fields.get("project"), data::project));
                return result;
            case "status":
                addRef(result, refOrNull(fields.get("status"), data::status));
                return result;
            case "statuscategory": {
                ObjectNode status = refOrNull(fields.get("status"), data::status);
                if (status != null) {
                    addRef(result, StandInData.statusCategoryJson(StandInData.categoryKeyOfStatus(status)));
                }
                return result;
            }
            case "issuetype":
            case "type":
                addRef(result, refOrNull(fields.get("issuetype"), data::issueType));
                return result;
            case "hierarchylevel": {
                ObjectNode type = refOrNull(fields.get("issuetype"), data::issueType);
                if (type != null) {
                    result.add(type.path("hierarchyLevel").asText(type.path("subtask").asBoolean(false) ? "-1" : "0"));
                }
                return result;
            }
            case "priority":
                addRef(result, refOrNull(fields.get("priority"), data::priority));
                return result;
            case "resolution": {
                ObjectNode resolution = refOrNull(fields.get("resolution"), data::resolution);
                if (resolution != null) {
                    addRef(result, resolution);
                }
                return result;
            }
            case "assignee":
            case "reporter":
            case "creator":
                addRef(result, refOrNull(fields.get(f), data::userByName));
                return result;
            case "parent":
                addIssueRef(result, fields.path("parent").asText(null));
                return result;
            case "fixversion":
            case "affectedversion": {
                JsonNode list = fields.path(f.equals("fixversion") ? "fixVersions" : "versions");
                ObjectNode project = refOrNull(fields.get("project"), data::project);
                for (JsonNode x : list) {
                    addRef(result, x.isObject() ? (ObjectNode) x : data.version(x.asText(), project));
                }
                return result;
            }
            case "worklogauthor":
                for (JsonNode w : issue.path("worklogs")) {
                    addRef(result, data.userByName(w.path("author").asText(null)));
                }
                return result;
            case "text":
                // Only summary and description are searched here, whereas Jira's text field also
                // covers environment, comments and text custom fields.
                result.add(fields.path("summary").asText("").toLowerCase(Locale.ROOT));
                result.add(fields.path("description").asText("").toLowerCase(Locale.ROOT));
                return result;
            case "sprint": {
                String sprintField = data.customFieldIdOfType(RestJson.SPRINT_TYPE);
                return sprintField == null ? result : values(issue, sprintField);
            }
            default:
                break;
        }
        ObjectNode cf = data.customField(field);
        String id = cf != null ? cf.path("id").asText() : field;
        JsonNode v = fields.get(id);
        if (cf != null && RestJson.SPRINT_TYPE.equals(cf.path("schema").path("custom").asText())) {
            for (JsonNode x : v == null ? List.<JsonNode>of() : (v.isArray() ? v : List.of(v))) {
                addRef(result, data.sprint(x.asText()));
            }
            return result;
        }
        if (cf != null && "com.pyxis.greenhopper.jira:gh-epic-link".equals(cf.path("schema").path("custom").asText())) {
            addIssueRef(result, v == null || v.isNull() ? null : v.asText());
            return result;
        }
        addPlain(result, v);
        return result;
    }

    private void addPlain(Set<String> result, JsonNode v) {
        if (v == null || v.isNull()) {
            return;
        }
        if (v.isArray()) {
            for (JsonNode x : v) {
                addPlain(result, x);
            }
        } else if (v.isObject()) {
            addRef(result, (ObjectNode) v);
        } else if (v.isNumber()) {
            result.add(v.numberValue().toString().toLowerCase(Locale.ROOT));
            if (v.isFloatingPointNumber() && v.asDouble() == Math.rint(v.asDouble())) {
                result.add(String.valueOf(v.asLong()));
            }
        } else if (!v.asText().isEmpty()) {
            result.add(v.asText().toLowerCase(Locale.ROOT));
        }
    }

    private void addIssueRef(Set<String> result, String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        result.add(key.toLowerCase(Locale.ROOT));
        ObjectNode issue = data.issue(key);
        if (issue != null) {
            result.add(issue.path("id").asText());
            result.add(issue.path("key").asText().toLowerCase(Locale.ROOT));
        }
    }

    private static void addRef(Set<String> result, ObjectNode n) {
        if (n == null) {
            return;
        }
        for (String prop : new String[]{"id", "key", "name", "value"}) {
            if (n.hasNonNull(prop)) {
                result.add(n.path(prop).asText().toLowerCase(Locale.ROOT));
            }
        }
    }

    private static ObjectNode refOrNull(JsonNode v, java.util.function.Function<String, ObjectNode> lookUp) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isObject()) {
            return (ObjectNode) v;
        }
        ObjectNode found = lookUp.apply(v.asText());
        if (found != null) {
            return found;
        }
        ObjectNode plain = StandInData.object();
        plain.put("name", v.asText());
        return plain;
    }

    // ---- comparisons ----

    private boolean compare(ObjectNode issue, String field, String op, Value v) {
        String f = field.toLowerCase(Locale.ROOT);
        List<OffsetDateTime> dates = issueDates(issue, f);
        if (dates != null) {
            OffsetDateTime bound = date(v);
            for (OffsetDateTime d : dates) {
                if (d != null && holds(d.compareTo(bound), op)) {
                    return true;
                }
            }
            return false;
        }
        Double bound = number(v.texts.isEmpty() ? null : v.texts.get(0));
        // A range operator on a field that is neither one of the date fields nor numeric makes the
        // clause false for every issue, where Jira rejects the query because the field does not
        // support that operator.
        if (bound == null) {
            return false;
        }
        for (String s : values(issue, field)) {
            Double x = number(s);
            if (x != null && holds(Double.compare(x, bound), op)) {
                return true;
            }
        }
        return false;
    }

    private List<OffsetDateTime> issueDates(ObjectNode issue, String f) {
        JsonNode fields = issue.path("fields");
        switch (f) {
            case "created":
            case "createddate":
                return Collections.singletonList(dateOf(fields.path("created")));
            case "updated":
            case "updateddate":
                return Collections.singletonList(dateOf(fields.path("updated")));
            case "resolved":
            case "resolutiondate":
                return Collections.singletonList(dateOf(fields.path("resolutiondate")));
            case "due":
            case "duedate":
                return Collections.singletonList(dateOf(fields.path("duedate")));
            case "worklogdate": {
                // Jira compares only the day on which a worklog started
                List<OffsetDateTime> result = new ArrayList<>();
                for (JsonNode w : issue.path("worklogs")) {
                    OffsetDateTime started = dateOf(w.path("started"));
                    result.add(started == null ? null
                            : started.atZoneSameInstant(data.serverZone).toLocalDate().atStartOfDay(data.serverZone).toOffsetDateTime());
                }
                return result;
            }
            default:
                return null;
        }
    }

    private OffsetDateTime dateOf(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? null : data.parseDate(n.asText());
    }

    private static boolean holds(int cmp, String op) {
        switch (op) {
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            default:
                return cmp <= 0;
        }
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final DateTimeFormatter[] DATE_TIME_FORMS = {
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")};
    private static final DateTimeFormatter[] DATE_FORMS = {
            DateTimeFormatter.ofPattern("yyyy/MM/dd"), DateTimeFormatter.ofPattern("yyyy-MM-dd")};

    private OffsetDateTime date(Value v) {
        String s = v.texts.isEmpty() ? null : v.texts.get(0);
        if (s == null) {
            throw new JqlException("A date is needed");
        }
        s = s.trim();
        if (s.matches("[-+]?\\d+[dwhm]")) {
            long n = Long.parseLong(s.substring(0, s.length() - 1).replace("+", ""));
            OffsetDateTime now = OffsetDateTime.now(data.serverZone);
            switch (s.charAt(s.length() - 1)) {
                case 'w':
                    return now.plusWeeks(n);
                case 'd':
                    return now.plusDays(n);
                case 'h':
                    return now.plusHours(n);
                default:
                    return now.plusMinutes(n);
            }
        }
        for (DateTimeFormatter form : DATE_TIME_FORMS) {
            try {
                return LocalDateTime.parse(s, form).atZone(data.serverZone).toOffsetDateTime();
            } catch (Exception ignored) {
                // next form
            }
        }
        for (DateTimeFormatter form : DATE_FORMS) {
            try {
                return LocalDate.parse(s, form).atStartOfDay(data.serverZone).toOffsetDateTime();
            } catch (Exception ignored) {
                // next form
            }
        }
        try {
            return data.parseDate(s);
        } catch (Exception e) {
            throw new JqlException("Unsupported date '" + s + "'");
        }
    }

    // ---- filter clauses need the filter's own query ----

    private Predicate<ObjectNode> filterClause(Value v, boolean negate) {
        List<Predicate<ObjectNode>> queries = new ArrayList<>();
        for (String ref : v.texts) {
            ObjectNode filter = data.filter(ref);
            if (filter == null || !FilterVisibility.canUse(data, filter, currentUser)) {
                throw new JqlException("A value with ID '" + ref + "' does not exist for the field 'filter'.");
            }
            String id = filter.path("id").asText();
            if (!filtersInUse.add(id)) {
                throw new JqlException("The filter '" + ref + "' refers to itself");
            }
            queries.add(new Jql(data, currentUser, filtersInUse).parse(filter.path("jql").asText()));
            filtersInUse.remove(id);
        }
        Predicate<ObjectNode> any = issue -> queries.stream().anyMatch(q -> q.test(issue));
        return negate ? any.negate() : any;
    }

    // ---- tokens ----

    private static List<String> tokenize(String s) {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                result.add(String.valueOf(c));
                i++;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                StringBuilder b = new StringBuilder().append(c);
                while (j < s.length() && s.charAt(j) != c) {
                    if (s.charAt(j) == '\\' && j + 1 < s.length()) {
                        j++;
                    }
                    b.append(s.charAt(j));
                    j++;
                }
                result.add(b.append(c).toString());
                i = j + 1;
            } else if (c == '!' || c == '=' || c == '<' || c == '>' || c == '~') {
                int j = i + 1;
                if (j < s.length() && (s.charAt(j) == '=' || s.charAt(j) == '~')) {
                    j++;
                }
                result.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),\"'!=<>~".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                // cf[10001] keeps its brackets; a function name stops at its "("
                result.add(s.substring(i, j));
                i = j;
            }
        }
        return result;
    }

    private boolean is(String t) {
        return pos < tokens.size() && tokens.get(pos).equals(t);
    }

    private boolean isWord(String w) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(w);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new JqlException("The query ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(String t) {
        if (!is(t)) {
            throw new JqlException("Expected '" + t + "'" + (pos < tokens.size() ? " before '" + tokens.get(pos) + "'" : " at the end"));
        }
        pos++;
    }

    private static boolean isQuoted(String t) {
        return t.length() >= 2 && (t.charAt(0) == '"' || t.charAt(0) == '\'');
    }

    private static String unquote(String t) {
        return isQuoted(t) ? t.substring(1, t.length() - 1) : t;
    }

    /** One value of a clause; a function may stand for several. */
    private static final class Value {
        final List<String> texts = new ArrayList<>();
        boolean empty;

        static Value of(String text) {
            Value v = new Value();
            v.texts.add(text);
            return v;
        }

        static Value emptyValue() {
            Value v = new Value();
            v.empty = true;
            return v;
        }

        boolean matches(Set<String> issueValues) {
            if (empty) {
                return issueValues.isEmpty();
            }
            for (String t : texts) {
                String lower = t.toLowerCase(Locale.ROOT);
                if (issueValues.contains(lower)) {
                    return true;
                }
                // The word "Unresolved" matches an empty value of any field here, while Jira gives
                // it that meaning only for the resolution field.
                if (lower.equals("unresolved") && issueValues.isEmpty()) {
                    return true;
                }
                Double n = number(t);
                if (n != null) {
                    for (String s : issueValues) {
                        Double x = number(s);
                        if (x != null && x.doubleValue() == n.doubleValue()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /** A query outside the forms served; the REST stand-in answers it with 400. */
    public static class JqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        JqlException(String message) {
            super(message);
        }
    }
}
