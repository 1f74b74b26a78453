/*
 * Task describing the creation of a number of test issues in one Jira project. Its key combines
 * base URL, project key and issue count. Progress is read from an atomic counter, and a helper
 * builds the JSON body for one issue of type Bug.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.connect.base.services.tasks.TaskResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCreateTestDataIssues extends Task{

	private static final Logger log = LoggerFactory.getLogger(TaskCreateTestDataIssues.class);
	private String projectKey;
	private int numberOfIssues;
	/**
	 * Atomic so getResult reads a consistent count even while another thread updates it.
	 */
	private AtomicInteger issuesCreated = new AtomicInteger(0);
	
	@Override
	public String getTaskKey() {
		// There is no separator between base URL and project key: project ABC with 50 issues gives
		// the URL followed directly by ABC-50.
		return getRestConnectionParameters().getJiraBaseUrl() + this.projectKey + "-" + this.numberOfIssues; 
	}

	@Override
	public String getJiraBaseUrl() {
		return getRestConnectionParameters().getJiraBaseUrl();
	}

	@Override
	public TaskResult getResult() {
		TaskResult result = getBaseResult();
		int processedIssues = this.issuesCreated.get();
		int percentageDone = computePercentage(processedIssues, this.numberOfIssues);
		result.setPercentageDone(percentageDone);
		result.setMessageForUser("Created " + processedIssues + " issues. Remaining: " + (this.numberOfIssues - processedIssues));
		return result;
	}

	
	@Override
	protected void execute() throws Throwable {
	}
	
	protected String createIssueJsonData(String projectKey, int issueNumber) {
		String template = "{\"fields\": {\"project\":{ \"key\": \"%s\"},\"summary\": \"Issue number %d\", \"description\": \"Desc issue number %d\",\"issuetype\": {\"name\": \"Bug\"}}}";
		log.debug(template);
		// Shifts a zero-based index to a one-based label: issueNumber 0 yields the summary Issue
		// number 1.
		issueNumber++;
		return String.format(template, projectKey, issueNumber, issueNumber);
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	public void setNumberOfIssues(int numberOfIssues) {
		this.numberOfIssues = numberOfIssues;
	}
	
	
}
