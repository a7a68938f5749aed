// Stand-in for Google Play services' LocationRequest (not served here): what LocationClient asks
// the platform's providers for.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Only the fixes other requests make: the platform's passive provider. */
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * High accuracy by default, where the real default is PRIORITY_BALANCED_POWER_ACCURACY.
     */
    int priority = PRIORITY_HIGH_ACCURACY;
    /**
     * Zero by default, where the real default is one hour.
     */
    long interval;
    long fastestInterval = -1;
    long expirationDuration = Long.MAX_VALUE;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /**
     * Fixes come no closer together than this: the fastest interval, or the interval when none
     * was set.
     */
    long minTime() {
        return fastestInterval < 0 ? interval : fastestInterval;
    }
}
