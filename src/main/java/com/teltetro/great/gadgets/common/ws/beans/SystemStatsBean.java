/*
 * Holds statistics about background tasks and gadget usage for the period starting at the data
 * collection date. It has no constructor logic: every field starts at 0 or null and is written
 * only through its setter, then read back through its getter. The task counts, task lists and
 * usage maps are independent of each other; nothing here keeps them consistent.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.connect.base.services.beans.IAddonInstalationUsageStats;
import com.teltetro.connect.base.services.tasks.TaskInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains statistical information about tasks and gadget usage, collected starting with
 * {@link #getDataCollectionStart()}.
 *
 */
public class SystemStatsBean {
	
	/**
	 * These three counts are plain values set from outside; nothing checks that they match the
	 * task lists.
	 */
	private int tasksWaiting;
	private int tasksRunning;
	private int tasksStopped;
	
	/**
	 * Start of the period the statistics cover; null until set.
	 */
	private Date dataCollectionStart;

	private List<TaskInfo> listTaskInfo;
	//Task information grouped at class level
	private List<TaskInfo> listClassLevelTaskInfo;
	
	/**
	 * Maps a string key to an AtomicInteger counter; the getter returns the stored map itself, so
	 * callers read and change the same counters.
	 */
	private Map<String, AtomicInteger> gadgetUsageStatistics;
	
	private Map<String, IAddonInstalationUsageStats> gadgetStatsForInstalation;
	
	public int getTasksWaiting() {
		return tasksWaiting;
	}
	public void setTasksWaiting(int tasksWaiting) {
		this.tasksWaiting = tasksWaiting;
	}
	public int getTasksRunning() {
		return tasksRunning;
	}
	public void setTasksRunning(int tasksRunning) {
		this.tasksRunning = tasksRunning;
	}
	public int getTasksStopped() {
		return tasksStopped;
	}
	public void setTasksStopped(int tasksStopped) {
		this.tasksStopped = tasksStopped;
	}
	public List<TaskInfo> getListTaskInfo() {
		return listTaskInfo;
	}
	public void setListTaskInfo(List<TaskInfo> listTaskInfo) {
		this.listTaskInfo = listTaskInfo;
	}
	public List<TaskInfo> getListClassLevelTaskInfo() {
		return listClassLevelTaskInfo;
	}
	public void setListClassLevelTaskInfo(List<TaskInfo> listClassLevelTaskInfo) {
		this.listClassLevelTaskInfo = listClassLevelTaskInfo;
	}
	public Date getDataCollectionStart() {
		return dataCollectionStart;
	}
	public void setDataCollectionStart(Date dataCollectionStart) {
		this.dataCollectionStart = dataCollectionStart;
	}
	public Map<String, AtomicInteger> getGadgetUsageStatistics() {
		return gadgetUsageStatistics;
	}
	public void setGadgetUsageStatistics(Map<String, AtomicInteger> gadgetUsageStatistics) {
		this.gadgetUsageStatistics = gadgetUsageStatistics;
	}
	public Map<String, IAddonInstalationUsageStats> getGadgetStatsForInstalation() {
		return gadgetStatsForInstalation;
	}
	public void setGadgetStatsForInstalation(Map<String, IAddonInstalationUsageStats> gadgetStatsForInstalation) {
		this.gadgetStatsForInstalation = gadgetStatsForInstalation;
	}

}
