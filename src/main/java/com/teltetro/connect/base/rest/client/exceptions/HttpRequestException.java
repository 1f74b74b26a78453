/*
 * Carries the status code, URL and server response of a failed HTTP call, plus a numeric id taken
 * from System.nanoTime() at construction. The same id appears in getMessage, getExceptionDetails
 * and logExceptionDetails, which ties a shown message to its log entry. The constructor cuts the
 * URL at a jwt= parameter before storing it, so every getter, message and log line sees the
 * shortened URL. getExceptionDetails and getMessage HTML-escape the server response through
 * Util.escapeHTMLString, while logExceptionDetails passes the raw response to the SLF4J logger.
 */
package com.teltetro.connect.base.rest.client.exceptions;

import com.teltetro.great.gadgets.common.util.Util;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class HttpRequestException extends Exception {


    private static final long serialVersionUID = 1L;


    private int errorCode;
    private String accessedUrl;
    private String serverResponse;
    private long exceptionId;

    public HttpRequestException(int errorCode, String accessedUrl, String serverResponse) {
        this.errorCode = errorCode;
        // Stripped here rather than in the getters, so the jwt= part never reaches the stored
        // field and no later output can show it.
        this.accessedUrl = removeJwtFromUrl(accessedUrl);
        this.serverResponse = serverResponse;
        this.exceptionId = System.nanoTime();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAccessedUrl() {
        return accessedUrl;
    }

    public long getExceptionId() {
        return exceptionId;
    }

    public String getServerResponse() {
        return serverResponse;
    }


    public String getExceptionDetails() {
        return String.format("Error ID %d - Received http error code %d for accessing url %s - The server responded: %s",
                this.exceptionId,
                this.errorCode,
                this.accessedUrl,
                Util.escapeHTMLString(this.serverResponse));
    }

    public void logExceptionDetails(Logger log) {
        // Uses SLF4J placeholders and logs the server response unescaped, unlike
        // getExceptionDetails.
        log.error("Error ID {} - Received http error code {} for accessing url {} - The server responded: {}",
                this.exceptionId,
                this.errorCode,
                this.accessedUrl,
                this.serverResponse);
    }


    @Override
    public String getMessage() {
        String message;
        // Only a 400 puts the escaped server response in the message; any other code shows the URL
        // instead, e.g. 500 gives "Error ID 123 - Received http error code 500 when accessing the
        // system at the url /rest/api".
        if (this.errorCode == 400) {
            message = String.format("Error ID %d - Received http error code %d when accessing the system. Server response: %s",
                    this.exceptionId, this.errorCode, Util.escapeHTMLString(this.serverResponse));

        } else {
            message = String.format("Error ID %d - Received http error code %d when accessing the system at the url %s",
                    this.exceptionId, this.errorCode, this.accessedUrl);
        }
        return message;
    }

    /**
     * Blank or null input is returned unchanged; otherwise the first "jwt=" and everything after
     * it are dropped, e.g. "/rest/api?a=1&jwt=xyz&b=2" becomes "/rest/api?a=1&", and a URL without
     * jwt= comes back as is.
     */
    protected String removeJwtFromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }

        int indexOfJwtParam = url.indexOf("jwt=");
        if (indexOfJwtParam == -1) {
            return url;
        } else {
            return url.substring(0, indexOfJwtParam);
        }
    }
}
