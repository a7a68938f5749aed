/*
 * Holds one outgoing client event in the form it is stored: its unique id, the event type, the
 * body already serialized to a string, the auth token to send with it and when it was created. The
 * class only keeps what its setters are given and checks none of it, so any field may be null.
 */
package com.dc.donut.client.outmessage.db;

import com.dc.donut.model.AuthToken;

import java.util.Date;

public class OutMessageDao {
    /**
     * Storage names, one per field; note that the serialized body is stored under EVENT and the
     * auth token under AUTH, not under names matching their fields.
     */
    public final static String EVENT_TYPE = "EVENT_TYPE";
    public final static String EVENT_UNIQUE_ID = "EVENT_UNIQUE_ID";
    public final static String CREATED_ON = "CREATED_ON";
    public final static String EVENT = "EVENT";
    public final static String AUTH = "AUTH";

    private String eventType;
    private String eventUniqueId;
    private String serializedEvent;
    private AuthToken authToken;
    private Date createdOn;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventUniqueId() {
        return eventUniqueId;
    }

    public void setEventUniqueId(String eventUniqueId) {
        this.eventUniqueId = eventUniqueId;
    }

    public String getSerializedEvent() {
        return serializedEvent;
    }


    public void setSerializedEvent(String serializedEvent) {
        this.serializedEvent = serializedEvent;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }
}
