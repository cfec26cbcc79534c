/*
 * Resolves one user UUID per process and keeps it in a static field shared by all instances. The
 * first constructor call, guarded by double-checked locking on UserIdLock.class, takes the id
 * stored in "user_id.xml" if present; otherwise it derives a name-based UUID from the first Google
 * account name and stores it, so the same account yields the same id. With no account nothing is
 * stored and the field stays null, so a later construction tries again.
 */
package com.dalrino.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Identifier of the user, stored in the preferences or derived from the first Google account.
 */
public final class UserId {
    
    public UserId(Context context) {
        if (userId == null) {
            UUID newId;
            synchronized (UserIdLock.class) {
                if (userId == null) {
                  SharedPreferences prefs = context.getSharedPreferences("user_id.xml", Context.MODE_PRIVATE);
                  String storedId = prefs.getString("user_id", null);
    
                  if (storedId != null) {
                      newId = UUID.fromString(storedId);
                  }
                  else {
                      AccountManager acctManager = AccountManager.get(context);
                      Account[] accts = acctManager.getAccountsByType("com.google");
                      String accountName = null;
                      if (accts != null && accts.length > 0) {
                          accountName = accts[0].name;
                      }
                      if (accountName != null) {
                          try {
                              // nameUUIDFromBytes hashes the bytes into a version 3 UUID; the same
                              // name always gives the same value.
                              newId = UUID.nameUUIDFromBytes(accountName.getBytes("utf8"));
                          }
                          catch (UnsupportedEncodingException ex) {
                              throw new RuntimeException(ex);
                          }
    
                          SharedPreferences.Editor prefEdit = prefs.edit();
                          prefEdit.putString("user_id", newId.toString());
                          prefEdit.commit();
                      }
                      else {
                          newId = null;
                      }
                  }
                  userId = newId;
                } 
            }
        }
    }
    
        private static UUID userId;
    
        /**
         * Null until a constructor has resolved an id.
         */
        public static UUID getUserId() {
            return userId;
        }
    
    
}
