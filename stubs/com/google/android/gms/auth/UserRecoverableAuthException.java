// Stand-in for Google Play services' UserRecoverableAuthException (not served here): a token
// request that needs the user's consent, given in the activity of getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
