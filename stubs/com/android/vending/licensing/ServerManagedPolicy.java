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

    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
