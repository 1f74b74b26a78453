// Stand-in for the Jira host API (net.java.ao, ActiveObjects): only the members the plug-in calls.
package net.java.ao;

/** A column value given when a row is created; field is the column name, e.g. "RESULT_KEY". */
public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
