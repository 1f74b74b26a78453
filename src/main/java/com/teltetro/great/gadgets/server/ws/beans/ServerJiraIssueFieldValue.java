/*
 * Converts one field's value on an issue into a Double for a calculation field. The field is
 * rendered through its REST JSON form and the raw data object is read from that. Satisfaction
 * fields are mapped by the data's text to a rating, and every other type keeps only numeric data.
 * The result is null when the field has no data, and wraps a null value when the data can't be
 * mapped.
 */
package com.teltetro.great.gadgets.server.ws.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.teltetro.great.gadgets.common.ws.beans.CalculationFieldBean;
import com.teltetro.great.gadgets.common.ws.beans.JiraIssueFieldValue;
import com.teltetro.great.gadgets.common.ws.enums.CalculationFieldType;

public class ServerJiraIssueFieldValue extends JiraIssueFieldValue {

    protected ServerJiraIssueFieldValue(Double calculationFieldValue) {
        super(calculationFieldValue);
    }

    /**
     * Extracts the field value from the issue object for the given field
     */
    public static ServerJiraIssueFieldValue fromIssue(Issue issue, Field field, CalculationFieldBean calculationField) {

        // Transform the CustomField to Json
        FieldJsonRepresentation jsonFromIssue = ((RestAwareField) field).getJsonFromIssue(issue, false, null);

        // Get the data object
        Object data = jsonFromIssue.getStandardData().getData();
        // Absent data yields no object at all, unlike unmappable data below, which still yields an
        // object holding a null value.
        if (data == null) {
            return null;
        }

        Double value = null;
        // Define the value returned
        if (calculationField.getCalculationFieldType().equals(CalculationFieldType.SATISFACTION_FIELD)) {
            // Map the string representation of the RequestFeedbackCFValue object to a rating
            switch (data.toString()) {
                // The match is on the exact text of data.toString(), so only these five strings
                // give ratings 5 down to 1; any other text falls to the default and leaves the
                // value null.
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24":
                    value = 5.0D;
                    break;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb":
                    value = 4.0D;
                    break;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472":
                    value = 3.0D;
                    break;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19":
                    value = 2.0D;
                    break;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0":
                    value = 1.0D;
                    break;
                default:
                    break;
            }
        } else {

            // If it's a number, get the value
            if (data instanceof Number) {
                // Any Number subtype is widened to double, so an Integer 3 becomes 3.0;
                // non-numeric data leaves the value null.
                value = ((Number) data).doubleValue();
            }
        }
        return new ServerJiraIssueFieldValue(value);
    }

}
