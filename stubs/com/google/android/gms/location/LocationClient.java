// Stand-in for Google Play services' LocationClient (not served here): hands on to the platform's
// LocationManager, so fixes come from the device's providers (GPS, network, passive).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> platformListeners = new ArrayList<>();
    private boolean connected;

    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            connected = true;
            connectionCallbacks.onConnected(null);
        }
    };

    /**
     * The platform never refuses, so the failure listener is not called.
     */
    public LocationClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Reports onConnected on the main thread; does nothing while connected.
     */
    public void connect() {
        if (!connected) {
            handler.removeCallbacks(reportConnected);
            handler.post(reportConnected);
        }
    }

    /**
     * Stops all updates. Like a client that disconnects itself, it reports no onDisconnected.
     */
    public void disconnect() {
        handler.removeCallbacks(reportConnected);
        connected = false;
        for (android.location.LocationListener listener : platformListeners) {
            locationManager.removeUpdates(listener);
        }
        platformListeners.clear();
    }

    /**
     * The newest of the enabled providers' last known fixes, null when none has one.
     */
    public Location getLastLocation() {
        // Works while disconnected; the real getLastLocation and requestLocationUpdates throw
        // IllegalStateException until onConnected.
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * Forwards the fixes of the enabled providers (of the passive one alone for PRIORITY_NO_POWER)
     * on the main thread, until the request's number of updates or expiration is reached.
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        final android.location.LocationListener platformListener = new android.location.LocationListener() {
            private int updates;

            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
                if (++updates == request.numUpdates) {
                    locationManager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Every call adds a platform listener; the real client replaces an earlier request made
        // with the same listener, while here both keep delivering.
        platformListeners.add(platformListener);
        boolean passiveOnly = request.priority == LocationRequest.PRIORITY_NO_POWER;
        for (String provider : locationManager.getProviders(true)) {
            if (passiveOnly == LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Providers get minTime with no distance limit, so with both intervals set fixes
                // may come at the fastest interval, not at the interval the real client aims for.
                locationManager.requestLocationUpdates(provider, request.minTime(), 0,
                        platformListener, Looper.getMainLooper());
            }
        }
        if (request.expirationDuration != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(platformListener);
                }
            }, request.expirationDuration);
        }
    }
}
