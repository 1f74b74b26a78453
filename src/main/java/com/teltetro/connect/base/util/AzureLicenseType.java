/*
 * Maps integer license codes to enum constants and back; fromValue scans every constant in turn
 * and returns the first whose code matches.
 */
package com.teltetro.connect.base.util;

public enum AzureLicenseType {
    INVALID(0),
    TRIAL(1),
    TIER_BASED(2),
    SEAT_BASED(3),
    TIER_BASED_CANCELED(4),
    SEAT_BASED_CANCELED(5);

    private final int value;

    private AzureLicenseType(int value) {
        this.value = value;
    }

    public static AzureLicenseType fromValue(int value) {
        for (AzureLicenseType type: AzureLicenseType.values()) {
            if( type.value == value) {
                return type;
            }
        }

        // Any unmatched code, such as 6 or -1, yields INVALID rather than null or an exception.
        return INVALID;
    }

    public int getValue() {
        return value;
    }
}
