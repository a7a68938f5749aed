/*
 * Flags a reply, located by both its threadId and its replyId, with a flagReason string.
 */
package com.dc.donut.model;

public class FlagReplyEvent {
    private String threadId;
    private String replyId;
    /**
     * Not checked here; any String, null included, is carried as is.
     */
    private String flagReason;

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

    public String getFlagReason() {
        return flagReason;
    }

    public void setFlagReason(String flagReason) {
        this.flagReason = flagReason;
    }
}
