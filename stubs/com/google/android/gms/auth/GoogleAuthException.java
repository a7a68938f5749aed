// Stand-in for Google Play services' GoogleAuthException (not served here): GoogleAuthUtil.getToken
// throws it when the account is not on the device.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
