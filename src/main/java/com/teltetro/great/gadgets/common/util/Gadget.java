/*
 * Enumerates the Jira and Confluence gadgets, each constant carrying a display label that toString
 * returns in place of the constant name.
 */
package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.services.beans.IGadget;

public enum Gadget implements IGadget {
    // Jira
    JIRA_CLOCK("Jira Clock Gadget"),
    JIRA_PIVOT_TABLE("Jira Pivot Table Gadget"),
    JIRA_COUNTDOWN("Jira Countdown Gadget"),
    JIRA_SPRINT_BURNUP_BURNDOWN("Jira Sprint Burnup/Burndown Gadget"),
    JIRA_RELEASE_BURNUP_BURNDOWN("Jira Release Burnup/Burndown Gadget"),
    JIRA_WIP_RUN_CHART_GADGET("Jira WIP Run Chart Gadget"),
    JIRA_FILTER_BASED_FORMULA("Jira Filter Based Formula Gadget"),
    JIRA_ADVANCED_FILTER_BASED_FORMULA("Jira Advanced Filter Based Formula Gadget"),
    JIRA_TEAM_VELOCITY("Jira Team Velocity Gadget"),
    JIRA_WBS("Jira WBS Gadget"),
    JIRA_KANBAN_VELOCITY_GADGET("Jira Kanban Velocity Gadget"),
    JIRA_CYCLE_TIME_TREND_GADGET("Jira Cycle Time Trend Gadget"),
    JIRA_CYCLE_TIME_CONTROL_CHART_GADGET("Jira Control Chart Gadget"),
    JIRA_TIME_IN_STATUS("Jira Time in Status Gadget"),
    JIRA_WIP_AGING_CHART_GADGET("Jira WIP Aging Chart Gadget"),
    JIRA_HISTOGRAM_CHART_GADGET("Jira Histogram Chart Gadget"),
    JIRA_CUMULATIVE_FLOW_DIAGRAM("Jira Cumulative Flow Diagram"),
    JIRA_WALLBOARD_GADGET("Jira Wallboard Gadget"),
    /**
     * Same label as JIRA_PIVOT_TABLE, so these two constants can be told apart only by the
     * constant itself, not by its text.
     */
    JIRA_PIVOT_TABLE_GADGET("Jira Pivot Table Gadget"),
    JIRA_WORKLOG_STATISTICS_GADGET("Jira Worklog Statistics Gadget"),

    JIRA_GADGET_CONTROLLER("Jira Gadget Controller"),

    // Confluence
    CONFLUENCE_CLOCK("Confluence Clock Gadget"),
    CONFLUENCE_COUNTDOWN("Confluence Countdown Gadget"),
    CONFLUENCE_SPRINT_BURNUP_BURNDOWN("Confluence Sprint Burnup/Burndown Gadget"),
    CONFLUENCE_RELEASE_BURNUP_BURNDOWN("Confluence Release Burnup/Burndown Gadget"),
    CONFLUENCE_WIP_RUN_CHART("Confluence Wip Run Chart Gadget"),
    CONFLUENCE_FILTER_BASED_FORMULA("Confluence Filter Based Formula Gadget"),
    CONFLUENCE_ADVANCED_FILTER_BASED_FORMULA("Confluence Advanced Filter Based Formula Gadget"),
    CONFLUENCE_TEAM_VELOCITY("Confluence Team Velocity Gadget"),
    CONFLUENCE_WBS("Confluence WBS Gadget"),
    CONFLUENCE_KANBAN_VELOCITY_GADGET("Confluence Kanban Velocity Gadget"),
    CONFLUENCE_CYCLE_TIME_TREND_GADGET("Confluence Cycle Time Trend Gadget"),
    CONFLUENCE_CYCLE_TIME_CONTROL_CHART_GADGET("Confluence Control Chart Gadget"),
    CONFLUENCE_TIME_IN_STATUS_GADGET("Confluence Time in Status Gadget"),
    CONFLUENCE_WIP_AGING_CHART_GADGET("Confluence WIP Aging Chart Gadget"),
    /**
     * Its label differs from CONFLUENCE_WIP_RUN_CHART's only in the capitalisation of WIP.
     */
    CONFLUENCE_WIP_RUN_CHART_GADGET("Confluence WIP Run Chart Gadget"),
    CONFLUENCE_HISTOGRAM_CHART_GADGET("Confluence Histogram Chart Gadget"),
    CONFLUENCE_CUMULATIVE_FLOW_DIAGRAM("Confluence Cumulative Flow Diagram"),
    CONFLUENCE_WALLBOARD_GADGET("Confluence Wallboard Gadget"),
    CONFLUENCE_PIVOT_TABLE_GADGET("Confluence Pivot Table Gadget");

    /**
     * Display label given at construction; it does not affect Enum.name(), which still returns the
     * identifier such as JIRA_CLOCK.
     */
    private String name;

    private Gadget(String name) {
        this.name = name;
    }

    /**
     * String concatenation and logging therefore show "Jira Clock Gadget" rather than JIRA_CLOCK,
     * while valueOf accepts only the constant identifier. Labels are not unique, so a label cannot
     * be mapped back to a single constant.
     */
    @Override
    public String toString() {
        return name;
    }
}
