/*
 * Process-wide singleton that ties one DonutCommonActiveLocationSubscriber to CommonTasksManager's
 * start and stop hooks. getSubscriber exposes it so callers can read isStarted.
 */
package com.dc.donut.app.location;

import android.content.Context;

import com.dc.donut.app.global.CommonTasksManager;

public class LocationPollingManager extends CommonTasksManager {

    private final DonutCommonActiveLocationSubscriber subscriber;
    private static LocationPollingManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance. Only the first caller's
     * context reaches the subscriber; later contexts are ignored.
     */
    public synchronized static LocationPollingManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationPollingManager(context);
        }
        return instance;
    }

    private LocationPollingManager(Context context) {
        super(true);
        subscriber = new DonutCommonActiveLocationSubscriber(context);
    }

    @Override
    protected void start() {
        subscriber.start();
    }

    @Override
    protected void stop() {
        subscriber.stop();
    }

    public DonutCommonActiveLocationSubscriber getSubscriber() {
        return subscriber;
    }

}
