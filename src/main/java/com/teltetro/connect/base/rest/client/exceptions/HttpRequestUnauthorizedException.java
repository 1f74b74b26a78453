/*
 * Fixes the code at 401; the service URL goes to the parent, where the jwt= part is cut, and the
 * API path is kept here.
 */
package com.teltetro.connect.base.rest.client.exceptions;

public class HttpRequestUnauthorizedException extends HttpRequestException {

    private static final long serialVersionUID = 1L;
    private String apiPath;

    public HttpRequestUnauthorizedException(String serviceUrl, String apiPath, String serverResponse) {
        super(401, serviceUrl, serverResponse);
        this.apiPath = apiPath;
    }

    /**
     * Replaces the parent message so only the API path and error id are shown, not the URL or
     * server response.
     */
    @Override
    public String getMessage() {
        return String.format("Received http error code 401. Access to %s is not authorized. The id of this error is: %d",
                this.apiPath, this.getExceptionId());
    }
}
