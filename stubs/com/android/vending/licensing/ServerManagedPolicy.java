/*
 * Stand-in for the Google Play licensing library (com.android.vending.licensing, LVL).
 * Only the members the app calls.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The policy that decides on the licence server's answers.
 */
public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
