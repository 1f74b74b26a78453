/*
 * Runs tasks deduplicated by a key string, keeping at most one Task per key in hashTasks and also
 * indexing it by unique ID in taskById when both a local IP address and a hashing service are set.
 * execute() returns the result of the task already held for the key, or registers a new one and
 * hands it to the managed executor when none exists or the old one is done with an expired result.
 * A scheduled job drops done, expired tasks from both maps under the same lock execute() uses.
 * Results can be fetched as JSON by an encoded task ID, which carries a unique ID and an IP
 * address; the result is served locally or fetched over HTTP from the node at that address. The
 * pool settings must be set before init(), and execute() needs init() to have created the
 * executor.
 */
package com.teltetro.connect.base.services.tasks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.services.AddonInstalationsService;
import com.teltetro.connect.base.services.IHashingService;
import com.teltetro.great.gadgets.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskServiceImpl implements TaskService {

  private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);
  private static final Logger specialTaskLogging = LoggerFactory.getLogger("Special.Task.Logging");

  /**
   * Key to task; replaced only inside execute() under the instance lock.
   */
  private final ConcurrentHashMap<String, Task> hashTasks = new ConcurrentHashMap<>();
  /**
   * Handed to ManagedExecutorService in init(); changing it afterwards has no effect.
   */
  private int maxTasksForClient = 0;
  private boolean computeMaxTasksForClient = true;
  private ManagedExecutorService managedTaskExecutorService;
  private ScheduledExecutorService taskCleanupExecutorService;
  private int threadPoolSize;
  private TaskStatisticsManager statsManager;
  private AddonInstalationsService addonInstallationsService;
  private IHashingService hashingService;
  private final Date taskServiceCreationDate = new Date();
  /**
   * Filled only when localIpAddress and hashingService are both set at submission; cleanup and
   * replacement in execute() remove entries so it stays a subset of hashTasks.
   */
  private final ConcurrentHashMap<Long, Task> taskById = new ConcurrentHashMap<>(1024);
  /**
   * Raw address bytes from LOCAL_IP_ADDRESS; stays null if the variable is unset or cannot be
   * resolved, which turns off unique-ID indexing.
   */
  private byte[] localIpAddress;
  /**
   * Port used to contact peers; overridden by LOCAL_PORT only when that value is all digits.
   */
  private int localPort = 80;

  class TaskCleanupTimerTask extends TimerTask {
    @Override
    public void run() {
      log.debug("Now cleaning up done tasks that are done and with the result expired...");
      // Holding the service lock keeps this sweep from interleaving with execute()'s
      // check-and-replace for the same key.
      synchronized (TaskServiceImpl.this) {
        // iterate over all tasks and remove the ones that are done and whose result expired
        hashTasks.entrySet().removeIf(taskEntry -> {
          if(taskEntry.getValue().isDone() && taskEntry.getValue().isResultExpired()) {
            // Drops the ID entry too, so no result stays reachable by ID after its key is gone.
            taskById.remove(taskEntry.getValue().uniqueID);
            return true;
          }
          return false;
        });
      }
      log.debug("finished cleaning up tasks that are done and with the result expired");
    }
  }

  public void init() {
    log.info("computeMaxTasksForClient was set to '{}' and maxTasksForClient was set to '{}'", computeMaxTasksForClient, maxTasksForClient);

    String localIpAddressEnvVar = System.getenv("LOCAL_IP_ADDRESS");
    if (localIpAddressEnvVar != null) {
      try {
        localIpAddress = InetAddress.getByName(localIpAddressEnvVar).getAddress();
      } catch (UnknownHostException e) {
        log.error("Failed to parse LOCAL_IP_ADDRESS environment variable", e);
      }
    }

    String envPort = System.getenv("LOCAL_PORT");

    // isNumeric is false for null, empty and signed values, so an unset LOCAL_PORT or "-1" keeps
    // port 80.
    if (StringUtils.isNumeric(envPort)) {
        localPort = Integer.parseInt(envPort);
    }

    // Reads threadPoolSize, maxTasksForClient and computeMaxTasksForClient, so their setters must
    // run before init().
    managedTaskExecutorService = new ManagedExecutorService(threadPoolSize,
            Util.getDynamicThreadPoolExecutor(threadPoolSize, (2 * threadPoolSize), 60, "task-service"),
              maxTasksForClient, computeMaxTasksForClient);

    log.info("Task service successfully initialized");

    taskCleanupExecutorService = Executors.newSingleThreadScheduledExecutor();
    // First sweep one minute after init(), then ten minutes after each sweep ends.
    taskCleanupExecutorService.scheduleWithFixedDelay(new TaskCleanupTimerTask(), 1, 10, TimeUnit.MINUTES);
    log.info("Task cleanup executor successfully initialized");
  }

  public void destroy() {
    log.info("Now stopping TaskService...");
    // Tasks are stopped before their executor is shut down.
    hashTasks.values().stream().forEach(Task::stop);
    if (managedTaskExecutorService != null) {
      Util.shutdownAndAwaitTermination(managedTaskExecutorService.getTaskExecutorService());
    }
    log.info("TaskService stopped.");

    if (taskCleanupExecutorService != null) {
      Util.shutdownAndAwaitTermination(taskCleanupExecutorService);
    }
    log.info("task cleanup executor stopped");
  }

  @Override
  public TaskResult execute(Task taskToAdd) {

    String taskKey = Util.getTaskKey(taskToAdd);
    // Unlocked read first, so the common case of a live task returns without taking the lock.
    Task task = hashTasks.get(taskKey);
    if(task == null || (task.isDone() && task.isResultExpired())) {
      synchronized (this) {
        // Re-checked under the lock because another thread may have registered a task for this key
        // after the first check.
        task = hashTasks.get(taskKey);
        if (task == null || (task.isDone() && task.isResultExpired())) {
          if (localIpAddress != null && hashingService != null) {
            // The ID is prepared before storing, so taskById and the log line below see the task's
            // uniqueID.
            taskToAdd.prepareTaskId(hashingService, localIpAddress);
            taskById.put(taskToAdd.uniqueID, taskToAdd);
          }
          if (specialTaskLogging.isDebugEnabled()) {
            specialTaskLogging.debug("New task created. Key: '{}' Id: '{}': ", taskKey, taskToAdd.uniqueID);
          }
          if (statsManager != null) {
            taskToAdd.setExecutionListener(statsManager);
          }
          if(addonInstallationsService != null) {
            taskToAdd.setAddonInstallationsService(addonInstallationsService);
          }
          // A done, expired task under the same key is replaced here; its taskById entry is
          // removed too.
          if (task != null) {
            taskById.remove(task.uniqueID, task);
          }
          hashTasks.put(taskKey, taskToAdd);
          // Submitted while the lock is held, so two callers with the same key cannot both submit
          // a task.
          managedTaskExecutorService.processTask(taskToAdd);
          task = taskToAdd;
        }
      }
    }
    return task.getResult();
  }

  public void setThreadPoolSize(int threadPoolSize) {
    this.threadPoolSize = threadPoolSize;
  }

  public void setComputeMaxTasksForClient(boolean computeMaxTasksForClient) {
    this.computeMaxTasksForClient = computeMaxTasksForClient;
  }

  public void setMaxTasksForClient(int maxTasksForClient) {
    this.maxTasksForClient = maxTasksForClient;
  }

  @Override
  public List<TaskInfo> getTaskInfo() {
    ArrayList<TaskInfo> result = new ArrayList<>();
    for (Enumeration<String> keys = hashTasks.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      Task task = hashTasks.get(key);
      TaskInfo info = new TaskInfo();
      info.setKey(key);
      info.setState(task.getTaskState());
      if (statsManager != null) {
        TaskRunInfo runInfo = statsManager.getTaskRunInfo(key);
        info.setRunInfo(runInfo);
      }
      result.add(info);
    }
    return result;
  }

  @Override
  public List<TaskInfo> getClassTaskInfo() {
    ArrayList<TaskInfo> result = new ArrayList<>();
    HashMap<String, TaskInfo> hashTaskInfo = new HashMap<>();
    // One TaskInfo per task class, added in first-seen order; later tasks of the same class are
    // skipped.
    for (Enumeration<String> keys = hashTasks.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      Task task = hashTasks.get(key);
      String taskClassName = task.getClass().getName();
      TaskInfo info = hashTaskInfo.get(taskClassName);
      if (info == null) {
        info = new TaskInfo();
        hashTaskInfo.put(taskClassName, info);
        info.setKey(taskClassName);

        if (statsManager != null) {
          TaskRunInfo runInfo = statsManager.getClassRunInfo(taskClassName);
          info.setRunInfo(runInfo);
        }
        result.add(info);
      }
    }
    return result;
  }

  @Override
  public String getTaskResultAsJson(RestConnectionParams restConnectionParams, String taskId) throws IOException {
    if (hashingService == null) {
      return null;
    }
    byte[] unHashedData = hashingService.unHashData(restConnectionParams, taskId);
    // Descrambled in place before the fixed layout below is read.
    Util.scrambleBufferData(unHashedData, unHashedData.length);
    ByteBuffer bufferData = ByteBuffer.wrap(unHashedData);
    // Moves to byte 4 (Long.BYTES / 2) and reads the unique ID from bytes 4 to 11, leaving the
    // position at 12.
    long taskUniqueId = bufferData.position(Long.BYTES / 2).getLong();
    // Skips to byte 16 and reads the address length from bytes 16 to 19; the address bytes begin
    // at byte 20.
    int lenIPAddress = bufferData.position(bufferData.position() + Integer.BYTES).getInt();
    // A length outside 0 to 255 is rejected as an invalid ID.
    if (lenIPAddress >= 0 && lenIPAddress <=255) {
      byte[] taskIpAddress = new byte[lenIPAddress];
      // Throws BufferUnderflowException if fewer bytes remain than the stated length.
      bufferData.get(taskIpAddress);
      // Any mismatch, including a null localIpAddress, sends the lookup to the peer; a match is
      // answered from taskById.
      if (!Arrays.equals(taskIpAddress, localIpAddress)) {
        // InetAddress.getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for
        // other lengths.
        return downloadTaskResultFromPeer(InetAddress.getByAddress(taskIpAddress).getHostAddress(), taskUniqueId);
      }
      return getTaskResultAsJson(taskUniqueId);
    } else {
      throw new RuntimeException("Invalid task id");
    }
  }

  @Override
  public String getTaskResultAsJson(long taskUniqueId) throws IOException {
    Task task = taskById.get(taskUniqueId);

    // Null when no task has this ID, for example after cleanup or when indexing was off at
    // submission.
    return (task != null)? createJSONResponse(task.getResult()) : null;
  }

  private String createJSONResponse(TaskResult result) {
    // Serializes with the declared TaskResult type rather than the runtime class of the result.
    final Type wrapperType = new TypeToken<TaskResult>(){}.getType();
    Gson gson = new Gson();

    return gson.toJson(result, wrapperType);
  }

  private String downloadTaskResultFromPeer(String taskIp, long taskUniqueId) throws IOException {
    // The peer is contacted on this node's own localPort.
    URL url = new URL("http", taskIp, localPort, "/internal/get-task-status?taskUniqueId=" + taskUniqueId);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Connect and read each time out after 5 seconds, which surfaces as an IOException.
    conn.setReadTimeout(5000);
    conn.setConnectTimeout(5000);
    conn.setRequestMethod("GET");
    conn.setRequestProperty("Accept", "application/json");
    int responseCode = conn.getResponseCode();
    // Any status other than 200 is logged and gives null.
    if(HttpURLConnection.HTTP_OK == responseCode) {
      // read the response
      try (InputStream inputStream = conn.getInputStream();) {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      }
    }
    log.error("Failed to download task status from peer. Response code: '" + responseCode + "', Task ip: '" + taskIp + "', Task unique id: '" + taskUniqueId + "'");
    return null;
  }

  @Override
  public Date createdOn() {
    return taskServiceCreationDate;
  }

  public void setStatsManager(TaskStatisticsManager statsManager) {
    this.statsManager = statsManager;
  }

  public void setAddonInstallationsService(AddonInstalationsService addonInstallationsService) {
    this.addonInstallationsService = addonInstallationsService;
  }

  public void setHashingService(IHashingService hashingService) {
    this.hashingService = hashingService;
  }
}
