/*
 * Groups threads into four lists (location, favorite, mine and relevant) with a batch id and a
 * flag on whether existing location threads are to be removed. The lists are final and have no
 * setters, so they are never null and are filled through their getters.
 */
package com.dc.donut.model;

import java.util.ArrayList;
import java.util.List;

public class SubscribeThreadEvent {

    private final List<ChatThread> locationThreads = new ArrayList<ChatThread>();
    private final List<ChatThread> favoriteThreads = new ArrayList<ChatThread>();
    private final List<ChatThread> myThreads = new ArrayList<ChatThread>();
    private final List<ChatThread> relevantThreads = new ArrayList<ChatThread>();
    /**
     * False unless set, so by default the event asks for nothing to be removed.
     */
    private boolean removeExistingLocationThreads = false;
    private String batchId;

    public SubscribeThreadEvent() {
    }

    public boolean isRemoveExistingLocationThreads() {
        return removeExistingLocationThreads;
    }

    public void setRemoveExistingLocationThreads(boolean removeExistingLocationThreads) {
        this.removeExistingLocationThreads = removeExistingLocationThreads;
    }

    public List<ChatThread> getLocationThreads() {
        return locationThreads;
    }

    public List<ChatThread> getFavoriteThreads() {
        return favoriteThreads;
    }


    public List<ChatThread> getMyThreads() {
        return myThreads;
    }


    public List<ChatThread> getRelevantThreads() {
        return relevantThreads;
    }


    public String getBatchId() {
        return batchId;
    }


    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }
}
