/*
 * Checks the pivot table and worklog statistics operations end to end against a host started once
 * for the class with the formulas data set and closed after all tests. Every request goes out as
 * dora through raw, which hands the alternating key and value strings to jiraParams; result then
 * parses the body and takes its result object. Successful answers are compared on executionResult,
 * a text whose first three lines give field ids, field types and column titles and whose other
 * lines are the rows, while rule tests expect status 400 and a message in the body.
 */
package com.teltetro.great.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J13 (pivot table) and J14 (worklog statistics) on standin/formulas.json. Worklogs: FM-1 dora 4 Mar 1h and
 * eve 5 Mar 2h, FM-2 dora 10 Mar 30m, FM-5 (sub-task of FM-1) eve 6 Mar 1h30m.
 */
class PivotAndWorklogJobsTest {

    /**
     * Operation ids passed to raw and result for the two jobs under test.
     */
    private static final String PIVOT = "ws-op-get-pivot-table-gadget-data";
    private static final String WORKLOG = "ws-op-get-worklog-statistics-gadget-data";

    private static JobTestSupport jira;

    @BeforeAll
    static void start() throws Exception {
        jira = JobTestSupport.start("formulas", true);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * keysAndValues is given as key, value pairs; the response comes back unparsed so rule tests
     * can read both status and body.
     */
    private static HttpResponse<String> raw(String operation, String... keysAndValues) throws Exception {
        return jira.raw("dora", true, operation, jira.jiraParams(keysAndValues));
    }

    private static JSONObject result(String operation, String... keysAndValues) throws Exception {
        // getJSONObject throws if the body has no result object, so error answers have to go
        // through raw instead.
        return new JSONObject(raw(operation, keysAndValues).body()).getJSONObject("result");
    }

    /**
     * The first case reads a saved filter without sub-tasks, so FM-5 is absent, and prints only
     * usedFieldNames even though timespent is also fetched; FM-4 shows Unassigned and N/A for its
     * empty fields. The second adds sub-tasks and drops Tasks with the extra JQL, and its hours
     * mode turns time spent into decimals: FM-1 1h + 2h = 3.00, FM-2 30m = 0.50, FM-5 1h30m =
     * 1.50.
     */
    @Test
    void pivotTableRows() throws Exception {
        // filter without sub-tasks
        assertEquals("key,issuetype,status,assignee,customfield_10101,customfield_10106\n"
                        + "key,issuetype,status,user,number,option\n"
                        + "Key,Issue Type,Status,Assignee,Story Points,Team\n"
                        + "FM-1,Story,Done,Dora,5,Red\n"
                        + "FM-2,Story,In Progress,Eve,8,Blue\n"
                        + "FM-3,Task,To Do,Dora,3,Red\n"
                        + "FM-4,Task,To Do,Unassigned,N/A,Blue",
                result(PIVOT, "dataSourceType", "filter", "filterName", "10000",
                        "fieldIds", "key,issuetype,status,assignee,customfield_10101,customfield_10106,timespent",
                        "usedFieldNames", "key,issuetype,status,assignee,customfield_10101,customfield_10106")
                        .getString("executionResult"));

        // JQL with sub-tasks and extra filtering; time spent shown in hours
        assertEquals("issuetype,customfield_10106,timespent\n"
                        + "issuetype,option,number\n"
                        + "Issue Type,Team,Time Spent\n"
                        + "Story,Red,3.00\n"
                        + "Story,Blue,0.50\n"
                        + "Sub-task,N/A,1.50",
                result(PIVOT, "dataSourceType", "jql", "jqlString", "project = FM", "cbIncludeSubTasks", "true",
                        "extraFilteringJQL", "issuetype != Task",
                        "fieldIds", "key,issuetype,customfield_10106,timespent",
                        "usedFieldNames", "issuetype,customfield_10106,timespent", "fieldsDisplayMode", "{\"timespent\":\"hours\"}")
                        .getString("executionResult"));
    }

    @Test
    void pivotTableRules() throws Exception {
        // A filter data source needs filterName; leaving it out is answered as a client error, not
        // as an error inside the result.
        HttpResponse<String> noFilterName = raw(PIVOT, "dataSourceType", "filter", "fieldIds", "key", "usedFieldNames", "key");
        assertEquals(400, noFilterName.statusCode());
        assertTrue(noFilterName.body().contains("filterName is required"));
    }

    /**
     * With timeIntervalType 1 and day/month/year dates, 5 and 6 March keep only Eve's worklogs:
     * FM-1 at 7200 s (2h) and sub-task FM-5 at 5400 s (1h30m), each the only one of its issue in
     * range, so the total equals it. The second case, type 64 with an end date only, keeps both
     * FM-1 worklogs up to 5 March, leaves FM-5 out for lack of cbIncludeSubTasks, leaves the total
     * column empty and appends a worklogAuthor column for filterBy.
     */
    @Test
    void worklogRowsInDateRange() throws Exception {
        // custom dates 5-6 March, sub-tasks included: one row per worklog, the total per issue within the range
        assertEquals("key,worklogAuthor,worklogComment,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent\n"
                        + "key,string,string,datetime,number,number\n"
                        + "Key,Worklog Author,Worklog Comment,Worklog Date,Worklog Time Spent,Worklog Total\n"
                        + "FM-1,Eve,Build,2024-03-05T10:00:00.000+0000,7200,7200\n"
                        + "FM-5,Eve,Tests,2024-03-06T10:00:00.000+0000,5400,5400",
                result(WORKLOG, "dataSourceType", "filter", "filterName", "10000", "cbIncludeSubTasks", "true",
                        "fieldIds", "key,issuetype,worklogAuthor,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent",
                        "usedFieldNames", "key,worklogAuthor,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent",
                        "timeIntervalType", "1", "startDate", "05/03/2024", "endDate", "06/03/2024")
                        .getString("executionResult"));

        // end date only (up to 5 March), filtered by the worklog author
        assertEquals("key,worklogAuthor,worklogComment,worklogDate,worklogTimeSpentSeconds,worklogTotalTimeSpent,worklogAuthor\n"
                        + "key,string,string,datetime,number,number,string\n"
                        + "Key,Worklog Author,Worklog Comment,Worklog Date,Worklog Time Spent,Worklog Total,Worklog Author\n"
                        + "FM-1,Dora,Design,2024-03-04T10:00:00.000+0000,3600,,Dora\n"
                        + "FM-1,Eve,Build,2024-03-05T10:00:00.000+0000,7200,,Eve",
                result(WORKLOG, "dataSourceType", "jql", "jqlString", "project = FM",
                        "fieldIds", "key,worklogAuthor,worklogDate,worklogTimeSpentSeconds",
                        "usedFieldNames", "key,worklogAuthor,worklogTimeSpentSeconds", "filterBy", "worklogAuthor",
                        "timeIntervalType", "64", "endDate", "05/03/2024")
                        .getString("executionResult"));
    }

    @Test
    void worklogRules() throws Exception {
        // Interval type 4 needs numberOfDaysBack; without it the request fails with 400.
        HttpResponse<String> noDaysBack = raw(WORKLOG, "dataSourceType", "filter", "filterName", "10000", "timeIntervalType", "4");
        assertEquals(400, noDaysBack.statusCode());
        assertTrue(noDaysBack.body().contains("numberOfDaysBack is required"));

        // Interval type 1 with only a start date fails too, as both dates are needed.
        HttpResponse<String> noEndDate = raw(WORKLOG, "dataSourceType", "filter", "filterName", "10000",
                "timeIntervalType", "1", "startDate", "05/03/2024");
        assertEquals(400, noEndDate.statusCode());
        assertTrue(noEndDate.body().contains("startDate and endDate are required"));
    }
}
