/*
 * Tracks progress of reading a project's issues. As a PaginatedReadListener it receives issuesRead
 * callbacks with the count read so far and an optional total, and stores them in atomic counters.
 * getResult turns these into a percentage, a message and, once the task is done, the final count.
 * The task key is the project key, prefixed with the site URL on cloud.
 */
package com.teltetro.great.gadgets.common.tasks;

import com.teltetro.connect.base.rest.client.PaginatedReadListener;
import com.teltetro.connect.base.services.tasks.TaskResult;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test task meant to read the issues of a project; reading is not implemented.
 */
public class TaskReadTestDataIssues extends TaskBase implements PaginatedReadListener {

    private static final Logger log = LoggerFactory.getLogger(TaskReadTestDataIssues.class);

    private String projectKey;
    private AtomicInteger totalNumberOfIssues = new AtomicInteger(0);
    private AtomicInteger issuesRead = new AtomicInteger(0);

    @Override
    public String getTaskKey() {
        // On cloud, the base URL prefix keeps equal project keys on different sites apart.
        return (isCloudEnvironment() ? getRestConnectionParameters().getJiraBaseUrl() : "") + projectKey;
    }

    @Override
    public String getJiraBaseUrl() {
        return getRestConnectionParameters().getJiraBaseUrl();
    }

    @Override
    public TaskResult getResult() {
        TaskResult result = getBaseResult();

        int read = issuesRead.get();
        int percentageDone = computePercentage(read, totalNumberOfIssues.get());
        result.setPercentageDone(percentageDone);

        // The read count becomes the execution result only once isDone reports completion; before
        // that, only the percentage and the message are set.
        if (isDone()) {
            result.setExecutionResult(read);
        }

        result.setMessageForUser("Successfully read " + read + " issues");

        return result;
    }

    @Override
    protected void execute() throws Throwable {
        new ArrayList<>();
        String apiPath = "/rest/api/2/search";
        String jql = "project=" + projectKey;
        throw new RuntimeException("not implemented");
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void issuesRead(Integer numberOfIssues, Integer total) {
        log.debug("issues read: " + numberOfIssues);

        // Uses set, not add, so numberOfIssues is treated as the running total; a null total keeps
        // the last known one.
        issuesRead.set(numberOfIssues);

        if (total != null) {
            totalNumberOfIssues.set(total);
        }
    }
}
