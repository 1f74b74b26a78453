/*
 * Extends the base persistence contract with cached computation results: store returns a
 * Serializable identifier, update rewrites a bean, lookup works by key, and deletion by task key
 * returns an Integer.
 */
package com.teltetro.great.gadgets.common.services;

import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.great.gadgets.common.ICachedResult;

import java.io.Serializable;

public interface GreatGadgetsPersistenceService extends PersistenceService {

	Serializable storeCachedResult(ICachedResult dataBean);

	void updateCachedResult(ICachedResult dataBean);

	ICachedResult getCachedResult(String cachedResultKey);

	Integer deleteCachedResultsForKey(String taskKey) throws Exception;

}
