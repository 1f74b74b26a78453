/*
 * Checks JiraUtil's static helpers for building JQL text, and for reading sprint field values in
 * both the Data Center string form and the Cloud JSON form. Each check compares one fixed input
 * with an exact expected result.
 */
package com.teltetro.great.gadgets.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The JQL and sprint field rules the jobs rely on.
 */
class JiraUtilTest {

    @Test
    void jqlDatesAndFields() {
        // The expected strings keep the 14:30 wall time of the zone the date was built in.
        DateTime date = new DateTime(2024, 3, 5, 14, 30, DateTimeZone.forID("Europe/Bucharest"));
        assertEquals("2024/03/05 14:30", JiraUtil.getDateAsStringSupportedByJiraInJQL(date));
        assertEquals("2024-03-05", JiraUtil.getOnlyDateAsString(date));

        // Only customfield_ ids become cf[n]. Other field ids pass through unchanged.
        assertEquals("cf[10010]", JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL("customfield_10010"));
        assertEquals("timeoriginalestimate", JiraUtil.getCustomfieldInFormatSupportedByJiraInJQL("timeoriginalestimate"));

        // A single quick filter is returned as is, without parentheses.
        assertEquals("cf[10010] = 5 AND filter=3", JiraUtil.prepareQueryBasedOnQuickFilters(List.of("cf[10010] = 5 AND filter=3")));
        // With several filters, each is wrapped in parentheses and joined with AND. The blank " "
        // entry is dropped.
        assertEquals("(assignee = a OR assignee = b) AND (cf[10010] = 5)",
                JiraUtil.prepareQueryBasedOnQuickFilters(List.of("assignee = a OR assignee = b", " ", "cf[10010] = 5")));
        assertEquals("", JiraUtil.prepareQueryBasedOnQuickFilters(List.of()));
        // Each field is prefixed with a comma, ready to append to an existing field list.
        assertEquals(",fixVersions,customfield_1", JiraUtil.prepareFieldsPartForRetrieval(List.of("fixVersions", "customfield_1")));
    }

    @Test
    void sprintFieldValues() {
        String dataCenterValue = new JSONArray()
                .put("com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint, one,startDate=2024-01-01T00:00:00.000Z,goal=]")
                .put("com.atlassian.greenhopper.service.sprint.Sprint@3c4d[id=7,rapidViewId=1,state=ACTIVE,name=Sprint 2,startDate=2024-01-15T00:00:00.000Z,goal=]")
                .toString();
        // Of the two sprint entries, the second one, "Sprint 2", is returned.
        assertEquals("Sprint 2", JiraUtil.extractSprintNameFromSprintFieldValueSpecificToDataCenter(dataCenterValue));
        // The comma inside the name "Sprint, one" does not cut the name short.
        assertEquals("Sprint, one", JiraUtil.extractSprintNameFromSprintFieldValueSpecificToDataCenter(
                "com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=5,rapidViewId=1,state=CLOSED,name=Sprint, one,startDate=<null>]"));
        assertNull(JiraUtil.extractSprintNameFromSprintFieldValueSpecificToDataCenter("plain text"));

        JSONArray cloudValue = new JSONArray().put(new JSONObject().put("id", 12).put("name", "B")).put(new JSONObject().put("id", 3).put("name", "A"));
        // The entry with id 12 wins even though it comes first, ahead of id 3.
        assertEquals("B", ((JSONObject) JiraUtil.extractSprintWithHighestIdFromSprintValueSpecificToCloud(cloudValue)).getString("name"));

        // The ids are split on the comma and trimmed. A null input gives an empty list.
        assertEquals(List.of("5", "7"), JiraUtil.getSprintIDsAsStringArray("5, 7"));
        assertEquals(List.of(), JiraUtil.getSprintIDsAsStringArray(null));
    }
}
