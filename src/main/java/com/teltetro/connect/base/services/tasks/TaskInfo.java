/*
 * Mutable holder pairing a task key with its state and run statistics. It has plain accessors with
 * no validation or synchronization.
 */
package com.teltetro.connect.base.services.tasks;

public class TaskInfo {
	private String key;
	private TaskState state;
	private TaskRunInfo runInfo;
	
	public TaskRunInfo getRunInfo() {
		return runInfo;
	}
	
	public void setRunInfo(TaskRunInfo runInfo) {
		this.runInfo = runInfo;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public TaskState getState() {
		return state;
	}
	
	public void setState(TaskState state) {
		this.state = state;
	}
}
