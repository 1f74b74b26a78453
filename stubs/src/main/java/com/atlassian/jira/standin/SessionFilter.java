// Stands in for the Jira host: log-in by session cookie. The data file gives each user the value of the cookie.
package com.atlassian.jira.standin;

import com.atlassian.jira.user.ApplicationUser;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * Makes the user of the request's session cookie the logged-in user of the request's thread (no cookie, an
 * unknown value or an inactive user: anonymous), and clears it when the request ends.
 */
public class SessionFilter implements Filter {

    /** The name of Jira's session cookie. */
    public static final String SESSION_COOKIE = "JSESSIONID";

    private final StandInUsers users;

    public SessionFilter(StandInUsers users) {
        this.users = users;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ApplicationUser user = null;
        // Only the session cookie logs in; Jira also accepts HTTP Basic credentials, which here
        // leave requests anonymous.
        Cookie[] cookies = ((HttpServletRequest) request).getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    ApplicationUser found = users.getUserBySession(cookie.getValue());
                    if (found != null && found.isActive()) {
                        user = found;
                    }
                }
            }
        }
        users.setLoggedInUser(user);
        if (user != null) {
            request.setAttribute(RestStandInServlet.USER_ATTRIBUTE, ((StandInApplicationUser) user).node);
        }
        try {
            chain.doFilter(request, response);
        } finally {
            users.setLoggedInUser(null);
        }
    }
}
