// Stands in for the PubNub SDK's Pubnub client (com.pubnub:pubnub-android): the PubNub network
// cannot be reached from here, so this class is that network, in-process and shared by all instances.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Pubnub {

    // Guards the state below; callbacks run on the one network thread, never on the caller's.
    private static final Object NETWORK = new Object();
    private static final Map<String, Map<Pubnub, Callback>> subscribers = new HashMap<>();
    private static final Map<String, List<JSONObject>> histories = new HashMap<>();
    private static long lastTimetoken = 0;

    private static final ExecutorService network = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "pubnub-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Keys and ssl are ignored, so every instance shares one channel space through the static
     * maps, unlike PubNub, where only clients of the same subscribe key see each other.
     */
    public Pubnub(String publishKey, String subscribeKey, boolean ssl) {
    }

    // Connection settings: there is no connection to tune, so they are not kept.
    public void setAuthKey(String authKey) {
    }

    public void setResumeOnReconnect(boolean resumeOnReconnect) {
    }

    public void setMaxRetries(int maxRetries) {
    }

    public void setRetryInterval(int retryInterval) {
    }

    public void setUUID(String uuid) {
    }

    /**
     * Stamps the message with the next timetoken (ms x 10000, strictly increasing), stores it in
     * the channel's history, hands it to the channel's subscribers and then reports success.
     */
    public void publish(final String channel, final JSONObject message, final Callback callback) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                List<Callback> receivers;
                long timetoken;
                synchronized (NETWORK) {
                    timetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
                    lastTimetoken = timetoken;
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("message", message);
                        entry.put("timetoken", timetoken);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if (!histories.containsKey(channel)) {
                        histories.put(channel, new ArrayList<JSONObject>());
                    }
                    histories.get(channel).add(entry);
                    Map<Pubnub, Callback> channelSubscribers = subscribers.get(channel);
                    receivers = channelSubscribers == null ? new ArrayList<Callback>()
                            : new ArrayList<>(channelSubscribers.values());
                }
                for (Callback receiver : receivers) {
                    receiver.successCallback(channel, message);
                }
                // The success message is the bare timetoken as a Long, whereas the PubNub SDK
                // answers a JSON array such as [1, "Sent", timetoken].
                callback.successCallback(channel, timetoken);
            }
        });
    }

    public void subscribe(final String channel, final Callback callback) throws PubnubException {
        synchronized (NETWORK) {
            if (!subscribers.containsKey(channel)) {
                subscribers.put(channel, new IdentityHashMap<Pubnub, Callback>());
            }
            subscribers.get(channel).put(this, callback);
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                callback.connectCallback(channel, channel);
            }
        });
    }

    public void unsubscribeAll() {
        synchronized (NETWORK) {
            for (Map<Pubnub, Callback> channelSubscribers : subscribers.values()) {
                channelSubscribers.remove(this);
            }
        }
    }

    public void channelGroupUnsubscribeAllGroups() {
        unsubscribeAll();
    }

    /**
     * Answers [[{"message", "timetoken"}...], firstTimetoken, lastTimetoken] for the messages with
     * start < timetoken <= end (a negative start means from the beginning), oldest first; at most
     * count of them, the oldest when reverse, else the newest. An empty page has tokens 0.
     */
    public void history(final String channel, final long start, final long end, final int count,
                        final boolean reverse, boolean includeTimetoken, final Callback callback) {
        // includeTimetoken is ignored and entries always carry message and timetoken, whereas the
        // SDK gives bare messages when it is false; count is also not capped at 100 here.
        network.execute(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> matches = new ArrayList<>();
                synchronized (NETWORK) {
                    if (histories.containsKey(channel)) {
                        for (JSONObject entry : histories.get(channel)) {
                            long timetoken = entry.optLong("timetoken");
                            if (start < timetoken && timetoken <= end) {
                                matches.add(entry);
                            }
                        }
                    }
                }
                if (matches.size() > count) {
                    matches = reverse ? matches.subList(0, count) : matches.subList(matches.size() - count, matches.size());
                }
                JSONArray page = new JSONArray(matches);
                JSONArray response = new JSONArray();
                response.put(page);
                response.put(matches.isEmpty() ? 0L : matches.get(0).optLong("timetoken"));
                response.put(matches.isEmpty() ? 0L : matches.get(matches.size() - 1).optLong("timetoken"));
                callback.successCallback(channel, response);
            }
        });
    }
}
