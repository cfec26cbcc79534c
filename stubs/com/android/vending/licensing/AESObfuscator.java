/*
 * Stand-in for the Google Play licensing library (com.android.vending.licensing, LVL).
 * Only the members the app calls.
 */
package com.android.vending.licensing;

/**
 * The obfuscator of the licence policy's stored answers (the stand-in policy stores none).
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
