/*
 * Server-edition add-on installations service in which every method is a no-op: safe-mode access
 * always reads false, the setter and both registerError overloads discard their arguments, and the
 * execution-error list is always empty.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.services.AddonInstalationsService;
import com.teltetro.connect.base.services.beans.ExecutionError;

import java.util.Collections;
import java.util.List;

import javax.inject.Named;

/**
 * 
 * Implementation of add-on installations  service
 * 
 * Server Edition
 * 
 *
 */
@Named("addonInstallationsService")
public class GreatGadgetsServerAddonInstallationsServiceImpl implements AddonInstalationsService {

	@Override
	public boolean isSafeModeDataAccessEnabled(String jiraBaseUrl) {
		return false;
	}

	@Override
	public void setSafeModeDataAccess(String jiraBaseUrl, boolean safeModeAccess) {				
	}

	@Override
	public void registerError(String jiraBaseUrl, Throwable t) {				
	}

	@Override
	public List<ExecutionError> getExecutionErrors(String jiraBaseUrl) {
		// Collections.emptyList returns an immutable shared list, so a caller cannot add errors to
		// it.
		return Collections.emptyList();
	}

    @Override
    public void registerError(String jiraBaseUrl, Throwable throwable, long errorId, String errorData) {
	}

}
