// Stands in for the PubNub SDK's PubnubException (com.pubnub:pubnub-android), which needs the
// PubNub network that cannot be reached from here. Only the type is used (subscribe declares it).
package com.pubnub.api;

public class PubnubException extends Exception {
}
