/*
 * Carries one numbered part, currentPart out of totalParts under a batchId, holding a
 * SubscribeThreadEvent, a ThreadUpdateEvent, a list of NotificationEvent objects, a sync time and
 * a location-only flag. The class does not check that currentPart lies within totalParts, nor
 * whether numbering starts at 0 or 1, so whoever builds the parts and whoever reads them must
 * agree on both.
 */
package com.dc.donut.model;

import java.util.ArrayList;
import java.util.List;

public class SyncThreadsFromServerEvent {

    private SubscribeThreadEvent subscribeThreadEvent;
    private ThreadUpdateEvent threadUpdateEvent;
    /**
     * Created empty and without a setter, so it is never null and is filled through its getter;
     * the two nested events do have setters and stay null until set.
     */
    private List<NotificationEvent> notificationEvents = new ArrayList<NotificationEvent>();
    private String batchId;
    private int totalParts;
    private int currentPart;
    private long syncEventTime;
    private boolean justLocationUpdate;

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public int getCurrentPart() {
        return currentPart;
    }

    public void setCurrentPart(int currentPart) {
        this.currentPart = currentPart;
    }

    public long getSyncEventTime() {
        return syncEventTime;
    }

    public void setSyncEventTime(long syncEventTime) {
        this.syncEventTime = syncEventTime;
    }




    public SubscribeThreadEvent getSubscribeThreadEvent() {
        return subscribeThreadEvent;
    }



    public void setSubscribeThreadEvent(SubscribeThreadEvent subscribeThreadEvent) {
        this.subscribeThreadEvent = subscribeThreadEvent;
    }



    public ThreadUpdateEvent getThreadUpdateEvent() {
        return threadUpdateEvent;
    }



    public void setThreadUpdateEvent(ThreadUpdateEvent threadUpdateEvent) {
        this.threadUpdateEvent = threadUpdateEvent;
    }



    public String getBatchId() {
        return batchId;
    }



    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public List<NotificationEvent> getNotificationEvents() {
        return notificationEvents;
    }

    public boolean isJustLocationUpdate() {
        return justLocationUpdate;
    }

    public void setJustLocationUpdate(boolean justLocationUpdate) {
        this.justLocationUpdate = justLocationUpdate;
    }


}
