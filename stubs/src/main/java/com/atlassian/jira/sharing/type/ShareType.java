// Stand-in for the Jira host API (com.atlassian.jira.sharing.type): only the members the plug-in calls.
package com.atlassian.jira.sharing.type;

public interface ShareType {

    /** The name of a share type; a value compared with equals. */
    final class Name {
        public static final Name GLOBAL = new Name("global");
        public static final Name AUTHENTICATED = new Name("authenticated");
        public static final Name GROUP = new Name("group");
        public static final Name PROJECT = new Name("project");

        private final String name;

        public Name(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && name.equals(((Name) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
