/*
 * Pairs an event name with its body serialized as a string, the same two fields ClientEvent has,
 * without its auth token, time token and unique id.
 */
package com.dc.donut.model;

public class ServerEvent {
    private String event;
    private String serializedEvent;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getSerializedEvent() {
        return serializedEvent;
    }

    public void setSerializedEvent(String serializedEvent) {
        this.serializedEvent = serializedEvent;
    }
}
