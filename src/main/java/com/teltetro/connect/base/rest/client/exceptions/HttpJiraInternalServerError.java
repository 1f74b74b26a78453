/*
 * Fixes the status code at 500 and adds no behaviour, so the inherited getMessage shows the error
 * id and the stripped URL.
 */
package com.teltetro.connect.base.rest.client.exceptions;

public class HttpJiraInternalServerError extends HttpRequestException {


    private static final long serialVersionUID = 1L;


    public HttpJiraInternalServerError(String accessedUrl, String serverResponse) {
        super(500, accessedUrl, serverResponse);
    }
}
