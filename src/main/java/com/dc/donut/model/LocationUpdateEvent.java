/*
 * Reports a new fix together with lastSyncTime, a long that reads 0 when never set.
 */
package com.dc.donut.model;

public class LocationUpdateEvent {
    private Location newLocation;
    private long lastSyncTime;

    public Location getNewLocation() {
        return newLocation;
    }

    public void setNewLocation(Location newLocation) {
        this.newLocation = newLocation;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
