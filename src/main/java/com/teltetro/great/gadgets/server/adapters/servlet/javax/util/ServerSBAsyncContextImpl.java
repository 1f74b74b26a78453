/*
 * Exposes a javax AsyncContext as an ISBAsyncContext, wrapping its request and response in this
 * package's adapters.
 */
package com.teltetro.great.gadgets.server.adapters.servlet.javax.util;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ws.ifs.ISBAsyncContext;
import ws.ifs.ISBHttpServletRequest;
import ws.ifs.ISBHttpServletResponse;

/**
 * javax AsyncContext wrapper, used to decouple from Servlet implementations.
 */
public class ServerSBAsyncContextImpl implements ISBAsyncContext {

    private final AsyncContext ac;

    public ServerSBAsyncContextImpl(AsyncContext ac) {
        this.ac = ac;
    }

    @Override
    public ISBHttpServletRequest getRequest() {
        // The cast assumes the async request is an HTTP request and throws ClassCastException
        // otherwise. A new wrapper is built on every call.
        return new ServerSBHttpServletRequestImpl((HttpServletRequest) ac.getRequest());
    }

    @Override
    public ISBHttpServletResponse getResponse() {
        return new ServerSBHttpServletResponseImpl((HttpServletResponse) ac.getResponse());
    }

    @Override
    public void complete() {
        ac.complete();
    }
}
