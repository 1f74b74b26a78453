/*
 * Contract for running Task instances and inspecting them. execute returns a TaskResult, and two
 * listings report task info. Results can be fetched as JSON by a string id with connection
 * parameters, or by a numeric id.
 */
package com.teltetro.connect.base.services.tasks;

import com.teltetro.connect.base.rest.client.RestConnectionParams;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface TaskService {
	public Date createdOn();
	
	public TaskResult execute(Task task);
	
	public List<TaskInfo> getTaskInfo();
	public List<TaskInfo> getClassTaskInfo();

	public String getTaskResultAsJson(RestConnectionParams connection, String taskId) throws IOException;
	public String getTaskResultAsJson(long taskId) throws IOException;
}
