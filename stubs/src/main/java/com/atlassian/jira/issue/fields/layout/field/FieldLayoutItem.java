// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.layout.field): needed only as a parameter type.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
