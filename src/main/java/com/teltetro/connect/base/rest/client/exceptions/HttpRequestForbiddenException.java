/*
 * Fixes the code at 403 and keeps the API path in its own field, apart from the URL handed to the
 * parent.
 */
package com.teltetro.connect.base.rest.client.exceptions;

public class HttpRequestForbiddenException extends HttpRequestException {

    private static final long serialVersionUID = 1L;
    private String apiPath;


    public HttpRequestForbiddenException(String accessedUrl, String apiPath, String serverResponse) {
        super(403, accessedUrl, serverResponse);
        this.apiPath = apiPath;
    }

    /**
     * Shows only the API path and error id; the URL and server response stay reachable through the
     * getters and logExceptionDetails.
     */
    @Override
    public String getMessage() {
        return String.format("Received http error code 403. Access to %s is forbidden. The id of this error is: %d",
                this.apiPath, this.getExceptionId());
    }
}
