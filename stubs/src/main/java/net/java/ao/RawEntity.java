// Stand-in for the Jira host API (net.java.ao, ActiveObjects): only the members the plug-in calls.
package net.java.ao;

/** A stored row; K is the type of its primary key. */
public interface RawEntity<K> {
    /** Writes the values set on this entity since it was loaded. */
    void save();
}
