/*
 * Wraps one client event: the event name, its body already serialized to a string, a time token,
 * an auth token and a unique id. It carries the same values as OutMessageDao except that the time
 * is a long here and a Date there, so moving an event between the two means converting that field.
 */
package com.dc.donut.model;

public class ClientEvent {
    private String event;
    private String serializedEvent;
    private long timetoken;
    private AuthToken authToken;
    private String eventUniqueId;

    public String getEventUniqueId() {
        return eventUniqueId;
    }


    public void setEventUniqueId(String eventUniqueId) {
        this.eventUniqueId = eventUniqueId;
    }

	public AuthToken getAuthToken() {
		return authToken;	
	}
	
	public void setAuthToken(AuthToken authToken) {
		this.authToken = authToken;
	}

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


    public long getTimetoken() {
        return timetoken;
    }


    public void setTimetoken(long timetoken) {
        this.timetoken = timetoken;
    }


}
