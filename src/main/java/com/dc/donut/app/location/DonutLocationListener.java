/*
 * Keeps a low-power subscription to Play services location and hands each fix, converted to the
 * app's Location model, to the subclass's onLocationChanged. On each connect it first delivers the
 * last known location, if there is one, then requests updates. A disconnect or connection failure
 * schedules a reconnect through the handler, after 5 s or 50 s. stop() removes any pending
 * reconnect before disconnecting, so no reconnect runs after it.
 */
package com.dc.donut.app.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public abstract class DonutLocationListener {

    private final static String TAG = DonutLocationListener.class.getSimpleName();
    private final LocationClient locationClient;
    /**
     * Bound to the looper of the thread that constructs the listener, so construction needs a
     * thread with a looper, such as the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in stop() finds every queued reconnect.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            locationClient.connect();
        }
    };

    public DonutLocationListener(final Context context) {
        final LocationRequest request = LocationRequest.create();
        // No-power priority delivers only fixes that other requesters trigger, targeting 30 s
        // intervals and never more often than every 10 s.
        request.setPriority(LocationRequest.PRIORITY_NO_POWER);
        request.setInterval(30000);
        request.setFastestInterval(10000);

        locationClient = new LocationClient(context,
                new GooglePlayServicesClient.ConnectionCallbacks() {

                    @Override
                    public void onDisconnected() {
                        Log.w(TAG, "Location client disconnected");
                        // Reconnects 5 s later without blocking the thread delivering this callback.
                        handler.postDelayed(reconnect, 5 * 1000);
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        // This can be null just after connecting; in that case only the update
                        // request below delivers fixes.
                        Location lastLocation = locationClient.getLastLocation();
                        if (lastLocation != null) {
                            onLocationChanged(convert(lastLocation));
                        } else {
                            Log.w(TAG, "Got last location as null");
                        }
                        // The request is built once in the constructor and reused on every
                        // reconnect.
                        locationClient.requestLocationUpdates(
                                request,
                                new LocationListener() {

                                    @Override
                                    public void onLocationChanged(
                                            Location newLocation) {
                                        DonutLocationListener.this.onLocationChanged(convert(newLocation));
                                    }
                                });
                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Log.e(TAG, "Got error" + result);
                // Reconnects 50 s later without blocking the callback thread. Repeated failures
                // keep retrying at that pace with no limit.
                handler.postDelayed(reconnect, 50000);
            }
        });
    }

    public void start() {
        locationClient.connect();
    }

    public void stop() {
        // The pending reconnect is removed first; otherwise a queued one would connect again after
        // stop.
        handler.removeCallbacks(reconnect);
        locationClient.disconnect();
    }

    /**
     * Null in gives null out. It copies latitude, longitude, accuracy, provider, time in ms and
     * speed; address and id are left unset.
     */
    private static com.dc.donut.model.Location convert(Location location) {
        com.dc.donut.model.Location l;
        if (location == null) {
            l = null;
        } else {
            l = new com.dc.donut.model.Location();
            l.setLatitude(location.getLatitude());
            l.setLongitude(location.getLongitude());
            l.setAccuracy(location.getAccuracy());
            l.setProvider(location.getProvider());
            l.setTimestamp(location.getTime());
            l.setSpeed(location.getSpeed());
        }
        return l;
    }

    protected abstract void onLocationChanged(com.dc.donut.model.Location newLocation);
}
