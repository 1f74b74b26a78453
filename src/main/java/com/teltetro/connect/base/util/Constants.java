/*
 * Shared numeric limits for retry counts and trial licenses, held as public static final ints.
 */
package com.teltetro.connect.base.util;

public class Constants {
    public static final int MAX_RETRIES_FOR_RATE_LIMITS = 30;
    public static final int MAX_RETRIES_FOR_NETWORK_EXCEPTIONS = 8;
    public static final int TRIAL_LICENSE_DAYS = 30;
    public static final int TRIAL_LICENSE_COUNT = -1;
}
