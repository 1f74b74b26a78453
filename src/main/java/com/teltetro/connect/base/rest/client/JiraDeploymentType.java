package com.teltetro.connect.base.rest.client;

/**
 * The kind of system a connection talks to. It is set once in RestConnectionParams; a
 * JiraRestServiceProvider reports the one it serves.
 */
public enum JiraDeploymentType {
    /**
     * RestConnectionParams uses SERVER when it is built from a plain base URL.
     */
    SERVER,
    CLOUD,
    AZURE
}
