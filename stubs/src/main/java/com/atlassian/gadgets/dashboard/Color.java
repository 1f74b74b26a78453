// Stand-in for the Jira host API (com.atlassian.gadgets.dashboard): only the members the plug-in calls.
package com.atlassian.gadgets.dashboard;

public enum Color {
    color1, color2, color3, color4, color5, color6, color7, color8
}
