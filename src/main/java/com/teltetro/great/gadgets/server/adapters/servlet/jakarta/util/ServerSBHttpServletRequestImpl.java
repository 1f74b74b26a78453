/*
 * Adapts a Jakarta HttpServletRequest to ISBHttpServletRequest, so the web-service code can read
 * addresses, parameters, headers, attributes, cookies and the session without depending on the
 * servlet API. Most methods pass straight through to the wrapped request. Cookies and the session
 * are wrapped in small nested adapters, and getRawRequest hands back the container object for code
 * that needs it directly.
 */
package com.teltetro.great.gadgets.server.adapters.servlet.jakarta.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;

import ws.ifs.ISBHttpServletRequest;

/**
 * Jakarta HttpServletRequest wrapper, used to decouple from Servlet implementations.
 */
public class ServerSBHttpServletRequestImpl implements ISBHttpServletRequest {

    private final HttpServletRequest request;

    public ServerSBHttpServletRequestImpl(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getLocalAddr() {
        return request.getLocalAddr();
    }

    @Override
    public String getScheme() {
        return request.getScheme();
    }

    @Override
    public int getLocalPort() {
        return request.getLocalPort();
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public void setAttribute(String name, String value) {
        // Only String values can be stored through this interface, although getAttribute returns
        // whatever any other code placed under that name.
        request.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String attributeName) {
        return request.getAttribute(attributeName);
    }

    @Override
    public String getParameter(String parameterName) {
        return request.getParameter(parameterName);
    }

    @Override
    public String getHeader(String headerName) {
        return request.getHeader(headerName);
    }

    @Override
    public ISBCookie[] getCookies() {
        Cookie[] cookies = request.getCookies();

        // When there are no cookies the result is null, never an empty array, so callers must
        // check for null before iterating.
        if (cookies == null || cookies.length == 0)
            return null;

        List<ServerSBCookieImpl> list = new ArrayList<>();
        for (final Cookie cookie: cookies) {
            list.add(new ServerSBCookieImpl(cookie));
        }

        // For example, two container cookies produce an array of two adapters in the same order.
        return list.toArray(new ISBCookie[0]);
    }

    @Override
    public ISBSession getSession() {
        // request.getSession() creates a session when none exists, so calling this may start one.
        // Each call also returns a new wrapper.
        return new ServerSBSessionImpl(request.getSession());
    }

    public HttpServletRequest getRawRequest() {
        return request;
    }

    private static final class ServerSBCookieImpl implements ISBCookie {

        private final Cookie cookie;

        private ServerSBCookieImpl(Cookie cookie) {
            this.cookie = cookie;
        }

        @Override
        public String getName() {
            return cookie.getName();
        }

        @Override
        public String getValue() {
            return cookie.getValue();
        }
    }

    public static final class ServerSBSessionImpl implements ISBSession {

        private final HttpSession session;

        public ServerSBSessionImpl(HttpSession session) {
            this.session = session;
        }

        @Override
        public String getId() {
            return session.getId();
        }
    }
}
