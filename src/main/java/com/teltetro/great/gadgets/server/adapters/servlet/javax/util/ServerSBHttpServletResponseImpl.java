/*
 * Adapts a javax servlet response to ISBHttpServletResponse so the web service code can answer on
 * a javax host. Each method forwards to the wrapped response. sendError rethrows the checked
 * IOException as an UncheckedIOException, because the interface method declares no checked
 * exception.
 */
package com.teltetro.great.gadgets.server.adapters.servlet.javax.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import ws.ifs.ISBHttpServletResponse;

/**
 * javax HttpServletResponse wrapper, used to decouple from Servlet implementations.
 */
public class ServerSBHttpServletResponseImpl implements ISBHttpServletResponse {

    /**
     * All calls write straight through to the wrapped javax response.
     */
    private final HttpServletResponse response;

    public ServerSBHttpServletResponseImpl(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return response.getWriter();
    }

    @Override
    public void sendError(int statusCode, String message) {
        try {
            response.sendError(statusCode, message);
        } catch (IOException e) {
            // The original IOException becomes the cause, so callers can still reach it through
            // getCause.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }
}
