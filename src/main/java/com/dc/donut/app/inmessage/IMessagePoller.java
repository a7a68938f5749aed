/*
 * Contract for polling a channel's message history through two callbacks.
 */
package com.dc.donut.app.inmessage;

import com.pubnub.api.Callback;

/**
 * Message polling
 */
public interface IMessagePoller {
    public void history(String channelName, Callback callback, Callback doneCallback);
}
