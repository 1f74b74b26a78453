package com.teltetro.great.gadgets.common.services;

import com.teltetro.connect.base.rest.client.SupportedCloudRegion;

import java.util.Optional;

/**
 * Stores one cached result per region and key, with no checked exception type narrower than
 * Exception. storeResult takes a criteria string, while getResult and deleteResult take an aaid
 * and updateResultOrInsertIfNotExists takes a tenantId. Callers must pass the key that matches
 * what was used when the result was stored. getResult returns an Optional, so a missing entry is
 * not signalled by null.
 */
public interface ResultsCacheService
{
    /**
     * Store a value in the results cache.
     *
     * @param cloudRegion
     * @param criteria
     * @param data
     * @throws Exception
     */
    void storeResult(SupportedCloudRegion cloudRegion, String criteria, Object data) throws Exception;

    /**
     * Clear cached result
     *
     * @param cloudRegion
     * @param aaid id of the authenticated Jira user
     * @throws Exception
     */
    Integer deleteResult(SupportedCloudRegion cloudRegion, String aaid) throws Exception;

    /**
     * Get the saved query and result for the authenticated user.
     *
     * @param cloudRegion
     * @param aaid id of the authenticated Jira user
     * @return Optional with the stored result
     * @throws Exception
     */
    Optional<Object> getResult(SupportedCloudRegion cloudRegion, String aaid) throws Exception;

    /**
     * Insert or modify the existing value in the results cache if a key for the current user exists.
     *
     * @param cloudRegion
     * @param tenantId
     * @param value
     * @throws Exception
     */
    void updateResultOrInsertIfNotExists(SupportedCloudRegion cloudRegion, String tenantId, Object value) throws Exception;
}
