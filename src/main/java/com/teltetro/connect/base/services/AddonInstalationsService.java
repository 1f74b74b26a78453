/*
 * Declares per-Jira-instance operations keyed by base URL: reading and setting a safe-mode data
 * access flag, recording errors with optional id and data, and listing them.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.services.beans.ExecutionError;

import java.util.List;

public interface AddonInstalationsService {
	boolean isSafeModeDataAccessEnabled (String jiraBaseUrl);
	void setSafeModeDataAccess(String jiraBaseUrl, boolean value);
	void registerError(String jiraBaseUrl, Throwable e);
	void registerError(String jiraBaseUrl, Throwable e, long errorId, String errorData);
	List<ExecutionError> getExecutionErrors(String jiraBaseUrl);
}
