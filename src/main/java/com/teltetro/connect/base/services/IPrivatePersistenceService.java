/*
 * Extends PersistenceService with loading a security context by base URL, add-on key and client
 * key, and updating one context from another read from the database.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.services.data.ILifecycleSecurityContext;

public interface IPrivatePersistenceService extends PersistenceService {


    ILifecycleSecurityContext loadSecurityContextFromDatabase(String baseUrl, String addonKey, String clientKey);

    void updateSecurityContextFromDatabase(ILifecycleSecurityContext securityContext, ILifecycleSecurityContext databaseSecurityContext);
}
