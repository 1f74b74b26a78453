/*
 * Lists three subtask handling modes with the text toString returns, and turns such text into a
 * pair of boolean flags.
 */
package com.teltetro.great.gadgets.common.ws.enums;

import org.apache.commons.lang3.tuple.Pair;

public enum SubtaskProcessingType {

    EXCLUDE_SUBTASKS("excludeSubtasks"),
    INCLUDE_SUBTASKS("includeSubtasks"),
    ONLY_SUBTASKS("onlySubtasks");

    private final String text;

    private SubtaskProcessingType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Compares the text exactly, case included. includeSubtasks gives (true, false), onlySubtasks
     * gives (true, true), and null, excludeSubtasks or any other text gives (false, false). The
     * left value is include and the right value is only.
     */
    public static Pair<Boolean, Boolean> toSubtaskFlags(String subtaskProcessingType) {
        boolean includeSubTasks = false;
        boolean countOnlySubTasks = false;

        if (subtaskProcessingType != null) {
            if (subtaskProcessingType.equals(INCLUDE_SUBTASKS.toString())) {
                includeSubTasks = true;
            } else if (subtaskProcessingType.equals(ONLY_SUBTASKS.toString())) {
                includeSubTasks = true;
                countOnlySubTasks = true;
            }
        }

        return Pair.of(includeSubTasks, countOnlySubTasks);
    }
}
