/*
 * Turns the asynchronous Pubnub publish call into a blocking send. The event is serialized to JSON
 * and published to one fixed channel, and the calling thread waits on a private monitor until the
 * success or error callback records the outcome and wakes it.
 */
package com.dc.donut.app.outmessage;

import android.util.Log;

import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.ClientEvent;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubPublisher implements IMessageSender {

    private final static String TAG;

    static {
        TAG = PubnubPublisher.class.getSimpleName();
    }

    private final Pubnub pubnub;
    private final String masterChannel;

    public PubnubPublisher(Pubnub pubnub, String masterChannel) {
        this.pubnub = pubnub;
        this.masterChannel = masterChannel;
    }

    @Override
    public boolean sendSync(ClientEvent event) {
        try {
            final JSONObject clientEvent = new JSONObject(JsonFactory.serialize(event));
            return publish(clientEvent);
        } catch (JSONException e) {
            // A serialization failure is rethrown unchecked rather than reported as false, so the
            // caller's retry loop does not see it.
            throw new RuntimeException(e);
        }
    }

    private boolean publish(JSONObject clientEvent) {
        // A fresh lock and flag are made per call, so separate publishes never wake each other.
        final Object lock = new Object();
        final AtomicBoolean success = new AtomicBoolean(false);

        Callback callback = new Callback() {
            @Override
            public void successCallback(String channel, Object response) {
                synchronized (lock) {
                    success.set(true);
                    lock.notify();
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                Log.e(TAG, String.format("Got error on channel: %s : %s", channel, error.toString()));
                synchronized (lock) {
                    success.set(false);
                    lock.notify();
                }
            }
        };

        // The lock is taken before publishing, so a callback on another thread cannot notify until
        // wait() has released the lock; this keeps a fast reply from being missed.
        synchronized (lock) {
            pubnub.publish(masterChannel, clientEvent, callback);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // On interruption the current flag is returned, which stays false unless a
                // callback already ran.
                Log.w(TAG, e);
            }
            return success.get();
        }
    }
}
