/*
 * Event payload with a single field, the userId it applies to.
 */
package com.dc.donut.model;

public class ChannelSetupEvent {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
