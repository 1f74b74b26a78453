/*
 * Declares how errors for a site, identified by base URL, are recorded, with or without an id and
 * extra data, and fetched as ExecutionError lists.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.services.beans.ExecutionError;

import java.util.List;

public interface AddonInstallationsService {

    void registerError(String baseUrl, Throwable t);

    void registerError(String baseUrl, Throwable t, long errorId, String errorData);

    List<ExecutionError> getExecutionErrors(String baseUrl);
}
