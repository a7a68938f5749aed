/*
 * Flags a whole thread by threadId with a flagReason string; the reply-level form is
 * FlagReplyEvent.
 */
package com.dc.donut.model;

public class FlagThreadEvent {
    private String threadId;
    private String flagReason;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getFlagReason() {
        return flagReason;
    }

    public void setFlagReason(String flagReason) {
        this.flagReason = flagReason;
    }
}
