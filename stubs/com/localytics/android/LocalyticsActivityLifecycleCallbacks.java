// Stands in for Localytics' LocalyticsActivityLifecycleCallbacks (com.localytics.android), an
// analytics service that is not served here; activity lifecycle steps are written to the log.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Localytics";

    /**
     * Session ignored and steps only logged; Localytics' version opens the session on resume and
     * closes and uploads it on pause.
     */
    public LocalyticsActivityLifecycleCallbacks(LocalyticsSession session) {
    }

    private void log(String step, Activity activity) {
        Log.i(TAG, step + " " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log("created", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log("started", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log("resumed", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log("paused", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log("saveInstanceState", activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log("destroyed", activity);
    }
}
