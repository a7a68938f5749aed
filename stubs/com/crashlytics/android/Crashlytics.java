// Stands in for Crashlytics (com.crashlytics.android), a crash-reporting service that is not served
// here; what the app reports is written to the Android log instead.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Only logs here; the real Crashlytics.start also installs crash reporting for the app.
     */
    public static void start(Context context) {
        Log.i(TAG, "start " + context);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setUserName(String userName) {
        Log.i(TAG, "setUserName " + userName);
    }

    public static void setUserEmail(String userEmail) {
        Log.i(TAG, "setUserEmail " + userEmail);
    }
}
