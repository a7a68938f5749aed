// Stands in for the PubNub SDK's Callback (com.pubnub:pubnub-android), which needs the PubNub
// network that cannot be reached from here. Every callback is a no-op until overridden.
package com.pubnub.api;

public abstract class Callback {

    public void connectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }
}
