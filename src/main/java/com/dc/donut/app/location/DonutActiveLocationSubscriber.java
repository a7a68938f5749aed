/*
 * Connects to the Google Play services location client and requests a short burst of high-accuracy
 * fixes, which this class only logs. While no location is stored yet, it shows a progress dialog
 * until a location appears under DonutLocationManager's URI. If 8 seconds pass first, it shows a
 * retry dialog instead. Subclasses supply the three dialogs. Callers call start() to connect and
 * stop() to unregister the observer, cancel the timer and disconnect.
 */
package com.dc.donut.app.location;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.global.DonutLocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DonutActiveLocationSubscriber {

    /**
     * Request code passed both to the resolution activity and to the error dialog, so their
     * results can be told apart when they return to the activity.
     */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final String TAG = DonutActiveLocationSubscriber.class.getSimpleName();
    /**
     * The update request ends after 60 s even if fewer than two fixes arrived.
     */
    private static final int LOCATION_REQUEST_EXPIRATION_SECONDS = 60;
    private final LocationClient locationClient;
    private final Context context;
    private ContentObserver observer;
    private TimerTask task;

    public DonutActiveLocationSubscriber(final Context context, final FragmentActivity activity) {
        this.context = context;
        locationClient = new LocationClient(context,
                new GooglePlayServicesClient.ConnectionCallbacks() {

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        locationClient.requestLocationUpdates(
                                createRequest(),
                                new LocationListener() {

                                    @Override
                                    public void onLocationChanged(
                                            Location newLocation) {
                                        Log.v(TAG, "Got location " + newLocation);
                                    }
                                });
                        // The progress dialog, observer and timer are set up only when no location
                        // is stored at connect time. Otherwise observer and task stay null, which
                        // stop() allows for.
                        if (DonutLocationManager.getLocation(context) == null) {
                            showProgressDialog();
                            // Fires on any change under the URI, descendants included. It hides
                            // the progress dialog once a location is present but stays registered
                            // until stop().
                            observer = new ContentObserver(new Handler()) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    if (DonutLocationManager.getLocation(context) != null) {
                                        hideProgressDialog();
                                    }
                                }
                            };
                            context.getContentResolver().registerContentObserver(DonutLocationManager.URI, true, observer);
                            // After 8000 ms this hides the progress dialog regardless, then shows
                            // the retry dialog if there is still no location. It runs on the
                            // Timer's own thread.
                            task = new TimerTask() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    if (DonutLocationManager.getLocation(context) == null) {
                                        showRetryDialog();
                                    }
                                }
                            };
                            // Each connection gets a new Timer. The task field keeps only the
                            // latest task, which is the one stop() cancels.
                            new Timer().schedule(task, 1000 * 8);
                        }
                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // If Play services offers a resolution, it is launched with the request code. If
                // launching throws, or no resolution exists, the error dialog is shown.
                if (result.hasResolution()) {
                    try {
                        // Start an Activity that tries to resolve the error
                        result.startResolutionForResult(activity,
                                CONNECTION_FAILURE_RESOLUTION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Got exception", e);
                        Crashlytics.logException(e);
                        showErrorDialog(activity, result.getErrorCode());
                    }
                } else {
                    showErrorDialog(activity, result.getErrorCode());
                }
            }
        });
    }

    /**
     * High accuracy, one fix every 5 s, at most 2 fixes, expiring after 60 s.
     */
    private LocationRequest createRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(5000);
        request.setNumUpdates(2);
        request.setExpirationDuration(LOCATION_REQUEST_EXPIRATION_SECONDS * 1000);

        return request;
    }

    protected abstract void showProgressDialog();

    protected abstract void hideProgressDialog();

    protected abstract void showRetryDialog();

    /**
     * The error code is always logged to Crashlytics. The dialog is skipped while the activity is
     * finishing, and it is made non-cancelable so the user must act on it.
     */
    private void showErrorDialog(FragmentActivity activity, int errorCode) {
        Crashlytics.log("Location connect error code: " + errorCode);
        if (!activity.isFinishing()) {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                    activity,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);

            // Show the dialog if one was returned
            if (errorDialog != null) {
                errorDialog.setCancelable(false);
                errorDialog.show();
            }
        }
    }

    public void start() {
        locationClient.connect();
    }

    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (task != null) {
            task.cancel();
        }
        locationClient.disconnect();
    }
}
