/*
 * Base class for units of work run by the task service. run records the start and RUNNING state,
 * then calls the optional setup hook, the subclass's execute and the cleanup hook. Under the
 * instance monitor it then stores the error outcome, finish time, STOPPED state and done, and
 * notifies the listener. Last, it wakes threads blocked in waitForCompletion through doneEvent.
 * Failures become a user message, are registered through AddonInstalationsService when one is set,
 * and may get a generated error id as prefix. getBaseResult builds the shared part of a TaskResult
 * for subclasses' getResult.
 */
package com.teltetro.connect.base.services.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.exceptions.HttpJiraInternalServerError;
import com.teltetro.connect.base.rest.client.exceptions.HttpRequestException;
import com.teltetro.connect.base.services.AddonInstalationsService;
import com.teltetro.connect.base.services.IHashingService;
import com.teltetro.great.gadgets.common.util.Util;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines mandatory functionality for any task to be used by the task service.
 */
public abstract class Task implements Runnable {
	/**
	 * Floor, in milliseconds, for how long a finished result stays valid in isResultExpired.
	 */
	private static final int MINIMUM_EXPIRATION_TIME = 30000;
	private static final Logger log = LoggerFactory.getLogger(Task.class);
	/**
	 * When null, run skips both hooks.
	 */
	private ITaskSetupAndCleanup taskSetupAndCleanupHelper = null;

	/**
	 * Should be used only within a single task, not throughout all running tasks.
	 */
	private Object user = null;

	/**
	 * Set by stop() and read only through shouldStop(). run never checks it, so it takes effect
	 * only where execute polls shouldStop.
	 */
	private boolean stop = false;
	// marked as volatile because, when read outside synch blocks, no stale data is extracted from such. 
	// it is recommended that you perform both read and writes within a synchronized section, this simply helps achieving
	// performance benefits (as synch is expensive) and that to be safe in case of forgotten synchronized sections.
	private volatile boolean done = false;

	private boolean wasError;
	private String errorMessage;
	// If this is present the result carries this id and its params instead of the message for the user
	private String idErrorMessage;
	/**
	 * Arguments that go with idErrorMessage.
	 */
	private String[] paramsErrorMessage;
	
	// we don't need any synchronization for writes on this behalf. The result are taken after done. If in doubt synch anyway.
	private long timeStarted;
	private long timeFinished;
	
	private String messageForUser;
	
	private TaskState taskState;
	
	private TaskExecutionListener executionListener;
	
	private AddonInstalationsService addonInstallationsService;
	
	private RestConnectionParams restConnectionParameters;

	private boolean wasSubmitted = false;
	/**
	 * ManagedExecutorService sets it true while the task is queued and false once submitted.
	 * Together with wasSubmitted it tells waitForCompletion whether the task will ever finish.
	 */
	private boolean isPending = false;

	// used for waiting until a task was completed
	private final Object doneEvent = new Object();
	
	/**
	 * Starts at a random value, so ids are unlikely to repeat across restarts. incrementAndGet
	 * gives each instance a distinct id within the process.
	 */
	private static final AtomicLong uniqueIDSequence = new AtomicLong(new Random().nextLong());
	public final long uniqueID;
			
	/**
	 * Null until prepareTaskId runs; copied into every base result.
	 */
	private String taskId;

	public Task() {
		uniqueID = uniqueIDSequence.incrementAndGet();
		synchronized (this) {
			taskState = TaskState.WAITING;
		}
	}
	
	public abstract String getJiraBaseUrl();
	
	public abstract String getTaskKey();

	public abstract TaskResult getResult();

	protected abstract void execute() throws Throwable;

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized void stop() {
		stop = true;
	}

	protected synchronized TaskState getTaskState() {
		return taskState;
	}

	protected synchronized boolean shouldStop() {
		return stop;
	}

	public void setExecutionListener(TaskExecutionListener executionListener) {
		this.executionListener = executionListener;
	}
	
	public void setAddonInstallationsService(AddonInstalationsService addonInstallationsService) {
		this.addonInstallationsService = addonInstallationsService;
	}

	protected synchronized String getMessageForUser() {
		return messageForUser;
	}
	
	protected synchronized void setMessageForUser(String messageForUser) {
		this.messageForUser = messageForUser;
	}

