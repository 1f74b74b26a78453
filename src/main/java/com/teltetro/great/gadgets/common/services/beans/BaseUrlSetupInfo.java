/*
 * Bundles a server IP, scheme, port, context path, received Jira base URL, cookie and forwarded
 * user into one object whose public final fields the constructor sets once, without checks.
 */
package com.teltetro.great.gadgets.common.services.beans;

import java.util.Optional;

public class BaseUrlSetupInfo {

    /**
     * Must not itself be null: toString calls isPresent on it, so a null Optional would throw
     * NullPointerException there.
     */
    public final Optional<String> optJiraServerIp;

    public final String scheme;
    
    public final int serverPort;
    
    public final String contextPath;

    public final String receivedJiraBaseUrl;

    public final String cookie;

    public final String forwardedUser;

    /**
     * Arguments are stored as given; a null cookie or forwardedUser prints as null in toString
     * rather than being masked.
     */
    public BaseUrlSetupInfo(Optional<String> optJiraServerIp, String scheme, int serverPort,
            String contextPath, String receivedJiraBaseUrl, String cookie, String forwardedUser) {
        this.optJiraServerIp = optJiraServerIp;
        this.scheme = scheme;
        this.serverPort = serverPort;
        this.contextPath = contextPath;
        this.receivedJiraBaseUrl = receivedJiraBaseUrl;
        this.cookie = cookie;
        this.forwardedUser = forwardedUser;
    }

    @Override
    public String toString() {
        // An absent IP prints as "not available". Cookie and forwarded user are masked,
        // so logging this object does not write their values to the log.
        String serverIp = "not available";
        
        if (optJiraServerIp.isPresent()) {
            serverIp = optJiraServerIp.get();
        }
        
        return String.format("BaseUrlSetupInfo[server IP=%s, scheme=%s, serverPort=%d, " +
                "contextPath=%s, receivedJiraBaseUrl=%s, cookie=%s, forwardedUser=%s]",
                serverIp, scheme, serverPort, contextPath,
                receivedJiraBaseUrl, cookie == null ? null : "***",
                forwardedUser == null ? null : "***");
    }
}
