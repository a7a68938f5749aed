/*
 * Process-wide singleton that checks connectivity each time start runs and notifies observers of
 * URI only when the network is disconnected; stop does nothing.
 */
package com.dc.donut.app;

import android.content.Context;
import android.net.Uri;

import com.dc.donut.app.global.CommonTasksManager;

public class NetworkStatusPollingManager extends CommonTasksManager {

    public static final Uri URI = Uri.parse("content://com.dc.donut/network");
    private static NetworkStatusPollingManager instance;
    private final Context context;

    /**
     * Synchronized lazy creation, so the context passed by the first caller is kept for every
     * later use.
     */
    public static synchronized NetworkStatusPollingManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStatusPollingManager(context);
        }
        return instance;
    }

    private NetworkStatusPollingManager(Context context) {
        super(true);
        this.context = context;
    }

    @Override
    protected void start() {
        boolean connected = UiHelper.isNetworkConnected();
        if (!connected) {
            context.getContentResolver().notifyChange(URI, null);
        }
    }

    @Override
    protected void stop() {

    }
}
