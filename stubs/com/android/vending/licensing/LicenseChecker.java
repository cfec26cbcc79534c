/*
 * Stand-in for the Google Play licensing library (com.android.vending.licensing, LVL).
 * Only the members the app calls. This stand-in plays the licence server: it ALWAYS refuses,
 * so every check ends in LicenseCheckerCallback.dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Runs a licence check for the application and reports the answer to a callback.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    /**
     * Checks the licence and answers through the callback, on the caller's thread: the stand-in
     * server never licenses the application.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }

    /** Releases the connection to the licence service (the stand-in holds none). */
    public synchronized void onDestroy() {
    }
}
