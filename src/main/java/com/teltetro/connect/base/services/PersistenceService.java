/*
 * Declares storage and lookup of ILifecycleSecurityContext records, plus the building of
 * RestConnectionParams from access tokens. Stored contexts are looked up by issuer, base URL and
 * add-on key together, with a second lookup by display URL and event type. Each token-based
 * creation method returns a small result interface pairing token data with the
 * RestConnectionParams built from it. Cache refresh is declared twice, as
 * refreshSecurityContextCache and initiateDbCacheRefresh.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.rest.client.RestConnectionParams;
import com.teltetro.connect.base.rest.client.SupportedCloudRegion;
import com.teltetro.connect.base.services.data.ILifecycleSecurityContext;

import java.util.List;

public interface PersistenceService {

    /**
     * store this {@link ILifecycleSecurityContext} to database
     *
     * @param lifecycleSecurityContext the {@link ILifecycleSecurityContext} to store
     */
    public void storeSecurityContext(ILifecycleSecurityContext lifecycleSecurityContext);


    /**
     * update this {@link ILifecycleSecurityContext} in database
     *
     * @param lifecycleSecurityContext the {@link ILifecycleSecurityContext} to update
     */
    public void updateSecurityContext(ILifecycleSecurityContext lifecycleSecurityContext);

    /**
     * delete this {@link ILifecycleSecurityContext} from database
     *
     * @param lifecycleSecurityContext the {@link ILifecycleSecurityContext} to delete
     */
    public void deleteSecurityContext(ILifecycleSecurityContext lifecycleSecurityContext) throws Exception;


    /**
     * Installations are identified by the issuer, base URL and add-on key together.
     */
    public ILifecycleSecurityContext loadSecurityContext(String issuer, String baseUrl, String addonKey);

    /**
     * Second lookup path, keyed by display URL and event type instead of by issuer and add-on key.
     */
    public ILifecycleSecurityContext loadSecurityContext(String displayUrl, String eventType);


    /**
     * Takes the same three-part key as loadSecurityContext but returns only the shared secret
     * string.
     */
    public String loadSharedSecret(String issuer, String baseUrl, String addonKey);


    /**
     * Uses the same three-part key and answers with a boolean instead of the context itself.
     */
    public boolean isIssuerStored(String issuer, String baseUrl, String addonKey);

    public long countSecurityContexts();

    /**
     * Returns a list, so one base URL and add-on key pair may match several contexts.
     */
    public List<ILifecycleSecurityContext> getAllSecurityContextByBaseUrlAndAddonKey(String baseUrl, String addonKey);

    public void refreshSecurityContextCache();

    /**
     * Token data returned by the createForgeRestConnectionParamsAndAccessToken methods: the id
     * access token, the access token and a duration held as a long.
     */
    interface IForgeAccessTokenInfo {

        String getIdAccessToken();

        String getAccessToken();

        long getDuration();
    }

    interface IForgeAccessTokenAndRestConnectionParams {

        IForgeAccessTokenInfo getForgeAccessTokenInfo();

        RestConnectionParams getRestConnectionParams();
    }

    /**
     * Builds connection params and token info for a base URL from the login inputs: id token,
     * refresh token, client credentials and callback URL.
     */
    IForgeAccessTokenAndRestConnectionParams createForgeRestConnectionParamsAndAccessToken(String baseUrl, String idToken, String idAccessToken,
                                                                                           String refreshToken, String clientId, String clientSecret, String loginCallbackUrl);


    /**
     * Takes the same arguments as createForgeRestConnectionParamsAndAccessToken plus a scope
     * string.
     */
    IForgeAccessTokenAndRestConnectionParams createForgeRestConnectionParamsAndAccessToken2(String baseUrl, String idToken, String idAccessToken,
                                                                                           String refreshToken, String clientId, String clientSecret, String loginCallbackUrl, String scope);


    /**
     * Builds only RestConnectionParams from an id access token and an access token, with no token
     * info returned.
     */
    RestConnectionParams createForgeRestConnectionParamsFromAccessToken(String idAccessToken, String accessToken);


    /**
     * extracts the site url from the id access token, where possible
     */
    String getSiteUrlFromIdAccessToken(String idAccessToken);


    /**
     * Associates a SupportedCloudRegion with the app identified by the given id access token.
     */
    void setCloudRegionForForgeApp(String idAccessToken, SupportedCloudRegion cloudRegion);


    /**
     * Token pair returned with createAzureRestConnectionParamsAndSBAccessToken: the SB access
     * token and the id access token.
     */
    interface IAzureSBAccessTokenInfo {

        String getSBAccessToken();

        String getIdAccessToken();
    }

    interface IAzureSBAccessTokenAndRestConnectionParams {

        IAzureSBAccessTokenInfo getSBAccessTokenInfo();

        RestConnectionParams getRestConnectionParams();
    }


    /**
     * Mirrors createForgeRestConnectionParamsAndAccessToken but takes an SB access token and an
     * int duration as inputs.
     */
    IAzureSBAccessTokenAndRestConnectionParams createAzureRestConnectionParamsAndSBAccessToken(String baseUrl, String idToken, String sbAccessToken,
                                                                                               String refreshToken, String clientId, String clientSecret, String loginCallbackUrl, int duration);


    /**
     * Result of createAzureRestConnectionParamsFromSBAccessToken: connection params, the SB
     * token's expiration instant as a long, and the isHashAzureAccessTokenDifferent flag.
     */
    interface IRestConnectionParamsAndSBAccessTokenExpirationInstant {

        RestConnectionParams getRestConnectionParams();

        long getSBAccessTokenExpirationInstant();

        boolean isHashAzureAccessTokenDifferent();
    }

    /**
     * Builds connection params from an existing SB access token, scoped by base URL and add-on
     * key.
     */
    IRestConnectionParamsAndSBAccessTokenExpirationInstant createAzureRestConnectionParamsFromSBAccessToken(String sbAccessToken, String idAccessToken, String baseUrl, String addonKey);


    void initiateDbCacheRefresh();


    /**
     * Maps a scope string to an int array.
     */
    int[] getReasonsForWhitelistedUrl(String scope);

}
