/*
 * Stand-in for the Google Play licensing library (com.android.vending.licensing, LVL).
 * Only the members the app calls.
 */
package com.android.vending.licensing;

/**
 * Keeps the values the licence policy would obfuscate its stored answers with: a salt, the
 * application's package name and the device id.
 */
public class AESObfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
