/*
 * Caches results in an Active Objects table keyed by cache key. Each value is turned into a string
 * with Util.serializeObjectAsString and stored with a creation date and a version, then turned
 * back with Util.deserializeEncodedObject on read. Reads, upserts and deletes all find rows
 * through getResultsForKey, which needs the Jira data service to be set first so it can pick the
 * SQL quoting. The region argument is accepted but never used. Upserts and deletes run in Active
 * Objects transactions.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.teltetro.connect.base.rest.client.SupportedCloudRegion;
import com.teltetro.great.gadgets.common.services.ResultsCacheService;
import com.teltetro.great.gadgets.common.util.Util;
import com.teltetro.great.gadgets.server.ao.entities.SBCacheResultEntity;

import java.util.Date;
import java.util.Optional;

import javax.inject.Named;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Named("resultsCacheService")
public class GreatGadgetsServerResultsCacheServiceImpl implements ResultsCacheService {

    private static final Logger log = LoggerFactory.getLogger(GreatGadgetsServerResultsCacheServiceImpl.class);

    @Autowired
    @ComponentImport
    private ActiveObjects ao;

    /**
     * Set only through setJiraServerDataService. getResultsForKey dereferences it, so every method
     * that looks up rows fails until it is set.
     */
    private JiraServerDataServiceImpl jiraServerDataService;

    @Override
    @Transactional
    public void storeResult(SupportedCloudRegion awsRegion, String cacheKey, Object result) throws Exception {
        log.debug("Begining storing result for key: " + cacheKey);

        // Inserts a new row without checking for an existing one, so calling this twice for one
        // key leaves two rows. New rows start at version 2.
        ao.create(SBCacheResultEntity.class,
                new DBParam("RESULT_KEY", cacheKey),
                new DBParam("CREATION_DATE", new Date()),
                new DBParam("ENCODED_RESULT_VALUE", Util.serializeObjectAsString(result)),
                new DBParam("RESULT_VERSION", 2));
        log.debug("Done storing result for key: " + cacheKey);
    }

    @Override
    @Transactional
    public void updateResultOrInsertIfNotExists(SupportedCloudRegion awsRegion, String cacheKey, Object result) throws Exception {
        log.debug("Updating or inserting result if not exists for key: " + cacheKey);
        SBCacheResultEntity[] arrayResults = getResultsForKey(cacheKey);

        // With exactly one row, that row is rewritten in place with a fresh date and value, and
        // its version goes up by one, for example from 2 to 3.
        if (arrayResults.length == 1) {
            SBCacheResultEntity entryToUpdate = arrayResults[0];
            entryToUpdate.setCreationDate(new Date());
            entryToUpdate.setResultVersion(entryToUpdate.getResultVersion() + 1);
            entryToUpdate.setEncodedResultValue(Util.serializeObjectAsString(result));
            entryToUpdate.save();

            log.debug("Updated cached result done for key: " + cacheKey);
            return;
        } else if (arrayResults.length > 1) {
            log.warn("Found " + arrayResults.length + " cached results for key: " + cacheKey + ". Deleting all cache entries for this key.");
            deleteResult(awsRegion, cacheKey);

            log.debug("Inserting new cache result after deletion of existing entries.");
            storeResult(awsRegion, cacheKey, result);
            return;
        } else {
            log.debug("Cache result not found for key: " + cacheKey + ". Doing insert instead of update.");
            storeResult(awsRegion, cacheKey, result);
            return;
        }
    }

    @Override
    public Optional<Object> getResult(SupportedCloudRegion awsRegion, String cacheKey) throws Exception {
        SBCacheResultEntity[] arrayResults = getResultsForKey(cacheKey);

        if (arrayResults.length <= 0) {
            log.debug("Cached results NOT FOUND for key: " + cacheKey);
            return Optional.empty();
        } else {
            // When several rows exist, the value comes from the last element of the array Active
            // Objects returned.
            String base64EncodedObject = arrayResults[arrayResults.length - 1].getEncodedResultValue();
            Object result = Util.deserializeEncodedObject(base64EncodedObject);
            log.debug("Cached result found for key: " + cacheKey + ". Result was: " + result.toString());

            return Optional.of(result);
        }
    }

    @Override
    @Transactional
    public Integer deleteResult(SupportedCloudRegion awsRegion, String cacheKey) throws Exception {
        log.debug("Deleting result entries for key: " + cacheKey);
        SBCacheResultEntity[] arrayResults = getResultsForKey(cacheKey);

        // An empty array deletes nothing, and the method then returns 0.
        ao.delete(arrayResults);

        log.debug("Deleted entries: " + arrayResults.length);
        return arrayResults.length;
    }

    private SBCacheResultEntity[] getResultsForKey(String cacheKey) {
        log.debug("Gettings all result entries for key: " + cacheKey);
        // PostgreSQL folds unquoted identifiers to lower case, so the column name is quoted there
        // to match the upper-case column. Other databases get it unquoted.
        SBCacheResultEntity[] arrayResults = ao.find(SBCacheResultEntity.class, jiraServerDataService.isPostgres() ? "\"RESULT_KEY\" = ?" : "RESULT_KEY = ?", cacheKey);
        log.debug("Existing result entries found: " + arrayResults.length);
        return arrayResults;
    }

    public void setJiraServerDataService(JiraServerDataServiceImpl jiraServerDataService) {
        this.jiraServerDataService = jiraServerDataService;
    }

}
