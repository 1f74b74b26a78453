/*
 * Implements the lifecycle security context for the server side, where only two values are stored:
 * the add-on key and the base URL, both starting as empty strings. Every other setter discards its
 * argument, and every other getter returns a fixed value, mostly null.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.teltetro.connect.base.services.data.ILifecycleSecurityContext;

class ServerLifecycleSecurityContext implements ILifecycleSecurityContext {

    /**
     * Stays an empty string until setBaseUrl is called; the setter stores whatever it receives,
     * null included.
     */
    private String baseUrl = "";

    private String addOnKey = "";

    @Override
    public long getCreationTime() {
        // Always 0, because setCreationTime below stores nothing.
        return 0;
    }

    @Override
    public void setCreationTime(long creationTime) {

    }

    @Override
    public boolean isExistingInstalation() {
        // Always false, whatever was passed to setExistingInstalation.
        return false;
    }

    @Override
    public void setExistingInstalation(boolean existingInstalation) {

    }

    @Override
    public String getIdSecurityContext() {
        return null;
    }

    @Override
    public void setIdSecurityContext(String idSecurityContext) {

    }

    @Override
    public String getKey() {
       // Returns the value last given to setKey, or an empty string if setKey was never called.
       return addOnKey;
    }

    @Override
    public void setKey(String addOnKey) {
        this.addOnKey = addOnKey;
    }

    @Override
    public String getClientKey() {
        // Returns null, since setClientKey below stores nothing.
        return null;
    }

    @Override
    public String getOauthClientId() {
        return null;
    }

    @Override
    public void setOauthClientId(String oauthClientId) {

    }

    @Override
    public void setClientKey(String clientKey) {

    }

    @Override
    public String getPublicKey() {
        return null;
    }

    @Override
    public void setPublicKey(String publicKey) {

    }

    @Override
    public String getSharedSecret() {
        // Returns the literal "none" rather than null, so callers always get a non-null string
        // whatever was passed to setSharedSecret.
        return "none";
    }

    @Override
    public void setSharedSecret(String sharedSecret) {

    }

    @Override
    public String getServerVersion() {
        return null;
    }

    @Override
    public void setServerVersion(String serverVersion) {

    }

    @Override
    public String getPluginsVersion() {
        return null;
    }

    @Override
    public void setPluginsVersion(String pluginsVersion) {

    }

    @Override
    public String getBaseUrl() {
        // Returns the value last given to setBaseUrl, or an empty string if it was never called.
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getProductType() {
        return null;
    }

    @Override
    public void setProductType(String productType) {

    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public String getServiceEntitlementNumber() {
        return null;
    }

    @Override
    public void setServiceEntitlementNumber(String serviceEntitlementNumber) {

    }

    @Override
    public String getEventType() {
        return null;
    }

    @Override
    public void setEventType(String eventType) {

    }

    @Override
    public void setDisplayUrl(String displayUrl) {

    }

    @Override
    public String getDisplayUrl() {
        return null;
    }

    @Override
    public String getInstallationId() {
        // Returns an empty string rather than null, unlike most of the other getters that store
        // nothing.
        return "";
    }

    @Override
    public void setInstallationId(String installationId) {

    }
}