	/**
	 * Only one of the two message forms is set: the id with its params when idErrorMessage exists,
	 * otherwise the plain message for the user.
	 */
	protected TaskResult getBaseResult() {
		TaskResult result = new TaskResult();
		result.setDone(this.isDone());
		result.setErrorMessage(this.getErrorMessage());
		result.setWasError(this.wasError());
		result.setTaskId(taskId);
		
		if (idErrorMessage != null) {
			result.setIdErrorMessage(idErrorMessage);
			result.setParamsErrorMessage(paramsErrorMessage);
		} else {
			result.setMessageForUser(this.getMessageForUser());
		}
		
		return result;
	}

	@Override
	public void run() {
		// Read before the state change so the error log can name the task.
		String taskKey = getTaskKey();
		boolean errorHappened;
		String exceptionMessage;
		
		synchronized(this) {
			this.timeStarted = System.currentTimeMillis();
			this.taskState = TaskState.RUNNING;
			errorHappened = false;
			exceptionMessage = null;
		}
		
		try {
			// preCall sits inside the try. If it throws, execute is skipped, the failure is
			// recorded as an error, and postCall still runs.
			if (this.taskSetupAndCleanupHelper != null)
				this.taskSetupAndCleanupHelper.preCall(this);
			
			execute();
		} catch (Throwable ex) {
			// Catching Throwable means Errors are recorded too, and run itself never throws from
			// execute.
			errorHappened = true;

			exceptionMessage = getMessageForError(ex);
			log.error("Error executing task with key: " + taskKey + " : " + exceptionMessage, ex);
			
			Optional<Long> errorId = this.registerError(ex, exceptionMessage);
			// A prefix is added only when an id was generated here and the message has no id yet.
			// A timeout message already contains "Error ID:" and is left unchanged. A plain "boom"
			// with id 42 becomes "Error ID 42 - boom".
			if (errorId.isPresent() && !exceptionMessage.toLowerCase().contains("error id"))
				exceptionMessage = String.format("Error ID %d - %s", errorId.get(), exceptionMessage);
        } finally {
        	if (this.taskSetupAndCleanupHelper != null)
				this.taskSetupAndCleanupHelper.postCall(this);
        }
		
		synchronized (this) {
			this.wasError = errorHappened;
			this.errorMessage = exceptionMessage;
			this.timeFinished = System.currentTimeMillis();
			this.taskState = TaskState.STOPPED;
			done = true;

			// The listener runs while this task's monitor is held, so its calls to the
			// synchronized getters here do not block. The duration passed is finish minus start in
			// milliseconds.
			if (this.executionListener != null)
				this.executionListener.taskExecuted(this, this.timeFinished - this.timeStarted);
		}

		// release all who waited for this task's completion
		synchronized (doneEvent) {
			// done is already true here, so a waiter that arrives after this notify sees done and
			// does not block.
			doneEvent.notifyAll();
		}
	}

	public synchronized boolean wasError() {
		return wasError;
	}

	public synchronized void setWasError(boolean wasError) {
		this.wasError = wasError;
	}

	public synchronized String getErrorMessage() {
		return errorMessage;
	}

	public synchronized void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public synchronized void setIdErrorMessageAndParams(String idErrorMessage, String ... params) {
		this.idErrorMessage = idErrorMessage;
		this.paramsErrorMessage = params;
	}
	
	/**
	 * A result stays valid for as long as its run took, but for at least 30 s. A 10 s run expires
	 * 30 s after finishing; a 2 min run expires 2 min after finishing.
	 */
	public synchronized boolean isResultExpired() {
		long duration = this.timeFinished - this.timeStarted;
		long expirationTime = duration;
		
		if (expirationTime < MINIMUM_EXPIRATION_TIME) {
			expirationTime = MINIMUM_EXPIRATION_TIME;
		}
		
		// expired?
		if ((System.currentTimeMillis() - this.timeFinished) > expirationTime)
			return true;
		
		return false;
	}
	
	/**
	 * An HTTP internal server error reuses the server's exception id, and a socket timeout uses
	 * the current time in milliseconds as its id. Any other throwable yields its message, or
	 * "null" when it has none.
	 */
	protected String getMessageForError(Throwable  t) {
		if ((t instanceof HttpJiraInternalServerError)) {
			HttpJiraInternalServerError exception = (HttpJiraInternalServerError)t;
			return "Error ID: " + exception.getExceptionId() + 
					" - The request could not be processed because an internal server error occurred." +
					" If the problem persists after 15 minutes, please contact Vendor Support (support@vendor.example).";
		} else if (t instanceof SocketTimeoutException) {
			long errorId = System.currentTimeMillis();
			
			return "Error ID: " + errorId + " - A read timeout error prevented obtaining the necessary data." +
					" If the problem persists after 15 minutes, please contact Vendor Support (support@vendor.example).";
		}
			

		return String.format("%s", t.getMessage());
	}
	
