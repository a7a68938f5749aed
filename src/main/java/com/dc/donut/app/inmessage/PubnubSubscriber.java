/*
 * Keeps a PubNub subscription on one channel, passes each JSON object it receives to the
 * in-message processor, and asks the server for a sync on connect and reconnect. Error codes 100
 * and 127 schedule a new start one second later through a TimerTask, which shutdown cancels along
 * with every PubNub subscription. A fresh-login flag picks the request: the first connection after
 * login asks for channel setup and clears the flag, and later ones ask for threads since the last
 * completed sync.
 */
package com.dc.donut.app.inmessage;

import android.content.Context;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.client.external.logger.Log;
import com.dc.donut.client.external.logger.LogFactory;
import com.dc.donut.client.inmessage.InMessageProcessor;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Subscribe using PubNub interface, to get data changes sent by the server.
 */
public class PubnubSubscriber implements IMessageSubscriber {

    private static final Log LOG = LogFactory.getLog(PubnubSubscriber.class);

    private final Pubnub pubnub;
    private final String channelName;
    private final InMessageProcessor messageProcessor;
    private final Context context;
    /**
     * Holds the pending resubscribe task, if any; the error callback sets it and shutdown cancels
     * it.
     */
    private TimerTask timerTask;

    public PubnubSubscriber(Pubnub pubnub, InMessageProcessor messageProcessor, Context context, String channelName) {
        this.pubnub = pubnub;
        this.messageProcessor = messageProcessor;
        this.context = context;
        this.channelName = channelName;
    }

    @Override
    public void start() {
        try {
            pubnub.subscribe(channelName, new Callback() {
                @Override
                public void connectCallback(String channel, Object message) {
                    LOG.info(String.format("Connected on channel: %s : %s", channel, message.toString()));

                    triggerSync();
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    LOG.info(String.format("Disconnected on channel: %s : %s", channel, message.toString()));
                }

                @Override
                public void reconnectCallback(String channel, Object message) {
                    LOG.info(String.format("Reconnected on channel: %s : %s", channel, message.toString()));

                    triggerSync();
                }

                @Override
                public void successCallback(String channel, Object message) {
                    try {
                        // Non-object payloads are logged and dropped, and a processor exception is
                        // caught and logged rather than thrown into the PubNub callback.
                        if (message instanceof JSONObject) {
                            messageProcessor.process(((JSONObject) message).toString());
                        } else {
                            LOG.error(String.format("Ignoring message %s due to unknown type: %s", message, message.getClass()));
                        }
                    } catch (Exception e) {
                        LOG.error("Got exception: ", e);
                    }
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    LOG.error(String.format("Got error on channel: %s : %s", channel, error.toString()));

                    // On these error codes, subscribe again after one second
                    if (error.errorCode == 100 || error.errorCode == 127) {

                        // Cancelling the previous task first leaves at most one resubscribe
                        // pending from repeated errors; each retry runs on its own new Timer.
                        if (timerTask != null)
                            timerTask.cancel();

                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                start();
                            }
                        };
                        (new Timer()).schedule(timerTask, 1000);
                    }
                }
            });
        } catch (PubnubException e) {
            // A PubnubException from subscribe is rethrown unchecked, so it reaches the caller,
            // including a retry timer's thread.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void shutdown() {
        if (timerTask != null)
            timerTask.cancel();

        // Unsubscribes from all channels and channel groups on this Pubnub instance, not only
        // channelName.
        pubnub.unsubscribeAll();
        pubnub.channelGroupUnsubscribeAllGroups();
    }

    private void triggerSync() {
        IOutMessageProcessor outMessageProcessor = Providers.getOutMessageProcessor(context);
        // When no sync has completed yet, getLastCompletedSyncTime returns -1, and that value is
        // passed to syncThreads.
        if (LoginActivity.isFreshLogin(context)) {
            // Setup user channel
            outMessageProcessor.channelSetup();

            // The flag is cleared only after channelSetup has been requested, so later connects
            // take the sync branch.
            LoginActivity.freshLogin(context, false);
        } else {
            // Sync threads
            outMessageProcessor.syncThreads(StaticSyncStateManager.getLastCompletedSyncTime(context));
        }
    }
}
