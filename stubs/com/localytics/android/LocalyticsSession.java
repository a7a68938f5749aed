// Stands in for Localytics' LocalyticsSession (com.localytics.android), an analytics service that
// is not served here; what the app tags is written to the Android log instead.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession {

    private static final String TAG = "Localytics";

    public LocalyticsSession(Context context) {
    }

    public void open() {
        Log.i(TAG, "open");
    }

    /**
     * Only logs; Localytics sends stored sessions and events to its servers.
     */
    public void upload() {
        Log.i(TAG, "upload");
    }

    public void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }

    public void tagEvent(String event) {
        Log.i(TAG, "tagEvent " + event);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    public void setCustomerId(String customerId) {
        Log.i(TAG, "setCustomerId " + customerId);
    }
}
