/*
 * Carries one last sync time as a long; it stays 0 until set, which cannot be told apart from a
 * real zero.
 */
package com.dc.donut.model;

public class SyncThreadsEvent {

    private long lastSyncTime;

    public SyncThreadsEvent() {
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }


}
