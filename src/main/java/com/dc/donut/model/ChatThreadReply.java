/*
 * Plain data holder for one message. DataTransformer copies it into a ThreadReplyDao, or, when it
 * is a threadStart, into the ThreadDao's text, author, time and location.
 */
package com.dc.donut.model;

/**
 * A reply, or the opening message of a thread (ChatThread.threadStart). timestamp is in
 * milliseconds since the epoch.
 */
public class ChatThreadReply {
    private String threadId;
    private String replyId;
    private String msgText;
    /**
     * fromUserId is the bare id and fromUser the full ChatUser; both are copied to storage.
     */
    private String fromUserId;
    private ChatUser fromUser;
    private Location location;
    /**
     * A primitive, so it reads 0 until set; DataTransformer turns 1500 into new Date(1500).
     */
    private long timestamp;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public ChatUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(ChatUser fromUser) {
        this.fromUser = fromUser;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
