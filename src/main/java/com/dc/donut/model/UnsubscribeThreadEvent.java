/*
 * Holds a single unsubscribeAll flag, false unless set; the class names no threads itself.
 */
package com.dc.donut.model;

public class UnsubscribeThreadEvent {

    private boolean unsubscribeAll = false;

    public void setUnsubscribeAll(boolean unsubscribeAll) {
        this.unsubscribeAll = unsubscribeAll;
    }

    public boolean isUnsubscribeAll() {
        return unsubscribeAll;
    }


}