	// registers the error; returns the error id generated here, if any
	protected Optional<Long> registerError(Throwable  t, String message) {
		// Without the service nothing is registered and no id is returned, so run leaves the
		// message without a prefix.
		if (this.addonInstallationsService == null)
			return Optional.empty();
		
		// HTTP request errors keep their own exception id, and the accessed URL is appended to the
		// registered message. Returning empty keeps run from adding a second id.
		if (t instanceof HttpRequestException) {
			HttpRequestException exception = (HttpRequestException)t;
			String accessedUrl = exception.getAccessedUrl();
			this.addonInstallationsService.registerError(this.getJiraBaseUrl(), exception, exception.getExceptionId(), message + " - " + accessedUrl);

			return Optional.empty();
		}

		// Every other error is registered with the current time in milliseconds as its id.
		long errorId = System.currentTimeMillis();
		this.addonInstallationsService.registerError(this.getJiraBaseUrl(), t, errorId, message);
		
		return Optional.of(errorId);
	}
	
	/**
	 * The order of checks matters. Equality comes first, so 0 of 0 gives 100. Then a zero total
	 * gives 0, and current above total gives -1. Otherwise the result is truncated: 2 of 3 gives
	 * 66.
	 */
	protected int computePercentage(int current, int total) {
		// make sure there is no division by 0
		if (current == total)
			return 100;

		if (total == 0)
			return 0;

		if (current > total)
			return -1;
		
		double percentage = ((double)(current) / Double.valueOf(total)) * 100.0;

		return Double.valueOf(percentage).intValue();
	}

	public void setTimeStarted(long timeStarted) {
		this.timeStarted = timeStarted;
	}

	public final RestConnectionParams getRestConnectionParameters() {
		return restConnectionParameters;
	}

	public final void setRestConnectionParameters(RestConnectionParams restConnectionParameters) {
		this.restConnectionParameters = restConnectionParameters;
	}

	public boolean getWasSubmitted() {
		return this.wasSubmitted;
	}

	public void setWasSubmitted(boolean value) {
		this.wasSubmitted = value;
	}

	// wait for task completion
	public void waitForCompletion(long timeout) throws InterruptedException {
		// Returns at once for a task that was never queued or submitted, since nothing would ever
		// set done for it.
		if (!this.wasSubmitted && !this.isPending) return;
		
		synchronized (doneEvent) {
			long remaining = timeout;
			long startTime = System.currentTimeMillis();
			long endTime = startTime + timeout;

			// The loop survives spurious wakeups and shrinks the wait: with a timeout of 1000 ms,
			// a wakeup after 300 ms waits 700 ms more. done is volatile, so it is read here
			// without the task's monitor. A timeout of 0 makes wait(0) block until notified.
			while (!done) {
				doneEvent.wait(remaining);

				if (done) break;

				long now = System.currentTimeMillis();
				if (now >= endTime) 
					break;
				else
					remaining = endTime - now;
			}
		}
	}

	public boolean isPending() {
		return isPending;
	}

	public void setPending(boolean value) {
		isPending = value;
	}
	
	/**
	 * For a 4-byte address the buffer is 16+4+4+4 = 28 bytes. uniqueID sits at offsets 4 to 11,
	 * the length at 16 to 19 and the address at 20 to 23. All other bytes keep the random fill.
	 * The hash also takes restConnectionParameters as they stand at call time.
	 */
	public void prepareTaskId(IHashingService hashingService, byte[] localIpAddress) {
		ByteBuffer buffer = ByteBuffer.allocate(
			16 + // master nonce
			(Integer.BYTES + localIpAddress.length) + // size of ip address + encoded data
			Integer.BYTES
		);
		
		// Create master nonce
		SecureRandom secureRandom = new SecureRandom();
		// The random fill covers the whole backing array, so every byte not overwritten below
		// stays random.
		secureRandom.nextBytes(buffer.array());
		
		buffer
			.position(Integer.BYTES).putLong(uniqueID)
			.position(buffer.position() + Integer.BYTES).putInt(localIpAddress.length).put(localIpAddress);

		// Scramble previous data
		Util.scrambleBufferData(buffer.array(), buffer.array().length);

		taskId = hashingService.hashData(this.restConnectionParameters, buffer.array());
	}
	
	public void setTaskSetupAndCleanupHelper(ITaskSetupAndCleanup taskSetupAndCleanupHelper) {
		this.taskSetupAndCleanupHelper = taskSetupAndCleanupHelper;
	}
	
	public Object getUser() {
		return user;
	}

	public void setUser(Object user) {
		this.user = user;
	}
}
