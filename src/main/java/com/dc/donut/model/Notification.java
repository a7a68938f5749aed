/*
 * Holds one notification about a thread: its own id, the thread id, a message with two marker
 * strings, the ChatUser it comes from and a timestamp kept as a long. Every field is a plain value
 * set through its setter without checks, so any may be null or zero.
 */
package com.dc.donut.model;

public class Notification {
    private String notifId;
    private String threadId;
    /**
     * Both markers are stored apart from message; this class never combines them with it.
     */
    private String messageMarker;
    private String postMessageMarker;
    private String message;
    private ChatUser fromUser;
    private long timestamp;

    public String getNotifId() {
        return notifId;
    }

    public void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getMessageMarker() {
        return messageMarker;
    }

    public void setMessageMarker(String messageMarker) {
        this.messageMarker = messageMarker;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPostMessageMarker() {
        return postMessageMarker;
    }

    public void setPostMessageMarker(String postMessageMarker) {
        this.postMessageMarker = postMessageMarker;
    }

    public ChatUser getFromUser() {
        return fromUser;
    }


    public void setFromUser(ChatUser fromUser) {
        this.fromUser = fromUser;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
