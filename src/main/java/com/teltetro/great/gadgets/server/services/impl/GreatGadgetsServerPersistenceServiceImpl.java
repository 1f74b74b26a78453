/*
 * Supplies the persistence service bean with fixed answers instead of stored data. Lookups build a
 * fresh security context from the base URL and add-on key they are given, checks and counters
 * return constants, and the Forge and Azure connection factories return null. The store, update,
 * delete, list-all and cache-refresh calls throw NotImplementedException. No state is kept between
 * calls, so the order of calls has no effect.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.SupportedCloudRegion;
import com.teltetro.connect.base.services.PersistenceService;
import com.teltetro.connect.base.services.data.ILifecycleSecurityContext;

import java.util.List;

import javax.inject.Named;

import org.apache.commons.lang3.NotImplementedException;

@Named("persistenceService")
public class GreatGadgetsServerPersistenceServiceImpl implements PersistenceService {

    @Override
    public void storeSecurityContext(ILifecycleSecurityContext context) {
        throw new NotImplementedException();
    }

    @Override
    public void updateSecurityContext(ILifecycleSecurityContext context) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteSecurityContext(ILifecycleSecurityContext context) {
        throw new NotImplementedException();
    }

    /**
     * Does nothing, since no cache stands behind this service.
     */
    @Override
    public void initiateDbCacheRefresh() {
    }

    @Override
    public int[] getReasonsForWhitelistedUrl(String targetUrl) {
        // An empty array tells callers that no reasons apply to any URL.
        return new int[0];
    }

    /**
     * The issuer argument is ignored; the context's key is set from addonKey, not from issuer.
     */
    @Override
    public ILifecycleSecurityContext loadSecurityContext(String issuer, String baseUrl, String addonKey) {
        // Nothing is read from storage: each call returns a new context holding only the two given
        // values, so two calls with the same arguments give equal but separate objects.
        ServerLifecycleSecurityContext result = new ServerLifecycleSecurityContext();
        result.setBaseUrl(baseUrl);
        result.setKey(addonKey);
        return result;
    }

    @Override
    public ILifecycleSecurityContext loadSecurityContext(String baseUrl, String addonKey) {
        // Builds the context the same way as the three-argument overload, which differs only by
        // taking an issuer it does not use.
        ServerLifecycleSecurityContext result = new ServerLifecycleSecurityContext();
        result.setBaseUrl(baseUrl);
        result.setKey(addonKey);
        return result;
    }

    @Override
    public String loadSharedSecret(String issuer, String baseUrl, String addonKey) {
        // Returns the same fixed string for every issuer, base URL and add-on key.
        return "none";
    }

    @Override
    public boolean isIssuerStored(String issuer, String baseUrl, String addonKey) {
        // Always true, so any issuer passes this check whatever arguments are given.
        return true;
    }

    @Override
    public long countSecurityContexts() {
        // Zero is consistent with no contexts ever being stored here.
        return 0;
    }

    @Override
    public List<ILifecycleSecurityContext> getAllSecurityContextByBaseUrlAndAddonKey(String baseUrl, String addonKey) {
        throw new NotImplementedException();
    }

    @Override
    public void refreshSecurityContextCache() {
        throw new NotImplementedException();
    }

    @Override
    public IForgeAccessTokenAndRestConnectionParams createForgeRestConnectionParamsAndAccessToken(String authorizeClientId, String authorizeClientSecret, String authCode, String installationId, String baseUrl, String siteId, String scopes) {
        // Callers get null and must handle it rather than expect connection parameters.
        return null;
    }

    @Override
    public IForgeAccessTokenAndRestConnectionParams createForgeRestConnectionParamsAndAccessToken2(String authorizeClientId, String authorizeClientSecret, String authCode, String installationId, String baseUrl, String forgeUserId, String siteId, String scopes) {
        return null;
    }

    @Override
    public RestConnectionParams createForgeRestConnectionParamsFromAccessToken(String forgeAccessToken, String siteId) {
        return null;
    }

    @Override
    public String getSiteUrlFromIdAccessToken(String idAccessToken) {
        return "";
    }

    @Override
    public void setCloudRegionForForgeApp(String installationId, SupportedCloudRegion cloudRegion) {
    }

    @Override
    public IAzureSBAccessTokenAndRestConnectionParams createAzureRestConnectionParamsAndSBAccessToken(
            String clientId,
            String appSecret,
            String sas,
            String siteId,
            String baseUrl,
            String subject,
            String audience,
            int expirationHours) {
        return null;
    }

    @Override
    public IRestConnectionParamsAndSBAccessTokenExpirationInstant createAzureRestConnectionParamsFromSBAccessToken(String sbAcessToken, String baseUrl, String audience, String scope) {
        return null;
    }

}
