// Stands in for the PubNub SDK's PubnubError (com.pubnub:pubnub-android), which needs the PubNub
// network that cannot be reached from here. Carries the error code the app checks.
package com.pubnub.api;

public class PubnubError {

    public final int errorCode;

    public PubnubError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "PubnubError " + errorCode;
    }
}
