package com.teltetro.connect.base.services.tasks;

/**
 * Execution state of a Task
 *
 */
public enum TaskState {

  /**
   * Created, put on execution queue
   */
  WAITING,

  /**
   * Dispatched for actual execution, running in progress.
   */
  RUNNING,

  /**
   * Finished (either successfully or with error)
   */
  STOPPED
}
