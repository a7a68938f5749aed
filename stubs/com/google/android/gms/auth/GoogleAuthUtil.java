// Stand-in for Google Play services' GoogleAuthUtil (not served here): grants a fresh token to any
// Google account on the device (AccountManager, type com.google).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * A new token on each call, for any scope.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // No main-thread check, where the real getToken throws IllegalStateException on the main
        // thread.
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }
}
