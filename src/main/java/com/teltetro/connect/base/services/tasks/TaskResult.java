package com.teltetro.connect.base.services.tasks;

/**
 * A snapshot of a task's state that is sent to the client as JSON: while the task runs the client
 * sees done=false (with percentageDone where the task reports it) and repeats the request; once
 * done, executionResult holds the task's result, or wasError and the error message say why not.
 */
public class TaskResult {

	private String taskId;

	private boolean done;

	private int percentageDone;

	/**
	 * When true, errorMessage or the id based message explains the failure.
	 */
	private boolean wasError;

	private String errorMessage;

	// When set, the client shows the message with this id and these parameters instead of messageForUser
	private String idErrorMessage;

	/**
	 * These are the parameters filled into the message named by idErrorMessage. They are ignored
	 * when that id is null.
	 */
	private String[] paramsErrorMessage;

	private String messageForUser;

	/**
	 * Meaningful only once done is true and wasError is false.
	 */
	private Object executionResult;

	public TaskResult() {
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setPercentageDone(int percentageDone) {
		this.percentageDone = percentageDone;
	}

	public void setWasError(boolean wasError) {
		this.wasError = wasError;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setIdErrorMessage(String idErrorMessage) {
		this.idErrorMessage = idErrorMessage;
	}

	public void setParamsErrorMessage(String[] paramsErrorMessage) {
		this.paramsErrorMessage = paramsErrorMessage;
	}

	public void setMessageForUser(String messageForUser) {
		this.messageForUser = messageForUser;
	}

	public Object getExecutionResult() {
		return executionResult;
	}

	public void setExecutionResult(Object executionResult) {
		this.executionResult = executionResult;
	}
}
