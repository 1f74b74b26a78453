package com.teltetro.connect.base.rest.client;

/**
 * A Jira base URL together with whether SSL certificate errors are to be ignored when calling it
 * (true for the URLs that were built from the server address rather than configured).
 */
public class JiraBaseUrl {

    private final String url;
    private final boolean ignoreSSLErrors;

    public JiraBaseUrl(String url, boolean ignoreSSLErrors) {
        this.url = url;
        this.ignoreSSLErrors = ignoreSSLErrors;
    }

    public String getUrl() {
        return url;
    }

    public boolean getIgnoreSSLErrors() {
        return ignoreSSLErrors;
    }

    /**
     * The string form is the URL only, so the SSL flag does not show when the object is logged or
     * concatenated.
     */
    @Override
    public String toString() {
        return url;
    }
}
