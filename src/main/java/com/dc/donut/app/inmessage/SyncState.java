/*
 * Mutable progress record for one multi-part sync batch, shared by both sync state managers.
 */
package com.dc.donut.app.inmessage;

import java.util.HashSet;
import java.util.Set;

public class SyncState {

    private String batchId = "";
    /**
     * Until setTotalParts is called, MAX_VALUE keeps the managers' completion check from passing.
     */
    private int totalParts = Integer.MAX_VALUE;
    /**
     * Being a set, repeated part numbers count once; callers add to it through the getter.
     */
    private final Set<Integer> receivedParts = new HashSet<Integer>();

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public Set<Integer> getReceivedParts() {
        return receivedParts;
    }

}
