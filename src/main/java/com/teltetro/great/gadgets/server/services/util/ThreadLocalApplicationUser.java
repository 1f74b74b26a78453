/*
 * Per-thread holder for a Jira user: each thread sees only the value it set, and get returns null
 * until set is called.
 */
package com.teltetro.great.gadgets.server.services.util;

import com.atlassian.jira.user.ApplicationUser;

public class ThreadLocalApplicationUser {

    private static final ThreadLocal<ApplicationUser> threadLocalUser = new ThreadLocal<>();

    public static ApplicationUser get() {
        return threadLocalUser.get();
    }

    public static void set(ApplicationUser user) {
        threadLocalUser.set(user);
    }
}
