/*
 * Opens a 15-second window of high-accuracy location polling through Play services and publishes
 * whether that window is open. On connect, started becomes true and observers of URI are notified.
 * A timer task sets it back to false and notifies again 15 s later. isStarted lets those observers
 * read the state, and the fixes themselves are only logged.
 */
package com.dc.donut.app.location;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;
import java.util.TimerTask;

public class DonutCommonActiveLocationSubscriber {

    private static final String TAG = DonutCommonActiveLocationSubscriber.class.getSimpleName();
    /**
     * One value drives both the request expiry and the timer that closes the started window, so
     * both use 15,000 ms.
     */
    private static final int LOCATION_REQUEST_EXPIRATION_SECONDS = 15;
    public static final Uri URI = Uri.parse("content://com.dc.donut/polling/location");
    private final LocationClient locationClient;
    private boolean started = false;
    private final Timer timer = new Timer();
    private TimerTask timerTask;

    public DonutCommonActiveLocationSubscriber(final Context context) {
        locationClient = new LocationClient(context,
                new GooglePlayServicesClient.ConnectionCallbacks() {

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        started = true;
                        context.getContentResolver().notifyChange(URI, null);
                        // Cancels the task from an earlier connection so its timer cannot clear
                        // started partway through this new window.
                        if (timerTask != null) {
                            timerTask.cancel();
                        }
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                started = false;
                                context.getContentResolver().notifyChange(URI, null);
                            }
                        };
                        // A single Timer, created with the object, serves every window.
                        timer.schedule(timerTask, LOCATION_REQUEST_EXPIRATION_SECONDS * 1000);
                        locationClient.requestLocationUpdates(
                                createRequest(),
                                new LocationListener() {

                                    @Override
                                    public void onLocationChanged(
                                            Location newLocation) {
                                        Log.v(TAG, "Got location " + newLocation);
                                    }
                                });
                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {

            }
        });
    }

    private LocationRequest createRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a fix every 10 s, no faster, until the request expires after 15 s.
        request.setInterval(10 * 1000);
        request.setFastestInterval(10 * 1000);
        request.setExpirationDuration(LOCATION_REQUEST_EXPIRATION_SECONDS * 1000);
        return request;
    }

    public void start(boolean userAction) {
        Log.i(TAG, "Polling for precise location");
        locationClient.connect();
    }

    public void start() {
        start(false);
    }

    /**
     * Only disconnects. A pending timer task is left scheduled, so started still returns to false
     * when its window ends.
     */
    public void stop() {
        locationClient.disconnect();
    }

    public boolean isStarted() {
        return started;
    }
}
