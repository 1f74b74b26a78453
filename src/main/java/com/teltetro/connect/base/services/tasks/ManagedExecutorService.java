/*
 * Throttles Task execution on a shared ExecutorService with a global cap on running slots and a
 * per-client cap keyed by the lowercased base URL. processTask submits a task at once when both
 * caps allow it; otherwise it marks the task pending and queues it. Each task is wrapped in a
 * MonitoredTask whose run calls taskCompleted in a finally block. taskCompleted frees the slot and
 * the client count, then submits the first queued task whose client has room. Slot, counter and
 * queue changes all happen under lock, and client counters stay in the map once created.
 */
package com.teltetro.connect.base.services.tasks;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedExecutorService {
	private  final static Logger specialTaskLogging = LoggerFactory.getLogger("Special.Task.Logging");

	// thread-safe map containing client specific counters for the number of concurrent task that can be executed at one time
	private final ConcurrentHashMap<String, ClientTasksCounter> clientsTasksCounters;
	// list, guarded by lock, containing tasks that are waiting for a free slot or a client counter to decrement
	private final LinkedList<MonitoredTask> pendingTasks;
	
	/**
	 * Guards usedSlots, pendingTasks and the activeTasks of every ClientTasksCounter.
	 */
	private final Object lock;
	// call lock before access
	private final int maxActiveSlots;
	/**
	 * Number of MonitoredTasks handed to the executor and not yet completed. processTask and
	 * taskCompleted keep it at or below maxActiveSlots.
	 */
	private int usedSlots;
	private final ExecutorService taskExecutorService;

	/**
	 * Static, so all instances share it. A constructor overwrites it only when a limit is
	 * configured or computed. While it stays 0, getMaxTasksForClient falls back to its per-URL
	 * table.
	 */
	private static int maxTasksForClient = 0;

	/**
	 * Not synchronized itself; every call to it in this class happens while lock is held.
	 */
	static final class ClientTasksCounter {
		private final int maxActiveTasksForThisClient;
		private int activeTasks = 0;

		public ClientTasksCounter(int maxActiveTasks) {
			maxActiveTasksForThisClient = maxActiveTasks;
		}

		/**
		 * Takes a slot only when below the limit and reports whether it did. With limit 5 and 5
		 * active it returns false and leaves the count at 5.
		 */
		public boolean Increment() {
			boolean incremented = activeTasks < maxActiveTasksForThisClient;
			if (incremented) activeTasks++;

			return incremented;
		}

		public void Decrement() {
			activeTasks--;
		}

		public int getActiveTasks() {
			return activeTasks;
		}
	}

	/**
	 * Wraps a Task so that its end is reported back to the owning service, which then frees the
	 * slot and the client count.
	 */
	static class MonitoredTask implements Runnable {
		public final ClientTasksCounter tasksCounter;
		public final Task  monitoredTask;
		public final ManagedExecutorService parentExecutorService;


		public MonitoredTask(ClientTasksCounter tasksCounter, Task monitoredTask, ManagedExecutorService parentExecutorService) {
			this.tasksCounter = tasksCounter;
			this.monitoredTask = monitoredTask;
			this.parentExecutorService = parentExecutorService;
		}

		@Override
		public void run() {
			try {
				if (specialTaskLogging.isDebugEnabled())
					specialTaskLogging.debug("Starting execution of task '{}'-'{}'", monitoredTask.uniqueID, monitoredTask.getTaskKey());
				
				monitoredTask.run();
			} finally {
				// In finally so that a Task.run that throws still releases its slot and client
				// count. Without it the slot would be lost for good and queued tasks could wait
				// forever.
				parentExecutorService.taskCompleted(this);
			}
		}
	}


	/**
	 * With no configured limit and computing enabled, 8 processors give 8/2+1 = 5. One processor
	 * gives 1/2+1 = 1, which is then raised to 2.
	 */
	public ManagedExecutorService(int maxActiveSlots, ExecutorService taskExecutorService, int maxTasksForClientConfigured, boolean computeMaxTasksForClient) {
		 clientsTasksCounters = new ConcurrentHashMap<String, ClientTasksCounter>(300);
		 pendingTasks = new LinkedList<MonitoredTask>();
		 lock = new Object();
		 usedSlots = 0;
		 this.maxActiveSlots = maxActiveSlots;
		 this.taskExecutorService = taskExecutorService;

		 if (maxTasksForClientConfigured > 0) {
			maxTasksForClient = maxTasksForClientConfigured;
		 } else if (computeMaxTasksForClient) {
			int cpus = Runtime.getRuntime().availableProcessors();
			maxTasksForClient = cpus/2 + 1;

			if (maxTasksForClient < 2) maxTasksForClient = 2;
		 }
	}

	public void processTask(Task task) {
		// Lowercasing makes URLs that differ only in case share one counter. The limit of each
		// counter is fixed when computeIfAbsent first creates it.
		ClientTasksCounter counter = clientsTasksCounters.computeIfAbsent(task.getJiraBaseUrl().toLowerCase(),
			(jiraURLLowerCase) -> {
				// called only if the key does not exist. It will not be called for existing keys.
				return new ClientTasksCounter(getMaxTasksForClient(jiraURLLowerCase));
			} );
		MonitoredTask monitoredTask = new MonitoredTask(counter, task, this);
		boolean shouldSubmitThisTask = false;
		int localUsedSlots = 0;
		int sizePendingList = 0;
		int counterActiveTasks = 0;

		synchronized (lock) {
			// The short-circuit matters: when no global slot is free, Increment is not called. A
			// queued task therefore holds no client count until taskCompleted grants one.
			shouldSubmitThisTask = usedSlots < maxActiveSlots && counter.Increment();
			if (shouldSubmitThisTask) usedSlots++;
			else {
				task.setPending(true);
				pendingTasks.add(monitoredTask);
			}

			// Snapshot is taken inside the lock so the debug line shows values that belong
			// together.
			localUsedSlots = usedSlots;
			sizePendingList = pendingTasks.size();
			counterActiveTasks = counter.getActiveTasks();
		}

		// Submitted outside the lock; the slot and the client count were already reserved above.
		if (shouldSubmitThisTask) 
			submit(monitoredTask);
		
		if (specialTaskLogging.isDebugEnabled())
			specialTaskLogging.debug(shouldSubmitThisTask ?
					"Task '{}'-'{}' was submitted. Used slots: '{}'. Pending tasks size: '{}'. Counter url :'{}'" :
					"Task '{}'-'{}' was added to the pending list. Used slots: '{}'. Pending tasks size: '{}'. Counter url :'{}'", 
					task.uniqueID, task.getTaskKey(), localUsedSlots, sizePendingList,
					counterActiveTasks);
	}

	public ExecutorService getTaskExecutorService() {
		return taskExecutorService;
	}

	// To be called from the monitored task when the task is done
	private void taskCompleted(MonitoredTask monitoredTask) {
		// Runs on the executor thread that finished the task.
		MonitoredTask pendingTask = null;
		int localUsedSlots = 0;
		int thisTaskCounter = 0;
		int pendingTaskCounter = 0;
		int pendingListSize = 0;

		synchronized(lock) {
			// Both counts are released first so the scan below can reuse the freed slot, including
			// for this same client.
			monitoredTask.tasksCounter.Decrement();

			usedSlots--;

			// Scans in arrival order and submits only the first task whose client has room. A
			// saturated client at the head therefore does not block other clients. One freed slot
			// admits at most one queued task.
			Iterator<MonitoredTask> it = pendingTasks.iterator();
			while (it.hasNext()) {
				MonitoredTask candidate = it.next();

				if (candidate.tasksCounter.Increment()) {
					usedSlots++;
					it.remove();
					submit(candidate);
					pendingTask = candidate;
					break;
				}
			}

			localUsedSlots = usedSlots;
			pendingListSize = pendingTasks.size();
			thisTaskCounter = monitoredTask.tasksCounter.getActiveTasks();
			// -1 marks that no queued task was submitted.
			pendingTaskCounter = pendingTask != null ? pendingTask.tasksCounter.getActiveTasks() : -1;
		}

		if (specialTaskLogging.isDebugEnabled())
			if (pendingTask != null) {
				specialTaskLogging.debug("Task '{}'-'{}' is done. Pending task '{}'-'{}' submitted. Used slots: '{}'. This url counter: '{}'. Pending url counter: '{}'. Size pending tasks list: '{}'",
						monitoredTask.monitoredTask.uniqueID, monitoredTask.monitoredTask.getTaskKey(), pendingTask.monitoredTask.uniqueID, pendingTask.monitoredTask.getTaskKey(), localUsedSlots,
						thisTaskCounter, pendingTaskCounter, pendingListSize);
			} else {
				specialTaskLogging.debug("Task '{}'-'{}' is done. No pending task submitted. Used slots: '{}'. Url counter: '{}'. Size pending tasks list: '{}'",
						monitoredTask.monitoredTask.uniqueID, monitoredTask.monitoredTask.getTaskKey(), localUsedSlots, thisTaskCounter, pendingListSize);
			}
	}

	/**
	 * Marks the task as submitted and no longer pending; waitForCompletion reads both flags to
	 * decide whether to wait.
	 */
	private void submit(MonitoredTask task) {
		taskExecutorService.submit(task);
		task.monitoredTask.setWasSubmitted(true);
		task.monitoredTask.setPending(false);
	}

	/**
	 * Returns the shared limit when it is positive. Otherwise it uses a per-URL table, and any URL
	 * not listed gets 5.
	 */
	private static int getMaxTasksForClient(String jiraURLLowerCase) {
		if (maxTasksForClient > 0) return maxTasksForClient;

		switch (jiraURLLowerCase) {
			case "https://client-01.example":
				return 16;
			case "https://client-02.example":
			case "https://client-03.example":
			case "https://client-04.example":
			case "https://client-05.example":
			case "https://client-06.example":
			case "https://client-07.example":
			case "https://client-08.example":
			case "https://client-09.example":
			case "https://client-10.example":
			case "https://client-11.example":
			case "https://client-12.example":
			case "https://client-13.example":
			case "https://client-14.example":
			case "https://client-15.example":
			case "https://client-16.example":
			case "https://client-17.example":
			case "https://client-18.example":
			case "https://client-19.example":
			case "https://client-20.example":
				return 8;

			default:								// all other instances => 5
				return 5;
		}
	}
}
