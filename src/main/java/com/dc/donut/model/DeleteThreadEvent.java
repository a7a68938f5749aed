/*
 * Names one thread to delete; DeleteThreadEventHandler removes batches of these along with their
 * replies.
 */
package com.dc.donut.model;

public class DeleteThreadEvent {
    private String threadId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
