/*
 * Stand-in for the Google Play licensing library (com.android.vending.licensing, LVL).
 * Only the members the app calls. See LicenseChecker: the stand-in licence server always refuses.
 */
package com.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback {

    /** The application is licensed for this user. */
    void allow();

    /** The application is not licensed for this user. */
    void dontAllow();

    /** The check could not be made because of an error in the application or its setup. */
    void applicationError(ApplicationErrorCode errorCode);

    /** Errors reported through applicationError. */
    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }
}
