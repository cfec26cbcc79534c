package com.dalrino.android.utils;

/**
 * Lock used while initializing the user identifier.
 */
public class UserIdLock {  
}
