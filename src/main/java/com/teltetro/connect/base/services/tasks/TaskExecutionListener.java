/*
 * Callback that Task.run invokes once, after finishing, while holding the task's monitor.
 */
package com.teltetro.connect.base.services.tasks;

public interface TaskExecutionListener {
	public void taskExecuted(Task task, long durationMillis);
}
