/*
 * Records, per task key and per task class canonical name, how often tasks ran, the last duration
 * and the last run time reported through taskExecuted. The getters return null for keys or classes
 * never reported.
 */
package com.teltetro.connect.base.services.tasks;

import com.teltetro.great.gadgets.common.util.Util;

import java.util.Date;
import java.util.HashMap;

public class TaskStatisticsManager implements TaskExecutionListener {

  /**
   * Keyed by Util.getTaskKey, the same key TaskServiceImpl uses, so getTaskRunInfo matches its
   * keys.
   */
  private HashMap<String,TaskRunInfo> individualLevelTaskStats = new HashMap<String,TaskRunInfo>();

  private HashMap<String,TaskRunInfo> classLevelTaskStats = new HashMap<String,TaskRunInfo>();

  @Override
  public synchronized void taskExecuted(Task task, long executionDuration) {

    String taskKey = Util.getTaskKey(task);

    TaskRunInfo taskRunInfo = individualLevelTaskStats.get(taskKey);
    if (taskRunInfo == null) {
      taskRunInfo = new TaskRunInfo();
      individualLevelTaskStats.put(taskKey, taskRunInfo);
    }
    taskRunInfo.incrementExecutionCount();
    taskRunInfo.setLastExecutionDuration(executionDuration);
    taskRunInfo.setLastTimeExecuted(new Date());

    String className = task.getClass().getCanonicalName();

    TaskRunInfo classRunInfo = classLevelTaskStats.get(className);
    if (classRunInfo == null) {
      classRunInfo = new TaskRunInfo();
      classLevelTaskStats.put(className, classRunInfo);
    }
    classRunInfo.incrementExecutionCount();
    classRunInfo.setLastExecutionDuration(executionDuration);
    classRunInfo.setLastTimeExecuted(new Date());
  }

  public TaskRunInfo getTaskRunInfo(String taskKey) {
    return individualLevelTaskStats.get(taskKey);
  }

  /**
   * Looks up by the canonical class name recorded in taskExecuted.
   */
  public TaskRunInfo getClassRunInfo(String className) {
    return classLevelTaskStats.get(className);
  }
}
