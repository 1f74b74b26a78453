/*
 * Describes one installation record as plain get/set pairs: keys and secrets, versions, URLs,
 * product and event data, ids and a creation time. PersistenceService stores, updates, deletes and
 * loads these records, and IPrivatePersistenceService updates one record from another read from
 * the database.
 */
package com.teltetro.connect.base.services.data;

public interface ILifecycleSecurityContext {

    long getCreationTime();

    void setCreationTime(long creationTime);


    boolean isExistingInstalation();

    void setExistingInstalation(boolean existingInstalation);


    String getIdSecurityContext();

    void setIdSecurityContext(String idSecurityContext);


    String getKey();

    void setKey(String key);


    /**
     * The client key is one of the three inputs to
     * IPrivatePersistenceService.loadSecurityContextFromDatabase.
     */
    String getClientKey();

    String getOauthClientId();

    void setOauthClientId(String oauthClientId);

    void setClientKey(String clientKey);


    String getPublicKey();

    void setPublicKey(String publicKey);


    String getSharedSecret();

    void setSharedSecret(String sharedSecret);


    String getServerVersion();

    void setServerVersion(String serverVersion);


    String getPluginsVersion();

    void setPluginsVersion(String pluginsVersion);


    String getBaseUrl();

    void setBaseUrl(String baseUrl);


    String getProductType();

    void setProductType(String productType);


    String getDescription();

    void setDescription(String description);


    String getServiceEntitlementNumber();

    void setServiceEntitlementNumber(String serviceEntitlementNumber);


    /**
     * Event type and display URL together form the key of the
     * PersistenceService.loadSecurityContext(displayUrl, eventType) lookup.
     */
    String getEventType();

    void setEventType(String eventType);


    void setDisplayUrl(String displayUrl);

    String getDisplayUrl();


    String getInstallationId();

    void setInstallationId(String installationId);
}
