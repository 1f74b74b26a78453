// Stand-in for the Jira host API (com.atlassian.activeobjects.external): only the members the plug-in calls.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/** Stores the plug-in's entities. */
public interface ActiveObjects {
    /** Inserts a row with the given column values and answers its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** The rows that match the where clause, e.g. "RESULT_KEY = ?", with its ? placeholders filled from parameters. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    void delete(RawEntity<?>... entities);
}
