/*
 * Setters through which HelpersWsOp.setSubtasksFlags writes a gadget task's include-subtasks and
 * count-only-subtasks flags.
 */
package com.teltetro.great.gadgets.common.util;

public interface IGadgetWithSubtaskFlags {
    void setIncludeSubTasks(boolean includeSubTasks);
    void setCountOnlySubTasks(boolean countOnlySubTasks);
}
