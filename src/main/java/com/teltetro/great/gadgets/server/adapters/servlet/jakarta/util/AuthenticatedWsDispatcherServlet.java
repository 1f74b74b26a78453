/*
 * Connects a Jakarta servlet container to a container-neutral ISBHttpServletImpl. Lifecycle calls
 * are passed straight through, and GET and POST requests are wrapped in adapter objects before
 * being handed on.
 */
package com.teltetro.great.gadgets.server.adapters.servlet.jakarta.util;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import ws.ifs.ISBHttpServletImpl;

/**
 * Prepares and invokes specified portable WS.
 */
public class AuthenticatedWsDispatcherServlet extends HttpServlet {

    private final ISBHttpServletImpl implementation;

    public AuthenticatedWsDispatcherServlet(ISBHttpServletImpl impl) {
        implementation = impl;
    }

    @Override
    public void init() {
        // The container's init(ServletConfig) reaches this no-argument init through
        // GenericServlet, so the wrapped implementation starts together with the servlet.
        implementation.init();
    }

    @Override
    public void destroy() {
        implementation.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // New adapters are made for each request. Other HTTP methods are not overridden and keep
        // HttpServlet's default response.
        implementation.doGet(new ServerSBHttpServletRequestImpl(req), new ServerSBHttpServletResponseImpl(resp));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        implementation.doPost(new ServerSBHttpServletRequestImpl(req), new ServerSBHttpServletResponseImpl(resp));
    }
}
