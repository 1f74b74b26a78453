package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;
import com.teltetro.connect.base.services.tasks.TaskService;

/**
 * Runs an operation's task through the task service. The task service keeps one task per task key
 * (Util.getTaskKey), so a repeated request for the same task gets the current result of the task
 * already running instead of starting a second one; asynchronous callers poll that way until the
 * result is done.
 */
public class TaskOpHelper {

    /**
     * How long a synchronous call waits before it looks again at a task that another request
     * started under the same key.
     */
    private static final long SYNC_POLL_INTERVAL_MS = 200;

    /**
     * Asynchronous: returns the task's current result at once (usually not done yet).
     * Synchronous: stays in this request until the task under this key is done and returns its
     * final result.
     */
    public static TaskResult execute(Task task, TaskService taskService, boolean executeSync) throws InterruptedException {
        TaskResult result = taskService.execute(task);

        // An asynchronous call never enters the loop, so the first result is returned even when it
        // is not done.
        while (executeSync && !result.isDone()) {
            // The service took this very task, so its own result is awaited.
            if (task.getWasSubmitted() || task.isPending()) {
                // this task was queued by this call
                task.waitForCompletion(0);
                result = task.getResult();
            } else {
                // a task with the same key, started by an earlier request, is still running
                Thread.sleep(SYNC_POLL_INTERVAL_MS);
                // Asking again under the same key fetches the running task's current result; an
                // interrupt during the sleep leaves as InterruptedException.
                result = taskService.execute(task);
            }
        }

        return result;
    }

    public static String prepareJSONResult(TaskResult taskResult) {
        return Util.webServiceResultToJSONString(taskResult);
    }
}
