/*
 * Per-task run statistics: an execution count, the last time executed and the last duration. Only
 * the count is atomic, so concurrent increments are not lost. The date and the duration are plain
 * fields with no synchronization.
 */
package com.teltetro.connect.base.services.tasks;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRunInfo {
	private AtomicInteger executionCount = new AtomicInteger(0);
	private Date lastTimeExecuted;
	private long lastExecutionDuration;
	
	public int getExecutionCount() {
		return executionCount.get();
	}
	
	public void incrementExecutionCount() {
		executionCount.incrementAndGet();
	}
	
	public Date getLastTimeExecuted() {
		return lastTimeExecuted;
	}
	public void setLastTimeExecuted(Date lastTimeExecuted) {
		this.lastTimeExecuted = lastTimeExecuted;
	}
	
	/**
	 * Returns the stored long widened to a double.
	 */
	public double getLastExecutionDuration() {
		return lastExecutionDuration;
	}
	
	public void setLastExecutionDuration(long lastExecutionDuration) {
		this.lastExecutionDuration = lastExecutionDuration;
	}
}
