/*
 * Pages through a PubNub channel's history from the position last recorded for that channel up to
 * now, passing JSON object messages to the message processor. history requests up to 20 messages
 * and passes the response first to the internal historyCallback, which processes the messages and
 * moves the position in ThreadPollHistoryManager. It then hands the response to the caller's
 * callback and requests the next page from the updated position, calling doneCallback when a page
 * comes back empty.
 */
package com.dc.donut.app.inmessage;

import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.client.external.logger.Log;
import com.dc.donut.client.external.logger.LogFactory;
import com.dc.donut.client.inmessage.InMessageProcessor;
import com.dc.donut.client.inmessage.db.ThreadPollHistoryManager;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubnubHistoryPoller implements IMessagePoller {
    private static final Log LOG = LogFactory.getLog(PubnubHistoryPoller.class);

    private final Pubnub pubnub;
    private final ThreadPollHistoryManager pollHistoryManager;
    private final Callback historyCallback;

    private static final int MAX_MESSAGES = 20;

    public PubnubHistoryPoller(final Pubnub pubnub, final InMessageProcessor messageProcessor, ThreadPollHistoryManager pollHistoryManager) {
        this.pubnub = pubnub;
        this.pollHistoryManager = pollHistoryManager;
        // Expects the response as a JSON array whose element 0 holds the message wrappers and
        // element 2 the end timetoken. Any parsing or processing failure is logged and leaves the
        // recorded position unchanged.
        historyCallback = new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                try {
                    JSONArray jsonArray = ((JSONArray) message);
                    // get tokens
                    long endTimetoken = ((Number) jsonArray.get(2)).longValue();
                    JSONArray messages = (JSONArray) jsonArray.get(0);
                    int numberOfMessages = messages.length();
                    long latestHeartbeat = pollHistoryManager.get(channel);

                    // Only payloads that are JSON objects are kept; a bad wrapper is logged and
                    // skipped without dropping the rest of the page.
                    List<String> jsonMessages = new ArrayList<String>();
                    for (int i = 0; i < messages.length(); i++) {
                        try {
                            JSONObject wrapper = (JSONObject) messages.get(i);
                            Object msg = wrapper.get("message");
                            if (msg instanceof JSONObject) {
                                jsonMessages.add(msg.toString());
                            } else {
                                LOG.error(String.format("Ignoring message %s due to unknown type: %s", msg, msg.getClass()));
                            }
                        } catch (Exception e) {
                            LOG.error("Got exception: ", e);
                        }
                    }
                    // All kept messages of the page go to the processor in one call, even when the
                    // list is empty.
                    messageProcessor.process(jsonMessages.toArray(new String[jsonMessages.size()]));

                    // The recorded position only moves forward, so a stored value above
                    // endTimetoken is kept. A page of fewer than 20 records endTimetoken itself,
                    // while a full page ending at 15000 records 14999.
                    if (latestHeartbeat <= endTimetoken) {
                        if (numberOfMessages < MAX_MESSAGES) {
                            // Update entry in poll history
                            pollHistoryManager.add(channel, endTimetoken);
                        } else {
                            pollHistoryManager.add(channel, endTimetoken - 1);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Got error", e);
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                LOG.error(String.format("Got error on channel: %s : %s", channel, error.toString()));
            }
        };
    }

    @Override
    public void history(final String channelName, final Callback callback, final Callback doneCallback) {
        final long historyPollStart = System.nanoTime();
        final long start = pollHistoryManager.get(channelName);
        // The end bound is the current wall-clock time, converted to PubNub's timetoken scale by
        // PubnubClient.
        final long end = PubnubClient.transformToPubnubTime(new Date().getTime());

        // (String channel, long start, long end, int limit, boolean reverse, boolean includeTimetoken, Callback callback
        LOG.info(String.format("Polling history API with start time as %s", start));
        pubnub.history(channelName, start, end, MAX_MESSAGES, true, true, new Callback() {

            @Override
            public void successCallback(String channel, Object message) {
                // Nanoseconds become milliseconds, e.g. 250000000 / 1000 / 1000 = 250.
                LOG.info(String.format("History time (millis) : %s ", (System.nanoTime() - historyPollStart) / 1000 / 1000));
                // historyCallback must run before the recursive call below, because the next
                // page's start is read from the position it stores.
                historyCallback.successCallback(channel, message);
                try {
                    callback.successCallback(channel, message);
                    JSONArray jsonArray = ((JSONArray) message);
                    JSONArray messages = (JSONArray) jsonArray.get(0);
                    int numberOfMessages = messages.length();

                    // Recursion ends only on an empty page; an exception here, or an error
                    // response, means doneCallback is never called.
                    if (numberOfMessages > 0) {
                        // get history again
                        history(channelName, callback, doneCallback);
                    } else {
                        doneCallback.successCallback(channel, message);
                    }
                } catch (Exception e) {
                    LOG.error("Got error", e);
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                historyCallback.errorCallback(channel, error);
                callback.errorCallback(channel, error);
            }
        });
    }

}
