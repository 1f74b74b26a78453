// Stand-in for the Jira host API (net.java.ao, ActiveObjects): only the members the plug-in calls.
package net.java.ao;

/** A stored row with an auto-increment integer ID (the entity declares its ID getter). */
public interface Entity extends RawEntity<Integer> {
}
