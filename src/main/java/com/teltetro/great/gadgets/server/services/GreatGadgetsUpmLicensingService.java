/*
 * Licensing contract where validateLicense returns a LicenseValidationResult pairing a
 * LicenseStatus with an error message, and its flag asks it to throw instead on an invalid
 * license. Each result records the time it was built, so a holder can cache it and use isExpired
 * to decide when to validate again.
 */
package com.teltetro.great.gadgets.server.services;

public interface GreatGadgetsUpmLicensingService {
    enum LicenseStatus {
        Unknown,
        NoLincense,
        InvalidLicense,
        ValidLicense
    };

    class LicenseValidationResult {

        public LicenseValidationResult(LicenseStatus status, String errorMessage) {
            Status = status;
            ErrorMessage = errorMessage;
            createdOn = System.currentTimeMillis();
        }

        public LicenseStatus getStatus() {
            return Status;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }

        /**
         * Compares milliseconds elapsed since construction, so at exactly 10000 ms the result
         * already counts as expired.
         */
        public boolean isExpired() {
            // results stay valid for 10 seconds
            if (System.currentTimeMillis() - createdOn < 10000) {
                return false;
            }

            return true;
        }

        public LicenseStatus Status;
        public String ErrorMessage;

        // needed to invalidate cache
        private long createdOn;
    }

    LicenseValidationResult validateLicense(boolean throwExceptionOnInvalidLicense);
}
