/*
 * Fixes the code at 404 and replaces the inherited message with a generic one.
 */
package com.teltetro.connect.base.rest.client.exceptions;

public class HttpResourceNotFoundException extends HttpRequestException {


    private static final long serialVersionUID = 1L;

    public HttpResourceNotFoundException(String accessedUrl, String serverResponse) {
        super(404, accessedUrl, serverResponse);
    }

    /**
     * Names neither URL nor path, so the error id is the only link to the details written by
     * logExceptionDetails.
     */
    @Override
    public String getMessage() {
        return String.format("Received http error code 404. A resource on the server could not be accessed. The id of the error is: %d",
                this.getExceptionId());
    }
}
